/*
 * Tests the trip list (StatsActivity) and the fuel list (FuelStatsActivity) that opens from it.
 * Rows are inserted through MainActivity's static database adapters, and the lists are read by
 * asking their adapters for fresh row views. The stats.sca and fuelStats.sca files under
 * Data.DATA_PATH are read to check that each change is also written there, one '='-joined line per
 * entry.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StatsListTest extends AppTest {

    private static StatsActivity openTripList(MainActivity activity) {
        Host.tap(activity, R.id.btStats);
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(StatsActivity.class, started).setup().get();
    }

    /**
     * Builds a new row view with no view to reuse, so it reflects Data's current units and date
     * format on each call.
     */
    private static String row(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    private static List<String> statsFile() throws Exception {
        return Files.readAllLines(new File(Data.DATA_PATH + "stats.sca").toPath());
    }

    @Test
    public void tripListShowsNewestFirstInChosenUnitsDeletesAndWritesStatsFile() throws Exception {
        MainActivity activity = Host.start().get();
        // The 2017 trip is inserted last, and it is expected first both in the list and in the
        // file.
        MainActivity.statsDbAdapter.insertStat("01-02-2016", 10.0, 100, 50, "1:00:00", "0:12:00", "0:48:00", "10:00", "11:00");
        MainActivity.statsDbAdapter.insertStat("05-03-2017", 20.0, 90, 60, "0:30:00", "0:20:00", "0:10:00", "08:00", "08:30");
        StatsActivity trips = openTripList(activity);
        ListView list = (ListView) trips.findViewById(R.id.lvStats);

        assertEquals(2, list.getCount());
        assertEquals("05-03-2017:", row(list, 0, R.id.tvStatsDate));
        assertEquals("Distance: 20.0 km", row(list, 0, R.id.tvStatsDistance));
        assertEquals("Max speed: 90 km/h, average: 60 km/h", row(list, 0, R.id.tvStatsSpeed));
        assertEquals("Time: 0:30:00, Driving: 0:20:00, idle: 0:10:00", row(list, 0, R.id.tvStatsTime));
        assertEquals("08:00 - 08:30", row(list, 0, R.id.tvStatsStartEnd));
        // The file line joins the insertStat arguments with '=' in the same order.
        assertEquals("05-03-2017=20.0=90=60=0:30:00=0:20:00=0:10:00=08:00=08:30", statsFile().get(0));

        // Data's settings are changed directly and the same row is read again. 20 km × 0.6214
        // gives 12.4 mi, and 90 and 60 km/h give 55.9 and 37.3 mph, shown as 55 and 37. Day 05,
        // month 03 becomes 2017-03-05.
        Data.DISTANCE_UNIT = "mi";
        Data.SPEED_UNIT = "mph";
        Data.DATE_FORMAT = "yyyy-MM-dd";
        assertEquals("Distance: 12.4 mi", row(list, 0, R.id.tvStatsDistance));
        assertEquals("Max speed: 55 mph, average: 37 mph", row(list, 0, R.id.tvStatsSpeed));
        assertEquals("2017-03-05:", row(list, 0, R.id.tvStatsDate));

        // Deleting the first row removes the 2017 trip from the list, the database and the file,
        // leaving only the 2016 line.
        trips.onContextItemSelected(Host.deleteItem(0));
        assertEquals(1, list.getCount());
        assertEquals(1, MainActivity.statsDbAdapter.getAllStats().getCount());
        assertEquals(1, statsFile().size());
        assertTrue(statsFile().get(0).startsWith("01-02-2016="));
    }

    @Test
    public void deleteOldStatsKeepsOnlyTheNewestAndFinishExtraOnlyRewritesTheFile() throws Exception {
        MainActivity activity = Host.start().get();
        // Three trips dated 1 to 3 January 2018, with distances 1, 2 and 3.
        for (int day = 1; day <= 3; day++)
            MainActivity.statsDbAdapter.insertStat("0" + day + "-01-2018", day, 50, 40, "1:00:00", "1:00:00", "0:00:00", "10:00", "11:00");
        // Both are statics on MainActivity, and deleteOldStats is set back at the end so later
        // tests see it off.
        MainActivity.deleteOldStats = true;
        MainActivity.statslimit = 2;
        // With the finish extra, create alone is enough. The screen finishes itself after writing
        // only the two newest trips to the file, while all three stay in the database.
        StatsActivity finishing = Robolectric.buildActivity(StatsActivity.class,
                new Intent(activity, StatsActivity.class).putExtra("finish", true)).create().get();
        assertTrue(finishing.isFinishing());
        assertEquals(2, statsFile().size());
        assertTrue(statsFile().get(0).startsWith("03-01-2018="));
        assertEquals(3, MainActivity.statsDbAdapter.getAllStats().getCount());
        MainActivity.deleteOldStats = false;
    }

    @Test
    public void statsFileIsReadBackWithoutDuplicatesAndMalformedFileInsertsNothing() throws Exception {
        Host.start();
        Host.write("stats.sca", "05-03-2017=20.0=90=60=0:30:00=0:20:00=0:10:00=08:00=08:30\n"
                + "05-03-2017=20.0=90=60=0:30:00=0:20:00=0:10:00=08:00=08:30\n");
        // Two identical lines add one row, and the call returns true.
        assertTrue(StatsActivity.readStatsFromFile());
        assertEquals(1, MainActivity.statsDbAdapter.getAllStats().getCount());

        // The second line has only three fields, so the call returns false and the valid first
        // line is not inserted either. A missing file also returns false, and the row count stays
        // at 1.
        Host.write("stats.sca", "06-03-2017=5.0=90=60=0:30:00=0:20:00=0:10:00=09:00=09:30\n06-03-2017=5.0=90\n");
        assertFalse(StatsActivity.readStatsFromFile());
        new File(Data.DATA_PATH + "stats.sca").delete();
        assertFalse(StatsActivity.readStatsFromFile());
        assertEquals(1, MainActivity.statsDbAdapter.getAllStats().getCount());
    }

    @Test
    public void fuelListOpensFromTripListWithSampleAndTakesNewRefuel() throws Exception {
        MainActivity activity = Host.start().get();
        StatsActivity trips = openTripList(activity);
        trips.findViewById(R.id.btFuelStats).performClick();
        FuelStatsActivity fuel = Robolectric.buildActivity(FuelStatsActivity.class,
                shadowOf(trips).getNextStartedActivity()).setup().get();
        Host.run(1);
        ListView list = (ListView) fuel.findViewById(R.id.lvFuelStats);
        // A fresh start shows a single sample entry and no current refuel.
        assertEquals(1, list.getCount());
        assertEquals("08-07-2016 (Sample):", row(list, 0, R.id.tvFuelStatsDate));
        assertEquals("No entries yet", Host.text(fuel, R.id.tvActualFuelDate));

        // Fixes from 0 to 2000 m come before the refuel. The 0 km shown right after the refuel
        // shows that this distance is not counted.
        for (int i = 0; i <= 4; i++)
            Host.fix(i * 500, 10);
        fuel.findViewById(R.id.btNewFuel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        int saved = MainActivity.fuelStatsDbAdapter.getAllFuelStats().getCount();
        ((EditText) dialog.findViewById(R.id.etFuelAmount)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(saved, MainActivity.fuelStatsDbAdapter.getAllFuelStats().getCount());

        fuel.findViewById(R.id.btNewFuel).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etFuelAmount)).setText("200");
        ((EditText) dialog.findViewById(R.id.etFuelPrice)).setText("5");
        ((EditText) dialog.findViewById(R.id.etFuelCurrency)).setText("EUR");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(2);
        assertEquals("(200.0 EUR)", Host.text(fuel, R.id.tvActualFuelAmount));
        assertEquals("Distance on this fuel: 0 km", Host.text(fuel, R.id.tvActualFuelDistance));
        // Fixes from 2500 to 4500 m add 2.5 km after the refuel, shown as 2 km. The sample's line
        // is expected to stay in fuelStats.sca.
        for (int i = 5; i <= 9; i++)
            Host.fix(i * 500, 10);
        Host.run(2);
        assertEquals("Distance on this fuel: 2 km", Host.text(fuel, R.id.tvActualFuelDistance));
        assertTrue(Files.readAllLines(new File(Data.DATA_PATH + "fuelStats.sca").toPath())
                .contains("08-07-2016 (Sample)=100.0=300.0=8.01=0.33=PLN=4.16"));

        assertEquals(2, list.getCount());
        // The new entry, dated today in day-month-year, comes first. Deleting it leaves one row
        // and one line in the file.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ":", row(list, 0, R.id.tvFuelStatsDate));
        fuel.onContextItemSelected(Host.deleteItem(0));
        assertEquals(1, list.getCount());
        assertEquals(1, Files.readAllLines(new File(Data.DATA_PATH + "fuelStats.sca").toPath()).size());
    }
}
