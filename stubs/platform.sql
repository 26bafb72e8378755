-- Data of the platform stand-in (stubs/platform.py), loaded into a new SQLite database at
-- every start. Dates of transactions are made at start, in local time.

CREATE TABLE users (
    name TEXT PRIMARY KEY,
    password TEXT NOT NULL,
    usertype INTEGER NOT NULL,
    bolsa TEXT NOT NULL,
    balance REAL NOT NULL
);
INSERT INTO users VALUES ('vendedor', 'clave1', 1, 'Global', 5000);
INSERT INTO users VALUES ('distribuidor', 'clave8', 8, 'xCarrier', 0);
INSERT INTO users VALUES ('consulta', 'clave3', 3, 'Global', 0);
INSERT INTO users VALUES ('tienda&cia', 'cl<ave&1', 1, 'Global', 1000);

CREATE TABLE operators (
    operator_id INTEGER PRIMARY KEY,
    name TEXT NOT NULL,
    accountName TEXT NOT NULL,
    accountRegex TEXT NOT NULL,
    amount TEXT NOT NULL
);
INSERT INTO operators VALUES (1, 'TELCEL', 'Número Telcel', '^[0-9]{10}$', '20,50,100');
INSERT INTO operators VALUES (2, 'MOVISTAR', 'Número Movistar', '^[0-9]{10}$', '20,50');
INSERT INTO operators VALUES (4, 'IUSACELL', 'Número Iusacell', '^[0-9]{10}$', '30,100');
INSERT INTO operators VALUES (5, 'UNEFON', 'Número Unefon', '^[0-9]{10}$', '30,50');

-- Balance per carrier of the users whose bolsa is 'xCarrier'
CREATE TABLE carrier_balances (
    user TEXT NOT NULL REFERENCES users(name),
    operator_id INTEGER NOT NULL REFERENCES operators(operator_id),
    balance REAL NOT NULL,
    PRIMARY KEY (user, operator_id)
);
INSERT INTO carrier_balances VALUES ('distribuidor', 1, 1000);
INSERT INTO carrier_balances VALUES ('distribuidor', 2, 800);
INSERT INTO carrier_balances VALUES ('distribuidor', 5, 300);

CREATE TABLE products (
    sku TEXT PRIMARY KEY,
    name TEXT NOT NULL,
    monto REAL,
    info TEXT NOT NULL,
    opid INTEGER NOT NULL REFERENCES operators(operator_id)
);
INSERT INTO products VALUES ('TEL020', 'Telcel $20', 20, 'Tiempo aire', 1);
INSERT INTO products VALUES ('TEL050', 'Telcel $50', 50, 'Tiempo aire', 1);
INSERT INTO products VALUES ('TEL100', 'Telcel Amigo $100', 100, 'Tiempo aire', 1);
INSERT INTO products VALUES ('MOV020', 'Movistar $20', 20, 'Tiempo aire', 2);
INSERT INTO products VALUES ('MOV050', 'Movistar $50', 50, 'Tiempo aire', 2);
INSERT INTO products VALUES ('IUS030', 'Iusacell $30', 30, 'Tiempo aire', 4);
INSERT INTO products VALUES ('IUS100', 'Iusacell $100', 100, 'Tiempo aire', 4);
INSERT INTO products VALUES ('UNE030', 'Unefon $30', 30, 'Tiempo aire', 5);
INSERT INTO products VALUES ('UNE050', 'Unefon $50', 50, 'Tiempo aire', 5);
-- No price: the platform sends its <monto> empty
INSERT INTO products VALUES ('UNEDAT', 'Unefon Internet', NULL, 'Paquete de datos', 5);

-- Each seller's clients
CREATE TABLE clients (
    id INTEGER PRIMARY KEY,
    seller TEXT NOT NULL REFERENCES users(name),
    nombre TEXT NOT NULL,
    telefono TEXT NOT NULL,
    balance REAL
);
INSERT INTO clients VALUES (101, 'vendedor', 'Juan Pérez', '5512345678', 150);
INSERT INTO clients VALUES (102, 'vendedor', 'Juan López', '5587654321', 0);
INSERT INTO clients VALUES (103, 'vendedor', 'María García', '3312345678', 75.5);
INSERT INTO clients VALUES (201, 'distribuidor', 'Abarrotes Juan', '8112345678', 20);
INSERT INTO clients VALUES (202, 'distribuidor', 'Papelería Lupita', '8187654321', 0);
INSERT INTO clients VALUES (301, 'tienda&cia', 'Cliente Nuevo', '5500000000', NULL);

CREATE TABLE transactions (
    id INTEGER PRIMARY KEY,
    user TEXT NOT NULL REFERENCES users(name),
    date TEXT NOT NULL,
    cia TEXT NOT NULL,
    cel TEXT NOT NULL,
    amount REAL,
    res TEXT NOT NULL,
    aut TEXT NOT NULL,
    comments TEXT NOT NULL
);
INSERT INTO transactions VALUES (5001, 'vendedor', date('now', 'localtime') || ' 09:12:40', 'TELCEL', '5512345678', 50, 'EXITO', '884512', 'Recarga aplicada');
INSERT INTO transactions VALUES (5002, 'vendedor', date('now', 'localtime') || ' 10:03:05', 'MOVISTAR', '5587654321', 20, 'FRACASO', '', 'Número no válido');
INSERT INTO transactions VALUES (5003, 'vendedor', date('now', 'localtime', '-1 day') || ' 18:45:12', 'UNEFON', '3312345678', 30, 'EXITO', '771203', 'Recarga aplicada');
INSERT INTO transactions VALUES (5004, 'vendedor', date('now', 'localtime', '-1 day') || ' 19:20:51', 'TELCEL', '3312345678', 100, 'EN PROCESO', '', 'Esperando al operador');
INSERT INTO transactions VALUES (5005, 'distribuidor', date('now', 'localtime') || ' 11:30:00', 'TELCEL', '8112345678', 20, 'EXITO', '990114', 'Recarga aplicada');
INSERT INTO transactions VALUES (5006, 'distribuidor', date('now', 'localtime') || ' 12:10:00', 'MOVISTAR', '8187654321', NULL, 'FRACASO', '', 'Monto no recibido');
