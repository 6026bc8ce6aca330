/*
 * Drives BCReceiver through the broadcasts that Ring sends, with the app's databases built fresh
 * by Databases. It checks the effects from outside: the ringer mode, the endCall count seen by
 * TelecomShadow, and the rows of blocked_calls.db. As the test names show, mode g silences the
 * call and mode x hangs up. setUp resets the receiver's static state, SharedValue.value and
 * userRingerMode, so that no test sees what an earlier one left.
 */
package com.example.calling_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The receiver as the host runs it: a PHONE_STATE broadcast while the phone rings. */
@RunWith(RobolectricTestRunner.class)
public class BCReceiverTest {
    /**
     * Its ten digits after the leading 1 are the number stored in the databases. The seven-digit
     * specific entry is contained in it.
     */
    private static final String LISTED = "+15551234567";
    /**
     * Matches no row that any test writes.
     */
    private static final String OTHER = "+15550000000";

    @Before
    public void setUp() throws Exception {
        SharedValue.value = 0;
        ReflectionHelpers.setStaticField(BCReceiver.class, "userRingerMode", -1);
        Databases.clear();
        // An empty blocked_calls.db, so each test can count the rows the receiver adds.
        Databases.make("blocked_calls");
    }

    @After
    public void tearDown() {
        Databases.clear();
    }

    private static boolean silent() {
        return Ring.context().getSystemService(AudioManager.class).getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    @Test
    public void blockAllSilencesInModeGAndHangsUpInModeX() throws Exception {
        Databases.make("blockallcalls_database", "true,on,g,");
        Ring.ring(OTHER);
        assertTrue(silent());
        // Mode g silences the ringer but ends no call.
        assertEquals(0, Ring.endedCalls());

        // make deletes the old file first, so this replaces the g setting with x for the second
        // ring.
        Databases.make("blockallcalls_database", "true,on,x,");
        Ring.ring(OTHER);
        assertTrue(!silent() && Ring.endedCalls() > 0);
    }

    @Test
    public void whitelistSilencesOrHangsUpAnUnlistedCallerAndLetsAListedOneRing() throws Exception {
        Databases.make("whitelist_database", "5551234567,g,Friend");
        Databases.make("whitelistblocking_database", "true,on,g,");
        Ring.ring(OTHER);
        assertTrue(silent());
        Ring.ring(LISTED);
        // The listed caller is expected to ring normally even though no IDLE came after the
        // silenced call.
        assertTrue(!silent() && Ring.endedCalls() == 0);

        Databases.make("whitelistblocking_database", "true,on,x,");
        Ring.ring(OTHER);
        assertTrue(Ring.endedCalls() > 0);
    }

    @Test
    public void specificNumberIsHungUpAndRecordedOnce() throws Exception {
        Databases.make("specific_database", "5551234,x,Sales");
        Ring.ring(LISTED);
        // A second RINGING broadcast for the same number must not add a second row.
        Ring.ring(LISTED);
        assertTrue(Ring.endedCalls() > 0);
        List<String[]> rows = Databases.blocked();
        assertEquals(1, rows.size());
        assertEquals(LISTED, rows.get(0)[0]);
        assertEquals("5551234567", rows.get(0)[1]);
        // Throws unless blockTime is in ISO LocalDateTime form, which makes this line the check.
        LocalDateTime.parse(rows.get(0)[2]);
    }

    @Test
    public void contactInModeXIsHungUpAndRecordedOnEachCallUntilRemoved() throws Exception {
        Databases.make("000x00_database", "5551234567,x,Spam");
        Ring.ring(LISTED);
        // Tells the listeners RINGING again without a broadcast. The single row expected below
        // shows that this adds no record.
        shadowOf(Ring.context().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, LISTED);
        assertTrue(Ring.endedCalls() > 0);
        assertEquals(1, Databases.blocked().size());

        Ring.hangUp();
        int ended = Ring.endedCalls();
        Ring.ring(LISTED);
        // endedCalls only grows, so each call is measured as a difference.
        int secondCall = Ring.endedCalls() - ended;
        assertTrue(secondCall > 0);
        assertEquals(2, Databases.blocked().size());

        Ring.hangUp();
        ended = Ring.endedCalls();
        Ring.ring(LISTED);
        // Equal counts on the second and third calls mean that listeners from ended calls do not
        // end the new call again.
        assertEquals("listeners of ended calls act again", secondCall, Ring.endedCalls() - ended);

        // Remaking the database with no rows removes the contact. The next call is not ended, and
        // the row count stays at 3.
        Databases.make("000x00_database");
        Ring.hangUp();
        ended = Ring.endedCalls();
        Ring.ring(LISTED);
        assertEquals(ended, Ring.endedCalls());
        assertEquals(3, Databases.blocked().size());
    }

    @Test
    public void contactInModeGIsSilencedWhileRingingThenTheUsersRingerModeComesBack() throws Exception {
        Databases.make("000x00_database", "5559876543,g,Sales");
        AudioManager audio = Ring.context().getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Ring.ring(OTHER);
        // OTHER is not listed, so the user's vibrate mode is left as it is.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        Ring.hangUp();

        Ring.ring("+15559876543");
        assertTrue(silent());
        assertEquals(0, Ring.endedCalls());
        assertEquals(1, Databases.blocked().size());
        Ring.hangUp();
        // After IDLE the user's vibrate mode is back, not the silent mode set for the call.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void anIdleBroadcastThatComesAsTheNextCallRingsActsOnThatCall() throws Exception {
        Databases.make("000x00_database", "5559876543,g,Sales");
        shadowOf(Ring.context().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15559876543");
        Ring.phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
        // Two IDLE broadcasts arrive while the phone already rings with a listed g number. The
        // receiver acts on that call once: it silences it and records a single row.
        Ring.phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
        assertTrue(silent());
        assertEquals(1, Databases.blocked().size());
    }

    @Test
    public void eachCallLeavesNoDatabaseOpen() throws Exception {
        Databases.make("000x00_database", "5551234567,x,Spam");
        Databases.make("specific_database", "5551234,x,Sales");
        Databases.make("whitelist_database", "5551234567,g,Friend");
        Databases.make("whitelistblocking_database", "false,off,g,");
        Databases.make("blockallcalls_database", "false,off,g,");
        Ring.ring(LISTED);
        // Every database under the app's directory must be closed once the broadcast is handled.
        assertEquals(0, Databases.open());
    }

    @Test
    public void tenDigitCallerIsMatched() throws Exception {
        Databases.make("000x00_database", "5551234567,x,Spam");
        Ring.ring("5551234567");
        assertTrue(Ring.endedCalls() > 0);
        // The ten-digit caller is recorded in its ten-digit form.
        assertEquals("5551234567", Databases.blocked().get(0)[1]);
    }

    @Test
    public void missingDatabasesLeaveTheCallAlone() {
        // Also removes the blocked_calls.db made in setUp. With no databases, the broadcast must
        // leave the ringer and the call untouched.
        Databases.clear();
        Ring.ring(LISTED);
        assertTrue(!silent() && Ring.endedCalls() == 0);
    }
}
