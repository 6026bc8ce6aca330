CREATE TABLE blockallcalls (id INTEGER PRIMARY KEY, contacts TEXT, blockStatus TEXT, blockTime TEXT);
