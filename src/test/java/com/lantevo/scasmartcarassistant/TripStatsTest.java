/*
 * Runs a drive through the dashboard and checks the shown distance and speed. It then checks that
 * the exit button saves one trip and finishes the activity.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

public class TripStatsTest extends AppTest {

    @Test
    public void fixesCountOnTheDashboardAndExitSavesTheTrip() {
        MainActivity activity = Host.start().get();
        // Six fixes 500 m apart at 15 m/s make 2.5 km, shown as 2 km and saved as 2.5, and 15 ×
        // 3.6 gives 54 km/h.
        for (int i = 0; i <= 5; i++)
            Host.fix(i * 500, 15);
        Host.run(2);

        assertEquals("Distance: 2 km", Host.text(activity, R.id.tvActualDistance));
        assertEquals("54", Host.text(activity, R.id.tvSpeed));
        assertTrue(Host.text(activity, R.id.tvActualDrivingTime).startsWith("Driving: 0:00:1"));

        Host.tapExit(activity.findViewById(R.id.btExit));
        Cursor trips = MainActivity.statsDbAdapter.getAllStats();
        assertEquals(1, trips.getCount());
        trips.moveToFirst();
        assertEquals(2.5, trips.getDouble(StatsDbAdapter.DISTANCE_COLUMN), 0.01);
        assertEquals(54, trips.getInt(StatsDbAdapter.MAXSPEED_COLUMN));
        assertTrue(activity.isFinishing());
    }
}
