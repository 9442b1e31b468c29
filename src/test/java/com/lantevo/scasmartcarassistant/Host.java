package com.lantevo.scasmartcarassistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Sets the host up as a user's phone is (permissions granted, GPS on, a charger plugged in, media
 * the player can open), then starts the app from its launcher activity. Shared by the tests and
 * the launcher.
 */
class Host {
    static final int SONG_MS = 180000;

    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    static ActivityController<MainActivity> start() {
        grantPermissions();
        return launch();
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the app from its launcher activity, as the user does. */
    static ActivityController<MainActivity> launch() {
        setCharging(true);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        new File(Data.DATA_PATH).mkdirs();
        // The app keeps its state in static fields; a new start begins without the last one's.
        Data.mp = null;
        MainActivity.fuelStats = null;
        MainActivity.mLoggedInDropbox = false;
        MainActivity.backupDataToDropbox = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller;
    }

    /** Ends the apps this test started, so that their ticks don't reach the next test. */
    static void stopAll() {
        for (ActivityController<MainActivity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
            }
        }
        started.clear();
    }

    static void setCharging(boolean charging) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
                        charging ? BatteryManager.BATTERY_STATUS_CHARGING
                                : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Lets the app's one-second ticks and background tasks run for that many seconds. */
    static void run(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            idle();
            sleep(100);
        }
        idle();
    }

    /** Lets the app run until done, ten seconds at most. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            sleep(100);
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Passes time on the phone's clock without waiting for it. */
    static void advance(long minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(minutes, TimeUnit.MINUTES);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A GPS fix, some metres north of the start, moving at that speed, two seconds after the last. */
    static void fix(double metresNorth, float speedMs) {
        Location location = at(metresNorth, speedMs);
        location.setTime(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    /** Runs a tap that ends the app with System.exit, catching the exit. */
    @SuppressWarnings("removal")
    static void tapExit(View button) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            button.performClick();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exited) {
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Taps a view and lets what it posts run. */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The long-press menu's delete item, chosen on a list's row. */
    static MenuItem deleteItem(final int position) {
        return new RoboMenuItem(R.id.deleteRadio) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** A GPS location some metres north of the start, moving at that speed. */
    static Location at(double metresNorth, float speedMs) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.0 + metresNorth / 111195.0);
        location.setLongitude(21.0);
        location.setSpeed(speedMs);
        return location;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void write(String name, String body) throws IOException {
        new File(Data.DATA_PATH).mkdirs();
        try (FileWriter writer = new FileWriter(Data.DATA_PATH + name)) {
            writer.write(body);
        }
    }

    /** Every shown text of the screen, one a line. */
    static String screenTexts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(screenTexts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
