/*
 * Screens incoming phone calls against rules stored in several SQLite databases: per-number block
 * statuses, specific numbers, a whitelist, and a block-all switch. It writes a record for each
 * block it applies. For every call, onScreenCall first reloads every rule source into fields of
 * this service; applyRules then checks the number against them in turn, setting reject flags on
 * one response builder that is built and returned to the system. The loaders share one pattern:
 * they walk every column of every row with a running counter and pick values by the counter's
 * position. recordCall depends on applyRules having stored the current number first.
 */
package com.example.calling_app;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ScreeningService extends CallScreeningService {
/**
 * Rules run in a fixed order, and each one only adds reject settings, so a later rule never lifts
 * a block set by an earlier one. A whitelisted number is therefore still rejected if the block-all
 * or specific-number rule matched. recordCall runs once per matching rule, so one call can add
 * several records.
 */
private final CallScreeningService.CallResponse.Builder applyRules(CallScreeningService.CallResponse.Builder builder, String incomingNumber) {
    String shortNumber = incomingNumber;
    System.out.println(incomingNumber + "  THIS");
    // Only the last ten characters are compared against the stored lists, which hold tails cut the
    // same way. Example: "+15551234567" has twelve characters, so its tail is "5551234567". A
    // number of ten or fewer characters is used as is.
    if (incomingNumber.length() > 10) {
        shortNumber = incomingNumber.substring(incomingNumber.length() - 10, incomingNumber.length());
    }
    // recordCall reads these two fields, so they must be set before any rule can match.
    this.lastNumber = incomingNumber;
    this.lastTail = shortNumber;
    // Block-all applies only when the switch is "true" and its mode is "x". Any other mode leaves
    // the call alone at this step.
    if (this.blockAll.equals("true") && this.blockAllMode.equals("x")) {
        recordCall();
        // Rejecting and disallowing while skipCallLog stays false ends the call but keeps it in
        // the call log.
        builder.setRejectCall(true);
        builder.setDisallowCall(true);
        builder.setSkipCallLog(false);
    }
    if (!this.specificNumbers.isEmpty()) {
        for (String specificNumber : this.specificNumbers) {
            System.out.println(specificNumber + "    HELLO");
            // Specific numbers are matched as substrings of the full incoming number, not of the
            // ten-character tail.
            if (incomingNumber.contains(specificNumber)) {
                recordCall();
                builder.setRejectCall(true);
                builder.setDisallowCall(true);
                builder.setSkipCallLog(false);
            }
        }
    }
    if (!this.silenceFlags.isEmpty()) {
        // Only the newest entry counts: the call is blocked when the last flag is "true".
        if ("true".equals(this.silenceFlags.get(this.silenceFlags.size() - 1))) {
            recordCall();
            builder.setRejectCall(true);
            builder.setDisallowCall(true);
            builder.setSkipCallLog(false);
        }
    }
    System.out.println(this.whitelistEnabled);
    // The per-number statuses are consulted only while the whitelist is empty. Once the whitelist
    // holds any number, this branch is skipped and the whitelist branch decides instead.
    if (this.whitelistNumbers.isEmpty()) {
        if (this.numbers.contains(shortNumber)) {
            // numbers and statuses are parallel lists filled row by row, so the tail's index in
            // one gives its status in the other. indexOf takes the first match if a tail appears
            // twice. Status "x" blocks, "g" only logs, and any other status does nothing.
            if (this.statuses.get(this.numbers.indexOf(shortNumber)).equals("x")) {
                System.out.println("Blocking the call");
                recordCall();
                builder.setRejectCall(true);
                builder.setDisallowCall(true);
                builder.setSkipCallLog(false);
            } else if (this.statuses.get(this.numbers.indexOf(shortNumber)).equals("g")) {
                System.out.println("Silencing call...");
            }
        } else {
            System.out.println(String.format("Incoming call from %s", incomingNumber));
        }
    } else if (this.whitelistEnabled.equals("true")) {
        System.out.println("working...");
        if (this.whitelistNumbers.contains(shortNumber)) {
            System.out.println("whitelisted");
        } else {
            System.out.println("Attempting to block all calls except whitelist...");
            // A number not on the whitelist is blocked only when the whitelist mode is "x".
            if (this.whitelistMode.equals("x")) {
                System.out.println(this.whitelistMode);
                System.out.println("Blocking call...");
                recordCall();
                builder.setRejectCall(true);
                builder.setDisallowCall(true);
                builder.setSkipCallLog(false);
            }
        }
    }
    // If no rule matched, the builder keeps its defaults and the call goes through.
    return builder;
}

@SuppressLint({"Range"})
public final void loadSpecificContacts() {
    // Clearing first makes each load replace the previous list rather than extend it.
    getSpecificNumbers().clear();
    try {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/specific_database.db", null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.query("Contacts", null, null, null, null, null, null);
        if (cursor != null) {
            String columnData = "";
            int j = 0;
            // j counts columns continuously across rows and wraps to 0 after four, so with a
            // four-column table j==2 always lands on each row's second column. Example: columns a,
            // b, c, d give j values 1 to 4 on every row, so column b is picked each time.
            while (cursor.moveToNext()) {
                String[] columns = cursor.getColumnNames();
                int length = columns.length;
                int i = 0;
                while (i < length) {
                    String col = columns[i];
                    i++;
                    j++;
                    if (j == 2) {
                        // Stored numbers are cut to the same ten-character tail that applyRules
                        // compares. A NULL value would throw here, and the catch below would end
                        // the load.
                        if (cursor.getString(cursor.getColumnIndex(col)).length() > 10) {
                            String number = cursor.getString(cursor.getColumnIndex(col));
                            columnData = number.substring(number.length() - 10, number.length());
                        } else {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                        }
                        getSpecificNumbers().add(columnData);
                    }
                    if (j == 4) {
                        j = 0;
                    }
                }
            }
            cursor.close();
        }
        db.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

@SuppressLint({"Range"})
public final void loadNumbers() {
    // Both lists are cleared together so their indexes stay aligned.
    getNumbers().clear();
    getStatuses().clear();
    try {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/000x00_database.db", null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.query("Contacts", null, null, null, null, null, null);
        if (cursor != null) {
            String columnData = "";
            int j = 0;
            while (cursor.moveToNext()) {
                String[] columns = cursor.getColumnNames();
                int length = columns.length;
                int i = 0;
                while (i < length) {
                    String col = columns[i];
                    i++;
                    j++;
                    if (j == 2) {
                        if (cursor.getString(cursor.getColumnIndex(col)).length() > 10) {
                            String number = cursor.getString(cursor.getColumnIndex(col));
                            columnData = number.substring(number.length() - 10, number.length());
                        } else {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                        }
                        getNumbers().add(columnData);
                    } else if (j == 3) {
                        getStatuses().add(cursor.getString(cursor.getColumnIndex(col)));
                    }
                    if (j == 4) {
                        j = 0;
                    }
                }
            }
            cursor.close();
        }
        db.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

public final ArrayList<String> getStatuses() {
    return this.statuses;
}

public final ArrayList<String> getNumbers() {
    return this.numbers;
}

public final ArrayList<String> getSpecificNumbers() {
    return this.specificNumbers;
}

@SuppressLint({"Range"})
public final void insertBlockRecord(String number, String shortNumber, String time) {
    try {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/blocked_calls.db", null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("contacts", number);
        values.put("blockStatus", shortNumber);
        values.put("blockTime", time);
        db.insert("blockallcalls", null, values);
        db.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

@SuppressLint({"Range"})
public final void loadWhitelist() {
    getWhitelistNumbers().clear();
    getWhitelistFlags().clear();
    try {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/whitelist_database.db", null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.query("Contacts", null, null, null, null, null, null);
        if (cursor != null) {
            String columnData = "";
            int j = 0;
            while (cursor.moveToNext()) {
                String[] columns = cursor.getColumnNames();
                int length = columns.length;
                int i = 0;
                while (i < length) {
                    String col = columns[i];
                    i++;
                    j++;
                    if (j == 2) {
                        if (cursor.getString(cursor.getColumnIndex(col)).length() > 10) {
                            String number = cursor.getString(cursor.getColumnIndex(col));
                            columnData = number.substring(number.length() - 10, number.length());
                        } else {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                        }
                        getWhitelistNumbers().add(columnData);
                    } else if (j == 3) {
                        getWhitelistFlags().add(cursor.getString(cursor.getColumnIndex(col)));
                    }
                    if (j == 4) {
                        j = 0;
                    }
                }
            }
            cursor.close();
        }
        db.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

public final ArrayList<String> getWhitelistFlags() {
    return this.whitelistFlags;
}

public final ArrayList<String> getWhitelistNumbers() {
    return this.whitelistNumbers;
}

@SuppressLint({"Range"})
public final void loadWhitelistBlocking() {
    try {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/whitelistblocking_database.db", null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.query("whitelistblock", null, null, null, null, null, null);
        if (cursor != null) {
            String columnData = "";
            int j = 0;
            while (cursor.moveToNext()) {
                String[] columns = cursor.getColumnNames();
                if (columns.length > 0) {
                    int length = columns.length;
                    int i = 0;
                    while (i < length) {
                        String col = columns[i];
                        i++;
                        j++;
                        if (j == 2) {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                            setWhitelistEnabled(columnData);
                        } else if (j == 3) {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                            noteWhitelistStatus(columnData);
                            System.out.println("here... " + cursor.getString(cursor.getColumnIndex(col)));
                        } else if (j == 4) {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                            setWhitelistMode(columnData);
                            System.out.println("here... " + cursor.getString(cursor.getColumnIndex(col)));
                        }
                        if (j == 5) {
                            j = 0;
                        }
                    }
                }
            }
            cursor.close();
        }
        db.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

@SuppressLint({"Range"})
public final void loadBlockAllCalls() {
    try {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/blockallcalls_database.db", null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.query("blockallcalls", null, null, null, null, null, null);
        if (cursor != null) {
            String columnData = "";
            int j = 0;
            while (cursor.moveToNext()) {
                String[] columns = cursor.getColumnNames();
                if (columns.length > 0) {
                    int length = columns.length;
                    int i = 0;
                    while (i < length) {
                        String col = columns[i];
                        i++;
                        j++;
                        if (j == 2) {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                            setBlockAll(columnData);
                        } else if (j == 3) {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                            noteBlockAllStatus(columnData);
                            System.out.println("here... " + cursor.getString(cursor.getColumnIndex(col)));
                        } else if (j == 4) {
                            columnData = cursor.getString(cursor.getColumnIndex(col));
                            setBlockAllMode(columnData);
                            System.out.println("here... " + cursor.getString(cursor.getColumnIndex(col)));
                        }
                        if (j == 5) {
                            j = 0;
                        }
                    }
                }
            }
            cursor.close();
        }
        db.close();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

public final void setBlockAll(String blockAll) {
    this.blockAll = blockAll;
}

public final void noteBlockAllStatus(String status) {
    // the value is not kept
}

public final void setBlockAllMode(String blockAllMode) {
    this.blockAllMode = blockAllMode;
}

public final void noteWhitelistStatus(String status) {
    // the value is not kept
}

public final void recordCall() {
    // ISO_DATE_TIME applied to a LocalDateTime gives the date, a "T", and the time, with no zone
    // offset.
    List<String> list = Arrays.asList(new String[]{this.lastNumber, this.lastTail, LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME)});
    // Keeps the entry in memory as well as in the database.
    this.blockLog.add(list);
    insertBlockRecord(list.get(0), list.get(1), list.get(2));
}

@Override // android.telecom.CallScreeningService
public void onScreenCall(Call.Details callDetails) {
    // Every rule source is reread on each call, so changes to the databases take effect on the
    // next screened call. All loads finish before applyRules reads the fields.
    loadWhitelist();
    loadWhitelistBlocking();
    loadNumbers();
    loadSpecificContacts();
    loadBlockAllCalls();
    // A withheld number comes with no handle and is screened as an empty number.
    String phoneData = callDetails.getHandle() != null ? callDetails.getHandle().toString() : "";
    // Strips the tel: scheme so only the number is matched. Example: "tel:5551234567" becomes
    // "5551234567".
    String phoneNumber = phoneData.replace("tel:", "");
    CallScreeningService.CallResponse.Builder responseBuild = new CallScreeningService.CallResponse.Builder();
    CallScreeningService.CallResponse response = applyRules(responseBuild, phoneNumber).build();
    // Hands the decision back to the system for this call.
    respondToCall(callDetails, response);
}

public final void setWhitelistEnabled(String whitelistEnabled) {
    this.whitelistEnabled = whitelistEnabled;
}

public final void setWhitelistMode(String whitelistMode) {
    this.whitelistMode = whitelistMode;
}


/**
 * Ten-character tails from the numbers database, kept parallel to statuses.
 */
private final ArrayList<String> numbers = new ArrayList<>();

private final ArrayList<String> statuses = new ArrayList<>();

/**
 * applyRules reads only the last entry of this list.
 */
private final ArrayList<String> silenceFlags = new ArrayList<>();

private final ArrayList<String> whitelistNumbers = new ArrayList<>();

private final ArrayList<String> whitelistFlags = new ArrayList<>();

/**
 * Settings are kept as strings, and the rules compare them exactly to "true" and "x".
 */
private String whitelistEnabled = "false";

private String whitelistMode = "g";

/**
 * Hold the number and tail of the call being screened, for use by recordCall.
 */
private String lastNumber = "0";

private String lastTail = "0";

/**
 * In-memory copy of every record written, kept for the life of this service instance.
 */
private final ArrayList<List<String>> blockLog = new ArrayList<>();

private final ArrayList<String> specificNumbers = new ArrayList<>();

private String blockAll = "false";

private String blockAllMode = "g";
}
