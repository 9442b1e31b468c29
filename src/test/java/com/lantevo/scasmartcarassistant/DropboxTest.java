/*
 * Exercises the Dropbox features from the settings screen. It covers logging in through the auth
 * activity and backing up stats, fuel stats and the playlist. It then restores them with a merged
 * playlist, uploads a GPS fix when remote tracking is on, and checks that backup or restore is
 * refused when logged out or when a remote file is missing. Each test gives the Dropbox client a
 * fresh temporary folder and checks files in its SmartCarAssistant subfolder. Backup and restore
 * finish asynchronously, so the tests poll with Host.waitFor until the expected toast or file
 * appears.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DropboxTest extends AppTest {
    private File cloud;

    @Before
    public void emptyCloud() throws Exception {
        // Each test gets a new empty folder, passed through the dropbox.stub.dir system property,
        // so no remote file carries over from another test.
        cloud = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("dropbox.stub.dir", cloud.getPath());
    }

    private static void click(SettingsActivity settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        // Runs whatever the preference click posted to the main looper before the caller checks
        // the results.
        Host.idle();
    }

    private static ActivityController<SettingsActivity> logIn(MainActivity activity) {
        Host.tap(activity, R.id.btSetting);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        click(settings.get(), "prefDropboxLogIn");
        // The log-in click starts the Dropbox auth activity, and setting that activity up
        // completes the log-in.
        Robolectric.buildActivity(com.dropbox.client2.android.AuthActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // Pausing and resuming settings acts like returning from the auth screen, so settings
        // shows the completed log-in.
        settings.pause().resume();
        return settings;
    }

    /**
     * Collects live threads whose names start with "Timer-", the name java.util.Timer gives its
     * thread. Comparing two snapshots shows whether a step started a timer.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && thread.isAlive())
                timers.add(thread);
        return timers;
    }

    private File remote(String name) {
        return new File(cloud, "SmartCarAssistant/" + name);
    }

    @Test
    public void backupThenRestoreBringsTripsRefuelsAndMergedPlaylistBack() throws Exception {
        MainActivity activity = Host.start().get();
        SettingsActivity settings = logIn(activity).get();
        assertTrue(MainActivity.mLoggedInDropbox);
        assertEquals("Logged in", settings.findPreference("prefDropboxLogIn").getSummary().toString());

        MainActivity.statsDbAdapter.insertStat("05-03-2017", 20.0, 90, 60, "0:30:00", "0:20:00", "0:10:00", "08:00", "08:30");
        MainActivity.fuelStatsDbAdapter.insertFuelStat("01-03-2017", 200, 625, 8, 0.32, "EUR", 5);
        Host.write("playlist.txt", "A=http://remote/a\nC=http://remote/c\n");
        click(settings, "prefBackup");
        // The backup click opens the stats and fuel stats screens. Creating the fuel stats screen
        // must not start a timer thread, so the snapshots taken before and after it must be equal.
        Robolectric.buildActivity(StatsActivity.class, shadowOf(settings).getNextStartedActivity()).create();
        Set<Thread> timers = timerThreads();
        Robolectric.buildActivity(FuelStatsActivity.class, shadowOf(settings).getNextStartedActivity()).create();
        assertEquals(timers, timerThreads());
        Host.waitFor(() -> "Backup completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Backup completed", ShadowToast.getTextOfLatestToast());
        assertTrue(remote("stats.sca").isFile());
        assertTrue(remote("fuelStats.sca").isFile());

        MainActivity.statsDbAdapter.deleteAllStats();
        MainActivity.fuelStatsDbAdapter.deleteAllStats();
        // This local playlist differs from the backed-up one. After the restore, A keeps its local
        // URL, B stays, and C is added from the backup at the end, making three entries.
        Host.write("playlist.txt", "A=http://local/a\nB=http://local/b\n");
        click(settings, "prefRestoreStats");
        click(settings, "prefRestoreFuelStats");
        click(settings, "prefRestorePlaylist");
        Host.waitFor(() -> "Restoring completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Restoring completed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.statsDbAdapter.getAllStats().getCount());
        assertTrue(MainActivity.fuelStatsDbAdapter.getAllFuelStats().getCount() >= 1);
        ArrayList<RadioEntry> radios = Data.read_radio_playlist();
        assertEquals(3, radios.size());
        assertEquals("http://local/a", radios.get(0).getUrl());
        assertEquals("C", radios.get(2).getName());

        click(settings, "prefDropboxLogOut");
        assertFalse(MainActivity.mLoggedInDropbox);
        assertEquals("Logged out", settings.findPreference("prefDropboxLogIn").getSummary().toString());
        // Once logged out, a backup must not upload, so the deleted remote file is still missing
        // after two seconds of running.
        remote("stats.sca").delete();
        click(settings, "prefBackup");
        Host.run(2);
        assertFalse(remote("stats.sca").exists());
        // backupDataToDropbox is static and outlives the activity, so the test clears it.
        MainActivity.backupDataToDropbox = false;
    }

    @Test
    public void routeFixWithRemoteTrackingUploadsTheLocation() throws Exception {
        ActivityController<MainActivity> main = Host.start();
        ActivityController<SettingsActivity> settings = logIn(main.get());
        ((CheckBoxPreference) settings.get().findPreference("prefRemoteTracking")).setChecked(true);
        // Saving settings and then pausing and resuming the main screen lets the checked remote
        // tracking preference take effect before the fix arrives.
        settings.pause();
        main.pause().resume();
        Host.fix(0, 5);
        Host.waitFor(() -> remote("location.sca").length() > 0);
        // The fix at 0 metres north is latitude 52.0 and longitude 21.0, uploaded as two lines.
        assertEquals("52.0\n21.0", new String(Files.readAllBytes(remote("location.sca").toPath())));
    }

    @Test
    public void backupAndRestoreFailWhileLoggedOutOrWhenTheFileIsMissing() throws Exception {
        MainActivity activity = Host.start().get();
        Host.write("stats.sca", "");
        // While logged out, both calls return false and nothing reaches the remote folder, even
        // though a local stats.sca exists.
        assertFalse(MainActivity.sendBackupToDropbox());
        assertFalse(remote("stats.sca").exists());
        assertFalse(MainActivity.getFileFromDropbox("stats.sca"));

        SettingsActivity settings = logIn(activity).get();
        // No fuelStats.sca was ever uploaded, so the restore fails and its flag ends up false.
        click(settings, "prefRestoreFuelStats");
        Host.waitFor(() -> "Restoring failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Restoring failed", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.restoreFuelStatsFromDropbox);

        Host.write("playlist.txt", "A=http://local/a\n");
        // Clears the earlier "Restoring failed" toast so the wait below only ends on the playlist
        // restore's own result.
        ShadowToast.reset();
        click(settings, "prefRestorePlaylist");
        Host.waitFor(() -> "Restoring failed".equals(ShadowToast.getTextOfLatestToast()));
        // A failed playlist restore leaves the single local entry as it was.
        assertEquals(1, Data.read_radio_playlist().size());
    }
}
