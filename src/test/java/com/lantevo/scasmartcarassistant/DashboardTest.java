/*
 * Drives the main screen's buttons through Robolectric and checks what they do. The navigation
 * button either shows a toast or launches the Maps package. Back and pause post notifications.
 * Exit saves the playback position and fuel distance to the default shared preferences. The volume
 * controls save a volume and step the music stream. Each test starts through Host.start, which
 * grants permissions and clears the static state left by an earlier start.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DashboardTest extends AppTest {

    /**
     * Returns the context's notification service; its shadow lists what the app has posted.
     */
    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void navigationOpensMapsOrSaysItIsMissing() {
        MainActivity activity = Host.start().get();
        // Takes the intent the app started for a result during start-up off the queue, so the
        // intent read after the second tap is the Maps launch.
        shadowOf(activity).getNextStartedActivityForResult();
        Host.tap(activity, R.id.btNavi);
        assertEquals("Maps app not found", ShadowToast.getTextOfLatestToast());

        // This is the launcher intent for the Maps package. Once a ResolveInfo is registered for
        // it, the package manager finds the app, and the second tap launches it instead of showing
        // a toast.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, maps);
        Host.tap(activity, R.id.btNavi);
        assertEquals("com.google.android.apps.maps",
                shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void backLeavesReminderAndLeavingWhileMusicPlaysShowsTheSong() throws Exception {
        // An empty mp3 in external storage gives the player one song. The pause notification shows
        // its name without the extension, "Road song".
        new File(Environment.getExternalStorageDirectory(), "Road song.mp3").createNewFile();
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals("The app is still running. Remember to exit it.", shadowOf(
                notifications(activity).getActiveNotifications()[0].getNotification()).getContentText());

        Host.tap(activity, R.id.btMP3);
        controller.pause();
        assertEquals("Road song", shadowOf(shadowOf(notifications(activity)).getNotification(1))
                .getContentText());
    }

    @Test
    public void exitSavesSongPositionAndFuelDistance() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "song.mp3").createNewFile();
        MainActivity activity = Host.start().get();
        Host.tap(activity, R.id.btMP3);
        // Three fixes at 0, 600 and 1200 metres north, two seconds apart at 10 m/s, make a 1200 m
        // trip, which is read back as 1.2 below.
        for (int i = 0; i <= 2; i++)
            Host.fix(i * 600, 10);
        Data.mp.seekTo(42000);
        Host.idle();
        Host.tapExit(activity.findViewById(R.id.btExit));
        assertEquals(42000, PreferenceManager.getDefaultSharedPreferences(activity).getInt("currentPos", 0));
        // FuelDistance is kept as the raw long bits of a double, so it is read with getLong and
        // converted back.
        assertEquals(1.2, Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(activity)
                .getLong("FuelDistance", 0)), 0.01);
    }

    @Test
    public void volumeSliderSetsSavedVolumeAndButtonsChangeTheMusicStream() {
        MainActivity activity = Host.start().get();
        VerticalSeekBar slider = (VerticalSeekBar) activity.findViewById(R.id.sbVolumeControl);
        slider.layout(0, 0, 40, 200);
        long now = SystemClock.uptimeMillis();
        // On the 200 px tall bar, a touch 50 px from the top is 150 px above the bottom: 150 / 200
        // = 75 percent, the volume that gets saved.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 50, 0));
        assertEquals(75, PreferenceManager.getDefaultSharedPreferences(activity).getInt("volume", -1));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        Host.tap(activity, R.id.btVolDown);
        assertEquals(before - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View up = activity.findViewById(R.id.btVolUp);
        // Holding the up button for 400 ms may raise the volume more than once, so the test only
        // asserts a rise of at least one step.
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Host.sleep(400);
        Host.idle();
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= before + 1);
    }
}
