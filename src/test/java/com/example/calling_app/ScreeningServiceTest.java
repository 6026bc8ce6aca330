/*
 * Calls ScreeningService.onScreenCall directly with call details built by Ring.screen, and reads
 * the answer the service gave through respondToCall from Robolectric's shadow. Each test builds
 * only the databases it needs. setUp makes blocked_calls.db fresh so that recorded blocks can be
 * counted, and creates the service anew for every test.
 */
package com.example.calling_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telecom.CallScreeningService.CallResponse;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CallDetailsBuilder;

/** The service as the host runs it: onScreenCall with the call's details, answered through respondToCall. */
@RunWith(RobolectricTestRunner.class)
public class ScreeningServiceTest {
    private static final String LISTED = "+15551234567";
    private static final String OTHER = "+15550000000";
    private ScreeningService service;

    @Before
    public void setUp() throws Exception {
        Databases.clear();
        Databases.make("blocked_calls");
        service = Robolectric.setupService(ScreeningService.class);
    }

    @After
    public void tearDown() {
        Databases.clear();
    }

    private boolean rejects(String number) {
        CallResponse response = Ring.screen(service, number);
        // Rejection and disallowing always go together and the call log is never skipped, so each
        // answer reduces to one boolean.
        assertEquals(response.getRejectCall(), response.getDisallowCall());
        assertFalse(response.getSkipCallLog());
        return response.getRejectCall();
    }

    @Test
    public void blockAllInModeXRejectsAndRecords() throws Exception {
        Databases.make("blockallcalls_database", "true,on,x,");
        assertTrue(rejects(OTHER));
        assertEquals(1, Databases.blocked().size());
    }

    @Test
    public void specificNumberInTheCallersNumberRejects() throws Exception {
        Databases.make("specific_database", "5551234,x,Sales");
        assertTrue(rejects(LISTED));
        // "5551234" occurs inside LISTED's digits but not inside OTHER's.
        assertFalse(rejects(OTHER));
        Databases.make("specific_database");
        // The emptied database no longer rejects the same caller.
        assertFalse(rejects(LISTED));
    }

    @Test
    public void statusXRejectsAndStatusGLetsThrough() throws Exception {
        // Two rows: LISTED with status x, OTHER with status g.
        Databases.make("000x00_database", "5551234567,x,Spam", "5550000000,g,Sales");
        assertTrue(rejects(LISTED));
        assertFalse(rejects(OTHER));
    }

    @Test
    public void whitelistInModeXRejectsOnlyUnlistedCallers() throws Exception {
        Databases.make("whitelist_database", "5551234567,g,Friend");
        Databases.make("whitelistblocking_database", "true,on,x,");
        assertTrue(rejects(OTHER));
        assertFalse(rejects(LISTED));
    }

    @Test
    public void eachBlockIsRecordedWithItsOwnCall() throws Exception {
        Databases.make("blockallcalls_database", "true,on,x,");
        rejects(LISTED);
        rejects(OTHER);
        List<String[]> rows = Databases.blocked();
        assertEquals(2, rows.size());
        assertEquals(LISTED, rows.get(0)[0]);
        assertEquals(OTHER, rows.get(1)[0]);
        assertEquals("5550000000", rows.get(1)[1]);
        // Blocks are recorded in call order, and the second blockTime is strictly later than the
        // first.
        assertTrue(LocalDateTime.parse(rows.get(1)[2]).isAfter(LocalDateTime.parse(rows.get(0)[2])));
    }

    @Test
    public void statusesAreIgnoredOnceTheWhitelistHasEntries() throws Exception {
        Databases.make("000x00_database", "5551234567,x,Spam");
        Databases.make("whitelist_database", "5559999999,g,Friend");
        // A whitelist row for an unrelated number is enough to make the x status for LISTED have
        // no effect.
        assertFalse(rejects(LISTED));
    }

    @Test
    public void aWithheldNumberIsAnswered() throws Exception {
        Databases.make("blockallcalls_database", "true,on,x,");
        // Details with no handle stand for a withheld number. The service must still answer, and
        // under block-all in mode x it rejects.
        service.onScreenCall(CallDetailsBuilder.newBuilder().build());
        assertTrue(shadowOf(service).getLastRespondToCallInput().get().getCallResponse().getRejectCall());
    }

    @Test
    public void blockAllInModeGAndMissingDatabasesLetTheCallThrough() throws Exception {
        // No settings databases exist yet, so the call goes through.
        assertFalse(rejects(LISTED));
        Databases.make("blockallcalls_database", "true,on,g,");
        assertFalse(rejects(LISTED));
    }
}
