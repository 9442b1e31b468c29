/*
 * Loads every trip from StatsDbAdapter into StatsItems and orders them newest first. It can trim
 * them to MainActivity.statslimit, then writes the result to stats.sca through
 * MainActivity.generateNoteOnSD and shows it in the list. When started with the "finish" extra, it
 * only loads and writes the file and then closes, which the settings backup relies on.
 * readStatsFromFile goes the other way, parsing stats.sca back into database rows and then
 * removing duplicates. The items list backs both the adapter and the delete menu, so a row's
 * position indexes it.
 */
package com.lantevo.scasmartcarassistant;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the saved trips, newest first, and leads on to the fuel statistics. Every reload also
 * rewrites the list to stats.sca under Data.DATA_PATH.
 */
public class StatsActivity extends ActionBarActivity {

    /**
     * This borrows MainActivity's open adapter when there is one; otherwise it opens its own on
     * the application context.
     */
    private StatsDbAdapter statsDbAdapter;
    private List<StatsItem> items;
    /**
     * Stays null on the "finish" path, where no layout is set; updateListViewData checks for that
     * before binding.
     */
    private ListView lv;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statsDbAdapter = MainActivity.statsDbAdapter;
        // When MainActivity has not set its adapter, a private one is opened so the queries below
        // still work.
        if (statsDbAdapter == null) {
            statsDbAdapter = new StatsDbAdapter(getApplicationContext());
            statsDbAdapter.open();
        }

        // With the "finish" extra the activity only rewrites stats.sca, for the backup.
        if (getIntent().getBooleanExtra("finish", false)) {
            // No views exist on this path, so lv is still null and only stats.sca is written.
            updateListViewData();
            finish();
            return;
        }

        setContentView(R.layout.activity_stats);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.statsLayout).setBackgroundColor(Data.mainBackgroundColor);
        Button btFuelStats = (Button) findViewById(R.id.btFuelStats);
        btFuelStats.setBackgroundColor(Data.btUnclickedColor);
        btFuelStats.setTextColor(Data.textColor);
        btFuelStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StatsActivity.this, FuelStatsActivity.class));
            }
        });

        lv = (ListView) findViewById(R.id.lvStats);
        lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // The radio list's menu is reused here, and its deleteRadio item deletes a trip in
                // onContextItemSelected.
                getMenuInflater().inflate(R.menu.lv_radio_menu, menu);
            }
        });
        updateListViewData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Reads every trip, newest first (StatsItem's order reversed), keeps the first statslimit
     * when old stats are to be deleted, rewrites the file and shows the list.
     */
    private void updateListViewData() {
        items = new ArrayList<StatsItem>();
        Cursor cursor = statsDbAdapter.getAllStats();
        if (cursor.moveToFirst()) {
            do {
                // The row id is kept so a trip can later be deleted by id.
                items.add(new StatsItem(cursor.getLong(StatsDbAdapter.ID_COLUMN),
                        cursor.getString(StatsDbAdapter.DATE_COLUMN),
                        cursor.getDouble(StatsDbAdapter.DISTANCE_COLUMN),
                        cursor.getInt(StatsDbAdapter.MAXSPEED_COLUMN),
                        cursor.getInt(StatsDbAdapter.AVGSPEED_COLUMN),
                        cursor.getString(StatsDbAdapter.TIME_COLUMN),
                        cursor.getString(StatsDbAdapter.DRIVINGTIME_COLUMN),
                        cursor.getString(StatsDbAdapter.IDLETIME_COLUMN),
                        cursor.getString(StatsDbAdapter.STARTTIME_COLUMN),
                        cursor.getString(StatsDbAdapter.ENDTIME_COLUMN)));
            } while (cursor.moveToNext());
        }
        // The cursor is closed once every row has been copied into items.
        cursor.close();

        // If the sort throws, the items stay in cursor order before being reversed.
        try {
            // The sort uses StatsItem's own ordering, and any exception it throws is ignored.
            Collections.sort(items);
        } catch (Exception e) {
        }
        // Reversing StatsItem's order puts the newest trip first, so the first statslimit items
        // kept below are the most recent.
        Collections.reverse(items);

        // Example: with statslimit 50 and 60 trips, items 0 to 49 are kept. Math.max turns a
        // negative limit into an empty list instead of an exception. The trimmed trips leave the
        // list and the file but remain in the database.
        if (MainActivity.deleteOldStats && items.size() > MainActivity.statslimit) {
            items = new ArrayList<StatsItem>(items.subList(0, Math.max(0, MainActivity.statslimit)));
        }

        // The file is rewritten on every reload, including after a delete, so it always matches
        // the list shown.
        updateStatsOnSD();

        if (lv != null) {
            lv.setAdapter(new StatsArrayAdapter(this, R.layout.stats_view, items));
        }
    }

    /**
     * One trip a line, the table's columns after the id joined by "=":
     * date=distance=maxspeed=avgspeed=time=drivingtime=idletime=starttime=endtime
     */
    private void updateStatsOnSD() {
        StringBuilder body = new StringBuilder();
        for (StatsItem item : items) {
            body.append(item.getDate()).append('=').append(item.getDistance()).append('=')
                    .append(item.getMaxSpeed()).append('=').append(item.getAvgSpeed()).append('=')
                    .append(item.getWholeTimeOfDriving()).append('=').append(item.getDrivingTime())
                    .append('=').append(item.getIdleTime()).append('=').append(item.getStartTime())
                    .append('=').append(item.getEndTime()).append('\n');
        }
        MainActivity.generateNoteOnSD("stats.sca", body.toString());
    }

    /**
     * Reads stats.sca back into the database. All lines are parsed before anything is inserted, so
     * a malformed line inserts nothing and returns false, as does a missing file.
     */
    static boolean readStatsFromFile() {
        // try-with-resources closes the reader on every path, including when parsing fails partway
        // through.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File(Data.DATA_PATH + "stats.sca")), "UTF-8"))) {
            ArrayList<StatsItem> newItems = new ArrayList<StatsItem>();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Fields are split on '='. A line with fewer than nine parts, or with a
                // non-numeric distance or speed, throws and ends the whole read with false. The id
                // is 0 because insertStat takes no id.
                String[] parts = line.split("=");
                newItems.add(new StatsItem(0, parts[0], Double.parseDouble(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), parts[4], parts[5],
                        parts[6], parts[7], parts[8]));
            }

            // Rows are inserted only after every line has parsed, so a bad file adds none of its
            // rows.
            for (StatsItem item : newItems) {
                MainActivity.statsDbAdapter.insertStat(item.getDate(), item.getDistance(),
                        item.getMaxSpeed(), item.getAvgSpeed(), item.getWholeTimeOfDriving(),
                        item.getDrivingTime(), item.getIdleTime(), item.getStartTime(),
                        item.getEndTime());
            }
            // Reading the same file again inserts every row again, so duplicates are removed.
            MainActivity.statsDbAdapter.removeDuplicates();
            return true;
        } catch (Exception e) {
        }
        // Reached on any exception, such as a missing file or a malformed number.
        return false;
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case R.id.deleteRadio:
                // info.position indexes items, the same list the adapter shows, so the trip's real
                // database id is deleted. The list and the file are then rebuilt.
                statsDbAdapter.deleteStat(items.get(info.position).getId());
                updateListViewData();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
