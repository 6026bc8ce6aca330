/*
 * Plays a ringing call through the app the way the platform would. ring sets Robolectric's
 * telephony state and sends the PHONE_STATE broadcast. screen hands the same number to
 * ScreeningService as call details. hangUp returns the phone to idle. The tests in this package
 * reuse these static helpers. endedCalls reads the counter kept by TelecomShadow, which only
 * grows, so callers compare differences.
 */
package com.example.calling_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.TelecomShadow;

/**
 * The start: rings the number given as -Dnumber through the app under Robolectric, as Android
 * does, and prints what the app did. The lists come from the databases that the user made.
 * Run: mvn -q test -Dtest=Ring -Dnumber=5551234567
 */
@RunWith(RobolectricTestRunner.class)
public class Ring {
    @Test
    public void start() {
        String number = System.getProperty("number");
        ring(number);
        CallScreeningService.CallResponse response = screen(Robolectric.setupService(ScreeningService.class), number);
        // Read before hangUp, because the tests expect the user's ringer mode to return once the
        // IDLE broadcast is handled.
        int ringer = context().getSystemService(AudioManager.class).getRingerMode();
        hangUp();
        System.out.println("screening: reject " + response.getRejectCall() + ", disallow " + response.getDisallowCall()
                + ", skip call log " + response.getSkipCallLog());
        System.out.println("ringer while ringing: " + (ringer == AudioManager.RINGER_MODE_SILENT ? "silent" : "normal"));
        System.out.println("call ended by the app: " + (endedCalls() > 0));
        try {
            // blocked opens the file read-only, so an absent blocked_calls.db throws
            // SQLiteException instead of being created.
            List<String[]> rows = Databases.blocked();
            System.out.println("blocked_calls.db: " + rows.size() + " rows");
            for (String[] row : rows) {
                System.out.println("  " + String.join(" | ", row));
            }
        } catch (SQLiteException e) {
            System.out.println("blocked_calls.db: not there, so nothing is recorded");
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the phone ringing with the number and sends the PHONE_STATE broadcast (RINGING). */
    static void ring(String number) {
        // Robolectric's setCallState also calls each registered call-state listener, so listeners
        // act before the broadcast is sent.
        shadowOf(context().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    /**
     * Ends the call: the phone goes IDLE, tells each listener with no number ("", as Android does, where
     * Robolectric's setCallState gives null) and sends the IDLE broadcast.
     */
    static void hangUp() {
        ShadowTelephonyManager phone = shadowOf(context().getSystemService(TelephonyManager.class));
        // Sets the shadow's private fields by name; setField throws if Robolectric's field names
        // differ.
        ReflectionHelpers.setField(phone, "callState", TelephonyManager.CALL_STATE_IDLE);
        ReflectionHelpers.setField(phone, "incomingPhoneNumber", "");
        // A private shadow method that returns the listeners registered for LISTEN_CALL_STATE, so
        // each one can be told IDLE by hand.
        Iterable<PhoneStateListener> listeners = ReflectionHelpers.callInstanceMethod(phone, "getListenersForFlags",
                ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        for (PhoneStateListener listener : listeners) {
            listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "");
    }

    static void phoneState(String state, String number) {
        context().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Broadcasts are delivered on the main looper. Idling it runs the receivers before this
        // method returns, so callers can check the effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the call to the service as Telecom does and returns the service's answer. */
    static CallScreeningService.CallResponse screen(ScreeningService service, String number) {
        // Only the handle is set, as a tel: Uri of the number; the other call details keep the
        // builder's defaults.
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:" + number)).build());
        // If the service has not answered within onScreenCall, the Optional is empty and get()
        // throws NoSuchElementException.
        return shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
    }

    static int endedCalls() {
        // The cast holds only while TelecomShadow is the shadow for TelecomManager; any other
        // shadow gives a ClassCastException.
        return ((TelecomShadow) Shadow.extract(context().getSystemService(TelecomManager.class))).endedCalls;
    }
}
