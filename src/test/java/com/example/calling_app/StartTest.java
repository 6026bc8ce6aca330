package com.example.calling_app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.telecom.CallScreeningService;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theHostFindsTheManifestComponents() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(BCReceiver.class.getName(), packages.queryBroadcastReceivers(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED), 0).get(0).activityInfo.name);
        assertEquals(ScreeningService.class.getName(), packages.queryIntentServices(
                new Intent(CallScreeningService.SERVICE_INTERFACE), 0).get(0).serviceInfo.name);
    }
}
