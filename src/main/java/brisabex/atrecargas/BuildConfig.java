package brisabex.atrecargas;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
