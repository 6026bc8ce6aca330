CREATE TABLE Contacts (id INTEGER PRIMARY KEY, number TEXT, action TEXT, name TEXT);
