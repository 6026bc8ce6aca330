/*
 * Screens incoming calls: each broadcast registers a PhoneStateListener, and every call-state
 * callback reloads the blocking rules from several SQLite databases into this receiver's fields,
 * then applies them to the caller's number. The checks run in this order: block-all, whitelist,
 * specific numbers, then stored contacts. A matching rule either silences the ringer (mode "g") or
 * ends the call through TelecomManager (mode "x"). Numbers are compared by their last 10
 * characters, so a stored "5551234567" matches a caller shown as "+15551234567". Blocked calls are
 * written to a database only while SharedValue.value is 0; each write raises it, and an idle or
 * off-hook state resets it.
 */
package com.example.calling_app

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.AudioManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The settings and lists below are refilled from the databases at the start of every call-state
 * callback, so the default strings only remain when a settings table is missing or empty.
 */
@TargetApi(Build.VERSION_CODES.P)
class BCReceiver : BroadcastReceiver() {

    /**
     * Compared only with the exact string "true"; any other stored text counts as disabled.
     */
    private var whitelistEnabled = "false"
    /**
     * "g" makes non-whitelisted callers silenced, "x" makes their calls ended; any other value
     * leaves them ringing.
     */
    private var whitelistMode = "g"
    /**
     * Compared only with "true"; when it matches, the block-all action applies to every caller,
     * whitelisted or not.
     */
    private var blockAllEnabled = "false"
    /**
     * "g" silences every call and "x" ends every call; other values do nothing.
     */
    private var blockAllMode = "g"

    companion object {
        /**
         * The ringer mode that the user had before this app silenced the ringer, or -1 while the app
         * has not silenced it. Shared, as each broadcast gets its own receiver.
         */
        private var userRingerMode = -1
    }

    /**
     * Gains one entry per recorded block and is never trimmed; only its last entry is read, to
     * save it.
     */
    private val blockLog = ArrayList<List<String>>()
    /**
     * Every block path sets this to "true" and the value is only printed; nothing shown sets it
     * back.
     */
    private var blockStatus = ""
    /**
     * Set at the start of each callback, before any recordBlockedCall, so the log entry gets the
     * current caller.
     */
    private var incomingNumber = "0"
    private var shortNumber = "0"

    /**
     * Holds the last 10 characters of each whitelist row, the same form as shortNum in the
     * callback.
     */
    private val whitelistNumbers = ArrayList<String>()
    private val whitelistActions = ArrayList<String>()
    /**
     * contactNumbers and contactActions are parallel lists: the action at index i belongs to the
     * number at index i, which is why the callback uses the actions only when both sizes match.
     */
    private val contactNumbers = ArrayList<String>()
    private val contactActions = ArrayList<String>()
    /**
     * Matched against the full incoming number by substring, not against the shortened number.
     */
    private val specificNumbers = ArrayList<String>()

    /**
     * The intent's contents are never read; all screening happens later in the listener's
     * callbacks.
     */
    @SuppressLint("ServiceCast")
    override fun onReceive(context: Context, intent: Intent) {

        // Initialize AudioManager for controlling the ringer mode
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Silences the ringer, keeping the user's ringer mode first unless it is already kept.
        fun silence() {
            // Only the first silence after a restore saves the mode; saving again would record
            // SILENT as the user's mode, and the next restore would then leave the phone silent.
            if (userRingerMode < 0) userRingerMode = audioManager.ringerMode
            audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        }

        // Initialize variables for phone number data
        var shortNum = "0"
        // Both managers are fetched once per broadcast and captured by the listener for all of its
        // callbacks.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        // When registered, the listener also gets a callback for the current state, so the rules
        // run as soon as it is added, not only on the next change.
        val listener = object : PhoneStateListener() {

            @SuppressLint("MissingPermission")
            override fun onCallStateChanged(callState: Int, incomingNumber: String) {
                super.onCallStateChanged(callState, incomingNumber)

                // The loaders must run before any check, because every check reads the lists and
                // flags they fill. The list loaders clear their lists first. If a database cannot
                // be opened, its lists stay empty and its settings keep their last values.
                loadContacts() // Load contact numbers
                loadWhitelist() // Load whitelist of approved numbers
                loadWhitelistSettings() // Load settings
                loadSpecificContacts() // Load specific contacts
                loadBlockAllSettings() // Load block-all settings

                // Each callback first gives back the ringer mode that the user had before this app
                // silenced it, so silence set for an earlier call does not carry over to the next one.
                if (userRingerMode >= 0) {
                    // The restore runs before any rule, so a rule that silences again in this
                    // callback saves the user's mode afresh.
                    audioManager.ringerMode = userRingerMode
                    userRingerMode = -1
                }


                // Shorten the incoming phone number to the last 10 digits
                shortNum = incomingNumber
                if (incomingNumber.length > 10) {
                    // Keeps the last 10 characters, e.g. "+15551234567" (12 chars) becomes
                    // "5551234567"; shorter numbers are kept whole.
                    shortNum = incomingNumber.substring(incomingNumber.length -10, incomingNumber.length);
                }
                // Stored before any recordBlockedCall, which reads both values back through the
                // getters.
                setIncomingNumber(incomingNumber)
                setShortNumber(shortNum)

                println(getBlockAllEnabled())
                println(getBlockAllMode())

                // This early contact check only records the call; silencing or ending it is left
                // to the contact pass further down.
                if (getContactNumbers().size > 0 && getContactNumbers().contains(shortNum)) {
                    println("NYANANAHAANAHANAAHAH")
                    // Guards against logging one call several times, since a single call produces
                    // several state callbacks.
                    if (SharedValue.value == 0){
                        recordBlockedCall()
                        SharedValue.value += 1
                    }
                    println(getBlockStatus())

                }

                // Block All
                if (getBlockAllEnabled() == "true"){
                    // Block-all does not stop the later checks; the whitelist, specific and
                    // contact rules still run after it.
                    if (getBlockAllMode() == "g") {
                        setBlockStatus("true")
                        silence()

                    }else if (getBlockAllMode() == "x"){
                        // endCall needs the ANSWER_PHONE_CALLS permission, which is why
                        // MissingPermission is suppressed on this method.
                        telecomManager.endCall()

                    }
                }

                // check if whitelist mode is enabled

                if (getWhitelistNumbers().isNotEmpty() && getWhitelistEnabled() == "true") {
                    println("received")
                    if (getWhitelistNumbers().contains(shortNum)) {
                        println("whitelisted")
                    } else {
                        if (getWhitelistMode() == "g") {
                            setBlockStatus("true")
                            silence()
                            println("received blocking")

                        }
                    }

                }
                // This second pass handles mode "x" for the whitelist; mode "g" is handled by the
                // block above, which silences the ringer.
                if (getWhitelistNumbers().isNotEmpty()) {
                    println("working...")


                    println(getWhitelistNumbers())

                   if (getWhitelistEnabled() == "true") {

                       if (getWhitelistNumbers().contains(shortNum)) {
                           println("whitelisted")
                       }

                       // Attempt to block all calls except those in the whitelist
                       else {
                           println("Attempting to block all calls except whitelist...")
                           // Only mode "x" ends the call here; mode "g" was already handled by the
                           // block above.
                           if (getWhitelistMode() == "x") {
                               setBlockStatus("true")
                               telecomManager.endCall()
                           }
                       }
                   }
                }


                // specific numbers to block

                for(spec in getSpecificNumbers()){
                    println("$spec    HELLO")
                    // For example, the spec "5551234567" is contained in "+15551234567", so that
                    // call is ended no matter how its prefix is written.
                    if (incomingNumber.contains(spec)) {
                        setBlockStatus("true")
                        // The same guard as the early contact check, so a caller on both lists is
                        // recorded only once.
                        if (SharedValue.value == 0){
                            recordBlockedCall()
                            SharedValue.value += 1
                        }
                        // Specific numbers have no stored action, so a match always ends the call.
                        // The loop keeps going, and another match calls endCall again without
                        // recording a second time.
                        telecomManager.endCall()
                    }
                }


                // contacts to block
                if (getContactNumbers().size > 0) {
                    // indexOf returns the first match, so when a number appears twice, the action
                    // from its first row is used.
                    if (getContactNumbers().contains(shortNum)){

                        setBlockStatus("true")
                        print(getBlockStatus())
                        // If the tables were read out of step, the sizes differ and no action is
                        // taken, though blockStatus is still set.
                        if (getContactActions().size == getContactNumbers().size) {
                            // For example, numbers ["5551234567", "5559876543"] with actions ["g",
                            // "x"]: a call whose shortNum is "5559876543" gets "x" and is ended.
                            val action = getContactActions()[getContactNumbers().indexOf(shortNum)]
                            if (action == "x") {
                                telecomManager.endCall()
                            } else if (action == "g") {
                                // Silence the ringer while the call is ringing
                                if (callState == TelephonyManager.CALL_STATE_RINGING) {
                                    // Only switches to silent while the call state is RINGING,
                                    // and skips the write when the ringer is already silent.
                                    if (audioManager != null && audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT) {
                                        println("Attempting to silent")
                                        silence()
                                    }
                                } else {
                                    getContactActions().clear()
                                }
                                getContactActions().clear()
                            }
                        }
                        getContactActions().clear()
                    }
                    // contactActions is emptied after each contact pass, matched or not;
                    // loadContacts refills it at the next callback, so the two lists line up only
                    // between loading and this point.
                    getContactActions().clear()
                }

                // OFFHOOK (answered or dialling) and IDLE both end the ringing phase, so the
                // record guard is reset and the next call can be logged.
                if (callState == TelephonyManager.CALL_STATE_IDLE || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    println("Call ended")
                    println(getBlockStatus())
                    if (getContactNumbers().size > 0 && getContactNumbers().contains(shortNum)){
                        println("NYANANAHAANAHANAAHAH")
                        setBlockStatus("true")
                    }
                    println("check here")
                    println(getBlockStatus())
                    // Resetting here lets the next incoming call be recorded once again.
                    SharedValue.value = 0

                }
                // The call is over, so this listener stops; the next broadcast registers a new one.
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    // This IDLE callback has already restored the user's ringer at its top, so
                    // unregistering here leaves no silence behind.
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE)
                }
            }

        }

        // A new listener is registered each time a broadcast arrives; it reacts to call-state
        // changes, not only this one intent, until the phone is idle again.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * Reads every row of the Contacts table, counting columns with a running counter. Column 2 is
     * the number, cut to its last 10 characters, and column 3 is the action. The counter goes back
     * to 0 only at the fourth column, so positions line up from row to row only when the table has
     * exactly four columns.
     */
    @SuppressLint("Range")
    fun loadContacts(){
        var column = 0
        var number = ""
        // Clearing first keeps repeated loads, one per callback, from piling up duplicate entries.
        getContactNumbers().clear()
        getContactActions().clear()
        try {
            // OPEN_READWRITE opens the file without creating it, so a missing database throws and
            // is caught below, leaving the list empty.
            var db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/000x00_database.db", null, SQLiteDatabase.OPEN_READWRITE)
            // All columns and all rows are read, with no ordering, so list order follows the
            // database's row order.
            var cursor :Cursor? = db.query("Contacts",null,null,null,null,null,null)

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    if (cursor.columnNames.size > 0) {
                        for (cn in cursor.columnNames) {
                            column += 1

                            if (column == 2) {
                                // A NULL in this column makes getString return null, so reading
                                // its length throws; the catch below then ends the load, keeping
                                // the rows read so far.
                                if (cursor.getString(cursor.getColumnIndex(cn)).length > 10){
                                    number = cursor.getString(cursor.getColumnIndex(cn)).substring(cursor.getString(cursor.getColumnIndex(cn)).length - 10, cursor.getString(cursor.getColumnIndex(cn)).length)
                                }
                                else{
                                    number = cursor.getString(cursor.getColumnIndex(cn))
                                }
                                getContactNumbers().add(number)
                            } else if (column == 3) {
                                getContactActions().add(cursor.getString(cursor.getColumnIndex(cn)))
                            }

                            if (column == 4) {
                                column = 0
                            }
                        }
                    }

                }
                cursor.close()
            }
            db.close()


        } catch (e: Exception) {
            // Any failure, such as a missing file or table, is only printed, and the checks go on
            // with whatever was loaded.
            e.printStackTrace()
        }
    }

    @SuppressLint("Range")
    fun loadWhitelist(){
        var column = 0
        var number = ""
        getWhitelistNumbers().clear()
        getWhitelistActions().clear()
        try {
            var db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/whitelist_database.db", null, SQLiteDatabase.OPEN_READWRITE)
            var cursor :Cursor? = db.query("Contacts",null,null,null,null,null,null)

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    if (cursor.columnNames.size > 0) {
                        for (cn in cursor.columnNames) {
                            column += 1

                            if (column == 2) {
                                if (cursor.getString(cursor.getColumnIndex(cn)).length > 10){
                                    number = cursor.getString(cursor.getColumnIndex(cn)).substring(cursor.getString(cursor.getColumnIndex(cn)).length - 10, cursor.getString(cursor.getColumnIndex(cn)).length)
                                }
                                else{
                                    number = cursor.getString(cursor.getColumnIndex(cn))
                                }
                                getWhitelistNumbers().add(number)

                            } else if (column == 3) {
                                getWhitelistActions().add(cursor.getString(cursor.getColumnIndex(cn)))
                            }

                            if (column == 4) {
                                column = 0
                            }
                        }
                    }



                }
                cursor.close()
            }
            db.close()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inserts one row into the blockallcalls table: the full number goes to "contacts", the
     * shortened number to "blockStatus", and the time to "blockTime". Open and insert failures are
     * only printed.
     */
    @SuppressLint("Range")
    fun saveBlockRecord(number: String, shortNumber:String,time:String ){
        lateinit var db: SQLiteDatabase
        try {
            db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/blocked_calls.db", null, SQLiteDatabase.OPEN_READWRITE)
            val contentValues = ContentValues()
            contentValues.put("contacts", number)
            contentValues.put("blockStatus", shortNumber)
            contentValues.put("blockTime", time)
            db.insert("blockallcalls", null, contentValues)
            db.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Logs the caller most recently stored by setIncomingNumber and setShortNumber. The time comes
     * from LocalDateTime, so it carries no zone offset.
     */
    fun recordBlockedCall() {
        setBlockStatus("true")
        val formatter = DateTimeFormatter.ISO_DATE_TIME
        val formatted = LocalDateTime.now().format(formatter)
        blockLog.add(listOf(getIncomingNumber(), getShortNumber(), formatted))
        // The row is saved from the entry just added, so the database and blockLog hold the same
        // values.
        saveBlockRecord(blockLog.last()[0], blockLog.last()[1],blockLog.last()[2])


    }

    // setters and getters of variables
    fun setIncomingNumber(incomingNumber: String){
        this.incomingNumber = incomingNumber
    }

    fun setShortNumber(shortNumber: String){
        this.shortNumber = shortNumber
    }

    fun setBlockStatus(blockStatus: String){
        this.blockStatus = blockStatus
    }

    fun getBlockStatus():String{
        return this.blockStatus
    }

    fun getIncomingNumber(): String{
        return this.incomingNumber
    }

    fun getShortNumber(): String{
        return this.shortNumber
    }

    /**
     * Returns the live list rather than a copy, which is how the callback and the loaders clear
     * and fill it directly.
     */
    fun getWhitelistNumbers(): ArrayList<String>{
        return this.whitelistNumbers
    }

    fun getWhitelistActions(): ArrayList<String>{
        return this.whitelistActions
    }

    fun getContactNumbers(): ArrayList<String>{
        return this.contactNumbers
    }

    fun getContactActions(): ArrayList<String>{
        return this.contactActions
    }

    fun setWhitelistEnabled(whitelistEnabled: String){
        this.whitelistEnabled = whitelistEnabled
    }


    fun setWhitelistMode(whitelistMode: String){
        this.whitelistMode = whitelistMode
    }

    fun getWhitelistMode(): String{
        return this.whitelistMode
    }

    fun getWhitelistEnabled(): String{
        return this.whitelistEnabled
    }

    fun setBlockAllEnabled(blockAllEnabled: String){
        this.blockAllEnabled = blockAllEnabled
    }

    fun setBlockAllMode(blockAllMode: String){
        this.blockAllMode = blockAllMode
    }

    fun getBlockAllMode(): String{
        return this.blockAllMode
    }

    fun getBlockAllEnabled(): String{
        return this.blockAllEnabled
    }

    /**
     * Reads a five-column layout: column 2 is the enabled flag, column 3 a status passed on and
     * dropped, and column 4 the mode. Each row overwrites the previous one, so the last row wins;
     * an empty table leaves the settings unchanged.
     */
    @SuppressLint("Range")
    fun loadWhitelistSettings(){
        var column = 0
        try {
            var db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/whitelistblocking_database.db", null, SQLiteDatabase.OPEN_READWRITE)
            var cursor :Cursor? = db.query("whitelistblock",null,null,null,null,null,null)

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    if (cursor.columnNames.size > 0) {
                        for (cn in cursor.columnNames) {
                            column += 1

                            if (column == 2) {
                                setWhitelistEnabled(cursor.getString(cursor.getColumnIndex(cn)))

                            } else if (column == 3) {
                                noteWhitelistStatus(cursor.getString(cursor.getColumnIndex(cn)))
                            println("here... ${cursor.getString(cursor.getColumnIndex(cn)) }")
                            }
                            else if (column == 4) {
                                setWhitelistMode(cursor.getString(cursor.getColumnIndex(cn)))
                                println("here... ${cursor.getString(cursor.getColumnIndex(cn)) }")
                            }

                            if (column == 5) {
                                column = 0
                            }

                        }
                    }



                }
                cursor.close()
            }
            db.close()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun noteWhitelistStatus(status:String){
        // the value is not stored
    }

    /**
     * Reads only column 2 of each row, cut to its last 10 characters; the counter resets at the
     * fourth column, as in loadContacts.
     */
    @SuppressLint("Range")
    fun loadSpecificContacts(){
        var column = 0
        var number = ""
        getSpecificNumbers().clear()
        try {
            var db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/specific_database.db", null, SQLiteDatabase.OPEN_READWRITE)
            var cursor :Cursor? = db.query("Contacts",null,null,null,null,null,null)

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    if (cursor.columnNames.size > 0) {
                        for (cn in cursor.columnNames) {
                            column += 1

                            if (column == 2) {
                                if (cursor.getString(cursor.getColumnIndex(cn)).length > 10){
                                    number = cursor.getString(cursor.getColumnIndex(cn)).substring(cursor.getString(cursor.getColumnIndex(cn)).length - 10, cursor.getString(cursor.getColumnIndex(cn)).length)
                                }
                                else{
                                    number = cursor.getString(cursor.getColumnIndex(cn))
                                }
                                getSpecificNumbers().add(number)

                            }

                            if (column == 4) {
                                column = 0
                            }
                        }
                    }
                }
                cursor.close()
            }
            db.close()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getSpecificNumbers(): ArrayList<String>{
        return this.specificNumbers
    }

    /**
     * Uses the same five-column layout as loadWhitelistSettings, with the last row winning, and
     * sets the block-all flag and mode.
     */
    @SuppressLint("Range")
    fun loadBlockAllSettings(){
        var column = 0
        try {
            var db = SQLiteDatabase.openDatabase("/data/user/0/com.secops.ez_screening_v1/databases/blockallcalls_database.db", null, SQLiteDatabase.OPEN_READWRITE)
            var cursor :Cursor? = db.query("blockallcalls",null,null,null,null,null,null)

            if (cursor != null) {

                while (cursor.moveToNext()) {

                    if (cursor.columnNames.size > 0) {
                        for (cn in cursor.columnNames) {
                            column += 1

                            if (column == 2) {
                                setBlockAllEnabled(cursor.getString(cursor.getColumnIndex(cn)))

                            } else if (column == 3) {
                                noteBlockAllStatus(cursor.getString(cursor.getColumnIndex(cn)))
                                println("here... ${cursor.getString(cursor.getColumnIndex(cn)) }")
                            }
                            else if (column == 4) {
                                setBlockAllMode(cursor.getString(cursor.getColumnIndex(cn)))
                                println("here... ${cursor.getString(cursor.getColumnIndex(cn)) }")
                            }

                            if (column == 5) {
                                column = 0
                            }

                        }
                    }



                }
                cursor.close()
            }
            db.close()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun noteBlockAllStatus(status:String){
        // the value is not stored
    }

}
