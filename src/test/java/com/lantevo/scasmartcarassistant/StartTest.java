package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    @Test
    public void startShowsDashboardWelcomeAndAsksForDeviceAdmin() {
        MainActivity activity = Host.start().get();
        Host.run(2);

        assertEquals("Music off", Host.text(activity, R.id.tvTitle));
        assertEquals("0", Host.text(activity, R.id.tvSpeed));
        assertTrue(Host.text(activity, R.id.tvActualDistance).startsWith("Distance: 0 km"));
        assertTrue(Host.text(activity, R.id.tvActualTime).startsWith("Time: 0:00:0"));
        assertEquals("MP3", Host.text(activity, R.id.btMP3));
        assertNotNull(activity.findViewById(R.id.digitalClock));
        assertEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle(),
                activity.getString(R.string.WelcomeToSCA));
        Intent admin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
    }
}
