CREATE TABLE blockallcalls (id INTEGER PRIMARY KEY, enabled TEXT, status TEXT, mode TEXT, note TEXT);
