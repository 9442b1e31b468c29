/*
 * Exercises Stats directly, with a fresh instance and database adapter for each test. Each drive
 * step moves Robolectric's clock and then feeds one fix to the three update methods, so the time
 * between fixes comes from the advanced clock.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class StatsRulesTest extends AppTest {
    private Stats stats;

    @Before
    public void newTrip() {
        MainActivity.statsDbAdapter = new StatsDbAdapter(RuntimeEnvironment.getApplication()).open();
        stats = new Stats();
    }

    private void drive(double metresNorth, float speed, int afterSeconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(afterSeconds));
        Location location = Host.at(metresNorth, speed);
        stats.update(location);
        stats.updateMaxSpeed(location);
        stats.updateDrivingIdleTimes(location);
    }

    @Test
    public void distanceSumsTheStepsBetweenFixesFromTheFirst() {
        // The first fix only sets the start. The steps of 600, 600 and 1000 m sum to 2200 m, read
        // back as 2 km, so moving back also counts.
        drive(5000, 10, 1);
        assertEquals(0, stats.getActualDistance());
        drive(5600, 10, 60);
        drive(6200, 10, 60);
        drive(5200, 10, 60);
        assertEquals(2, stats.getActualDistance());
    }

    @Test
    public void timeCountsAsDrivingWhenMovingElseAsIdleAndTheStopLastsUntilMoving() {
        // The expected values show each gap counted by the fix that ends it: the first 60 s end
        // moving and give 1 min of driving, while the 120 s end stopped. Idle minutes run from the
        // stop fix, and the whole time runs from the trip start (1 + 2 + 36 = 39). The 37-minute
        // gap that ends moving brings driving to 38.
        drive(0, 10, 60);
        drive(100, 0, 120);
        assertEquals("0:01:00", stats.getActualDrivingTime());
        assertEquals(0, stats.getActualIdleTimeInMinutes());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(36));
        assertEquals(36, stats.getActualIdleTimeInMinutes());
        assertEquals("0:39:00", stats.getActualWholeTime());
        drive(200, 5, 60);
        assertEquals(0, stats.getActualIdleTimeInMinutes());
        assertEquals("0:38:00", stats.getActualDrivingTime());
    }

    @Test
    public void tripUnderOneKmIsNotSavedAndLongerOneIsWithItsAverageSpeed() {
        // 900 m is under 1 km, so nothing is saved. At 1200 m over 120 s of driving the average is
        // 10 m/s, which is 36 km/h. The top speed of 20 m/s is 72 km/h, and the 600 s at rest is
        // idle.
        drive(0, 20, 0);
        drive(900, 20, 60);
        stats.saveToDatabase();
        assertEquals(0, MainActivity.statsDbAdapter.getAllStats().getCount());
        drive(1200, 20, 60);
        drive(1200, 0, 600);
        stats.saveToDatabase();
        Cursor trips = MainActivity.statsDbAdapter.getAllStats();
        assertEquals(1, trips.getCount());
        trips.moveToFirst();
        assertEquals(36, trips.getInt(StatsDbAdapter.AVGSPEED_COLUMN));
        assertEquals(72, trips.getInt(StatsDbAdapter.MAXSPEED_COLUMN));
        assertEquals("0:10:00", trips.getString(StatsDbAdapter.IDLETIME_COLUMN));
    }
}
