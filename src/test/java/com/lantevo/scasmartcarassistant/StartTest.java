/*
 * Checks what the dashboard does at start: the welcome dialog, the first view values and the
 * device-admin request. It also checks the permission prompt a new user gets, the dashboard
 * starting once all permissions are granted, and the alerts shown when the network and GPS are
 * off. Dialogs are read through Robolectric's shadows.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class StartTest extends AppTest {

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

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
        // The welcome dialog is the latest alert shown, and the device-admin screen is requested
        // for a result.
        assertEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle(),
                activity.getString(R.string.WelcomeToSCA));
        Intent admin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
    }

    @Test
    public void newUserIsAskedForPermissionsAndTheDashboardStartsOnceGranted() {
        // Unlike the tests that use Host.start, here the permission explanation is the latest
        // dialog.
        MainActivity activity = Host.launch().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to grant access to write storage, read storage, GPS", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The message names GPS third, and the third permission asked for is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[2]);

        // The grants are made in the shadow before the result is delivered, so later permission
        // checks agree with the all-granted result. The process is expected to stay alive and the
        // dashboard to show.
        Host.grantPermissions();
        activity.onRequestPermissionsResult(156, asked, new int[] { PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("Music off", Host.text(activity, R.id.tvTitle));
    }

    @Test
    public void noInternetAndNoGpsAreEachAlerted() {
        Context app = RuntimeEnvironment.getApplication();
        // No active network plus the GPS provider turned off is expected to bring up both alerts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.start();
        // Both alerts are shown, so every shown dialog is gathered rather than only the latest,
        // and their order does not matter.
        StringBuilder shown = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            shown.append(message((AlertDialog) dialog)).append('\n');
        assertTrue(shown.toString().contains("You need an internet connection for radio and weather."));
        assertTrue(shown.toString().contains("GPS is turned off. Turn it on?"));
    }
}
