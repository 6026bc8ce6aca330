/*
 * Checks the app's wiring and Ring's printed summary. The manifest must make BCReceiver and
 * ScreeningService the components the platform resolves. Ring.start run with a listed x number
 * must report a rejected, ended and recorded call. System.out is swapped to capture the output and
 * restored in finally.
 */
package com.example.calling_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.telecom.CallScreeningService;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        Databases.clear();
    }

    @Test
    public void theHostFindsTheManifestComponents() {
        PackageManager packages = Ring.context().getPackageManager();
        assertEquals(BCReceiver.class.getName(), packages.queryBroadcastReceivers(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED), 0).get(0).activityInfo.name);
        assertEquals(ScreeningService.class.getName(), packages.queryIntentServices(
                new Intent(CallScreeningService.SERVICE_INTERFACE), 0).get(0).serviceInfo.name);
    }

    @Test
    public void theStartRejectsEndsAndRecordsAListedNumber() throws Exception {
        Databases.clear();
        Databases.make("000x00_database", "5551234567,x,Spam");
        Databases.make("blocked_calls");
        // Resets the receiver's shared static value, as BCReceiverTest does, before the broadcast
        // runs.
        SharedValue.value = 0;
        // Ring.start reads the number from this property.
        System.setProperty("number", "+15551234567");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            new Ring().start();
        } finally {
            System.setOut(console);
        }
        String printed = out.toString();
        assertTrue(printed, printed.contains("screening: reject true, disallow true, skip call log false"));
        assertTrue(printed, printed.contains("call ended by the app: true"));
        // Two rows: one from the receiver on the RINGING broadcast and one from the screening
        // service, both for the same call.
        assertTrue(printed, printed.contains("blocked_calls.db: 2 rows"));
    }
}
