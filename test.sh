#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric, against the platform stand-in
# (stubs/platform.py on 127.0.0.1:80), which is started first and stopped at the end.
set -eu
cd "$(dirname "$0")"
mkdir -p target
python3 stubs/platform.py > target/platform.log 2>&1 &
platform=$!
trap 'kill $platform 2>/dev/null' EXIT
for i in $(seq 50); do
	kill -0 $platform 2>/dev/null || { cat target/platform.log; exit 1; }
	python3 -c "import socket; socket.create_connection(('127.0.0.1', 80), 1)" 2>/dev/null && break
	sleep 0.2
done
mvn -B test
