#!/usr/bin/env python3
"""Stand-in for the top-up platform that the app talks to (it can't be had here).

Listens on 127.0.0.1 port 80 and answers each SOAP call by the name of the request's body
element, whatever the path, in the SOAP version of the request. Its data is an SQLite
database made at every start from platform.sql beside this file. The licence call
(GetTRequestID) is always refused, as a licence server does here, and the calls behind it
(DoT, CheckTransaction) are not served.

    python3 stubs/platform.py        (as root, for port 80)
"""
import os
import sqlite3
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, HTTPServer
from xml.etree import ElementTree
from xml.sax.saxutils import escape

SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/"
SOAP12 = "http://www.w3.org/2003/05/soap-envelope"
BAD_LOGIN = "Usuario o contraseña incorrectos"
CALLS = ("GetDataSet", "GetOperators", "GetSkuList", "GetBalance", "GetTransactions", "GetTRequestID",
         "GetClientList", "Traspaso")


class Refused(Exception):
    """Answered as a SOAP fault."""


def local_name(tag):
    return tag.rsplit("}", 1)[-1]


def elements(name, fields):
    """One element per field, the values escaped; a NULL value gives an empty element."""
    return "<%s>%s</%s>" % (name, "".join("<%s>%s</%s>" % (k, escape("" if v is None else str(v)), k)
                                          for k, v in fields), name)


class Platform:
    def __init__(self, sql_path):
        self.db = sqlite3.connect(":memory:")
        with open(sql_path, encoding="utf-8") as f:
            self.db.executescript(f.read())

    def user(self, args):
        """The user that the call names, if its password matches."""
        name = args.get("username") or args.get("user") or args.get("AuthenticationId") or ""
        password = args.get("password") or args.get("AuthenticationPassword") or ""
        return self.db.execute("SELECT name, usertype, bolsa, balance FROM users WHERE name = ? AND password = ?",
                               (name, password)).fetchone()

    def logged_in(self, args):
        user = self.user(args)
        if user is None:
            raise Refused(BAD_LOGIN)
        return user

    # Each call gives (result, escaped): escaped results are the text of a primitive.

    def GetDataSet(self, args):
        self.logged_in(args)
        try:
            cursor = self.db.execute(args.get("sql_sentence", ""))
        except sqlite3.Error as e:
            raise Refused(str(e))
        columns = [d[0] for d in cursor.description or []]
        table = args.get("srcTable") or "Table"
        rows = "".join(elements(table, zip(columns, row)) for row in cursor.fetchall())
        return "<NewDataSet>%s</NewDataSet>" % rows, False

    def GetOperators(self, args):
        user = self.logged_in(args)
        operators = self.db.execute(
            "SELECT operator_id, name, accountName, accountRegex, amount FROM operators ORDER BY operator_id")
        names = ("operator_id", "name", "accountName", "accountRegex", "amount")
        body = "".join(elements("Operator", zip(names, row)) for row in operators)
        return "<bolsa>%s</bolsa><operators>%s</operators>" % (escape(user[2]), body), False

    def GetSkuList(self, args):
        self.logged_in(args)
        products = self.db.execute("SELECT name, sku, monto, info, opid FROM products ORDER BY opid, monto")
        names = ("name", "sku", "monto", "info", "opid")
        return "<root>%s</root>" % "".join(elements("product", zip(names, row)) for row in products), True

    def GetBalance(self, args):
        name, _, bolsa, balance = self.logged_in(args)
        if bolsa != "xCarrier":
            return "<global>%s</global>" % balance, True
        carriers = self.db.execute(
            "SELECT o.name, c.balance FROM carrier_balances c JOIN operators o ON o.operator_id = c.operator_id"
            " WHERE c.user = ? ORDER BY o.operator_id", (name,))
        return "<root>%s</root>" % "".join(elements("carrier", zip(("name", "balance"), row)) for row in carriers), True

    def GetTransactions(self, args):
        user = self.user(args)
        if user is None:
            return BAD_LOGIN, True
        day = datetime.strptime(args.get("ddMMyyyy", ""), "%d/%m/%Y").date().isoformat()
        rows = self.db.execute(
            "SELECT id, date, cia, cel, amount, res, aut, user, comments FROM transactions"
            " WHERE user = ? AND date(date) = ? ORDER BY id", (user[0], day))
        names = ("id", "date", "cia", "cel", "amount", "res", "aut", "usr", "comments")
        return "<root>%s</root>" % "".join(elements("tr", zip(names, row)) for row in rows), True

    def GetTRequestID(self, args):
        raise Refused("Licencia no válida")

    def GetClientList(self, args):
        user = self.user(args)
        if user is None:
            return "<error>1</error><message>%s</message>" % escape(BAD_LOGIN), False
        size = int(args.get("pageSize") or 10)
        page = int(args.get("page") or 0)
        clients = self.db.execute(
            "SELECT id, nombre, telefono, balance FROM clients WHERE seller = ? AND nombre LIKE ?"
            " ORDER BY nombre LIMIT ? OFFSET ?", (user[0], "%" + args.get("clientName", "") + "%", size, page * size))
        names = ("ID", "nombre", "telefono", "balance")
        body = "".join(elements("Client", zip(names, row)) for row in clients)
        return "<error>0</error><message>OK</message><lista>%s</lista>" % body, False

    def Traspaso(self, args):
        def answer(code, message):
            return "<returnCode>%d</returnCode><message>%s</message>" % (code, escape(message)), False

        user = self.user(args)
        if user is None:
            return answer(1, BAD_LOGIN)
        name, _, bolsa, balance = user
        client = self.db.execute("SELECT id FROM clients WHERE id = ? AND seller = ?",
                                 (int(args.get("FK_entities") or 0), name)).fetchone()
        if client is None:
            return answer(2, "Cliente no encontrado")
        amount = float(args.get("amount") or 0)
        if amount <= 0:
            return answer(3, "El monto debe ser mayor a cero")
        if bolsa == "xCarrier":
            operator_id = int(args.get("operator_id") or 0)
            row = self.db.execute("SELECT balance FROM carrier_balances WHERE user = ? AND operator_id = ?",
                                  (name, operator_id)).fetchone()
            if row is None:
                return answer(4, "No tiene saldo con ese operador")
            balance = row[0]
        if amount > balance:
            return answer(5, "Saldo insuficiente")
        if bolsa == "xCarrier":
            self.db.execute("UPDATE carrier_balances SET balance = balance - ? WHERE user = ? AND operator_id = ?",
                            (amount, name, operator_id))
        else:
            self.db.execute("UPDATE users SET balance = balance - ? WHERE name = ?", (amount, name))
        self.db.execute("UPDATE clients SET balance = COALESCE(balance, 0) + ? WHERE id = ?", (amount, client[0]))
        self.db.commit()
        return answer(0, "Traspaso realizado")

    def answer(self, request_body):
        """The SOAP answer to one request: (status, content type, body)."""
        envelope = ElementTree.fromstring(request_body)
        soap = envelope.tag[1:].split("}")[0] if envelope.tag.startswith("{") else SOAP11
        body = next(e for e in envelope if local_name(e.tag) == "Body")
        call = body[0]
        method = local_name(call.tag)
        namespace = call.tag[1:].split("}")[0] if call.tag.startswith("{") else ""
        args = {local_name(e.tag): e.text or "" for e in call.iter() if len(e) == 0 and e is not call}
        content_type = ("application/soap+xml" if soap == SOAP12 else "text/xml") + "; charset=utf-8"
        try:
            if method not in CALLS:
                raise Refused("Método no soportado: " + method)
            result, escaped = getattr(self, method)(args)
            if escaped:
                result = escape(result)
            content = '<%sResponse xmlns="%s"><%sResult>%s</%sResult></%sResponse>' % (
                method, namespace, method, result, method, method)
            status = 200
        except Refused as e:
            status = 500
            if soap == SOAP12:
                content = ("<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                           '<soap:Reason><soap:Text xml:lang="es">%s</soap:Text></soap:Reason></soap:Fault>'
                           % escape(str(e)))
            else:
                content = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>%s</faultstring></soap:Fault>" \
                          % escape(str(e))
        text = '<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>%s</soap:Body></soap:Envelope>' \
               % (soap, content)
        return status, content_type, text.encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            status, content_type, body = self.server.platform.answer(request)
        except Exception as e:
            status, content_type, body = 400, "text/plain; charset=utf-8", ("Solicitud no válida: %s" % e).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    server = HTTPServer(("127.0.0.1", 80), Handler)
    server.platform = Platform(os.path.join(os.path.dirname(os.path.abspath(__file__)), "platform.sql"))
    print("platform stand-in on http://127.0.0.1:80", file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
