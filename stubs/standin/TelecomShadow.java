package standin;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Stand-in for the device's telecom part (registered in robolectric.properties): Robolectric's
 * TelecomManager ends no call, so this shadow records each endCall the app makes and answers
 * true, as a phone that hangs up the ringing call does.
 */
@Implements(TelecomManager.class)
public class TelecomShadow extends ShadowTelecomManager {
    public int endedCalls;

    @Implementation
    @Override
    public boolean endCall() {
        endedCalls++;
        // Returns true even with no call to end, unlike the platform's endCall.
        return true;
    }
}
