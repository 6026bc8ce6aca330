/*
 * Builds the app's SQLite files in its data directory from the schema files in src/main/assets,
 * reads back the block records and counts open databases, so tests set up and check exactly what
 * the app reads. make and clear both delete before anything else, so each test works only with
 * files it made itself.
 */
package com.example.calling_app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/** Makes the app's databases from the schema shipped in src/main/assets, and deletes them. */
final class Databases {
    private static final String DIR = "/data/user/0/com.secops.ez_screening_v1/databases/";
    private static final String[] NAMES = {"000x00_database", "specific_database", "whitelist_database",
            "whitelistblocking_database", "blockallcalls_database", "blocked_calls"};

    /** Makes the named database anew, one row per string: the values after the key, comma separated. */
    static void make(String name, String... rows) throws IOException {
        File file = new File(DIR + name + ".db");
        // Deletes any earlier file of the same name, so make always starts from an empty database.
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        String schema = new String(Files.readAllBytes(Paths.get("src/main/assets", name + ".sql")), StandardCharsets.UTF_8);
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL(schema);
            for (String row : rows) {
                // The limit -1 keeps trailing empty strings: "true,on,g," gives four values, the
                // last one "", and so four placeholders.
                String[] values = row.split(",", -1);
                // Takes the table name as the third word of the schema, as in CREATE TABLE name.
                // NULL fills the first column, and the values fill the rest in order.
                db.execSQL("INSERT INTO " + schema.split(" ")[2] + " VALUES (NULL" + ",?".repeat(values.length) + ")", values);
            }
        }
    }

    /** The rows of blocked_calls.db: contacts, blockStatus, blockTime. */
    static List<String[]> blocked() {
        List<String[]> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DIR + "blocked_calls.db", null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.query("blockallcalls", new String[]{"contacts", "blockStatus", "blockTime"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        }
        return rows;
    }

    /** How many of the app's databases are open now. */
    static int open() {
        // getActiveDatabases is a private static method, so it is called by reflection. Only paths
        // under DIR are counted.
        List<SQLiteDatabase> active = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        return (int) active.stream().filter(db -> db.getPath().startsWith(DIR)).count();
    }

    static void clear() {
        for (String name : NAMES) {
            // Deleting a file that does not exist just returns false, so clear works whatever
            // state the files are in.
            SQLiteDatabase.deleteDatabase(new File(DIR + name + ".db"));
        }
    }
}
