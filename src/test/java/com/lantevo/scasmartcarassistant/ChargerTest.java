/*
 * Robolectric tests of how MainActivity ends a trip by itself. With the charger detector on,
 * losing power shows a "Charger disconnected" countdown; a long standstill shows a "Very long
 * downtime" countdown. When either countdown runs out, the trip is saved, location updates stop
 * and the keyguard is locked. Cancelling, or plugging the charger back in, closes the countdown
 * without any of that. Each test starts through startDriving and then drives power and time with
 * Host.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ChargerTest extends AppTest {

    /**
     * The charger-detector preference and the active device admin are set before Host.start, so
     * MainActivity sees both from launch. Four fixes and a short run then put a trip under way.
     */
    private static MainActivity startDriving(boolean chargerDetector) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefChargerDetector", chargerDetector).commit();
        // The admin is what lets the app lock the screen, which stoppedSavedAndLocked checks.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
        MainActivity activity = Host.start().get();
        for (int i = 0; i <= 3; i++)
            Host.fix(i * 500, 20);
        Host.run(2);
        return activity;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * True only when all three end effects hold together: exactly one saved trip, no location
     * listener left, and the keyguard locked.
     */
    private static boolean stoppedSavedAndLocked() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        return MainActivity.statsDbAdapter.getAllStats().getCount() == 1
                && shadowOf(lm).getLocationUpdateListeners().isEmpty()
                && ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void chargerLossCountsDownThenSavesStopsAndLocks() {
        MainActivity activity = startDriving(true);
        Host.setCharging(false);
        Host.run(2);
        assertTrue(dialog().isShowing());
        assertEquals("Charger disconnected", shadowOf(dialog()).getTitle().toString());
        // The test waits for the countdown's end result instead of running for a fixed time.
        Host.waitFor(ChargerTest::stoppedSavedAndLocked);
        assertFalse(dialog().isShowing());
        assertTrue(stoppedSavedAndLocked());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelKeepsRunningAndChargerBackClosesTheCountdown() {
        startDriving(true);
        Host.setCharging(false);
        Host.run(2);
        ((ProgressDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the cancel the app keeps running, and none of the stop effects may appear.
        Host.run(6);
        assertFalse(dialog().isShowing());
        assertFalse(stoppedSavedAndLocked());

        // Plugging in and unplugging again must show a new countdown, so one cancel does not turn
        // the charger check off for good.
        Host.setCharging(true);
        Host.run(2);
        Host.setCharging(false);
        Host.run(2);
        assertTrue(dialog().isShowing());
        // Power returning during the countdown closes it, and no trip is saved.
        Host.setCharging(true);
        Host.run(2);
        assertFalse(dialog().isShowing());
        assertEquals(0, MainActivity.statsDbAdapter.getAllStats().getCount());
    }

    @Test
    public void withoutChargerDetectorUnplugDoesNothing() {
        startDriving(false);
        Host.setCharging(false);
        Host.run(2);
        // This checks that no countdown appeared, not that no dialog of any kind is open.
        assertFalse(dialog() instanceof ProgressDialog);
    }

    @Test
    public void cancelTurnsTheLongIdleCountdownOff() {
        startDriving(false);
        // The fix and the clock jump lead to the long-downtime countdown whose title is asserted
        // next.
        Host.fix(1500, 0);
        Host.advance(36);
        Host.run(2);
        assertEquals("Very long downtime", shadowOf(dialog()).getTitle().toString());
        ((ProgressDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(2);
        assertFalse(dialog().isShowing());
        // Cancelling this countdown leaves the trip running.
        assertFalse(stoppedSavedAndLocked());
    }

    @Test
    public void longIdleCountsDownThenSavesAndStops() {
        startDriving(false);
        Host.fix(1500, 0);
        Host.advance(36);
        // With no cancel, the countdown runs out and ends in the same stop as the charger case.
        Host.run(30);
        Host.waitFor(ChargerTest::stoppedSavedAndLocked);
        assertFalse(dialog().isShowing());
        assertTrue(stoppedSavedAndLocked());
    }
}
