/*
 * Shows the saved refuel history in a list and the current refuel's date, amount and distance, and
 * records a new refuel from a dialog. Rows come from FuelStatsDbAdapter through a cursor into the
 * items list. That list is sorted, reversed, optionally trimmed to MainActivity.statslimit,
 * written out to fuelStats.sca and shown through FuelStatsArrayAdapter. The current refuel is kept
 * in the default SharedPreferences, with doubles stored as raw long bits, and a one-second timer
 * posts a Runnable to the UI thread to redraw it. When started with the boolean extra "finish",
 * the activity only reloads the rows, rewrites the file and closes.
 */
package com.lantevo.scasmartcarassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FuelStatsActivity extends ActionBarActivity {

    /**
     * Shared with MainActivity when it has one open; otherwise a new one is opened here on the
     * application context.
     */
    private FuelStatsDbAdapter fuelStatsDbAdapter;

    /**
     * Cursor behind items; updateListViewData requeries this same cursor, so getAllFuelStats must
     * have run before it.
     */
    private Cursor fuelStatsCursor;
    private LinearLayout ll;
    private FuelStatsArrayAdapter adp;
    /**
     * Rows in display order; FuelStatsArrayAdapter and onContextItemSelected both index into it,
     * so list positions match indices here.
     */
    private List<FuelStatsItem> items;
    private ListView lv;
    final Context context = this;
    private TextView tvActualFuelStat;
    private TextView tvActualFuelDate;
    private TextView tvActualFuelAmount;
    private TextView tvActualFuelDistance;
    private Button btNewFuel;

    private Timer updateTimer;
    private TimerTask updateTimerTask;
    /**
     * Created in onCreate on the UI thread, so runnables posted to it from the timer thread run
     * there and may touch views.
     */
    private Handler updateHandler;
    private Runnable updateRunnable;

    /**
     * Cleared when a row dated "TEST" is read; once only that marker row remains, this stops the
     * sample rows from being inserted again.
     */
    private boolean readSampleStats = true;

    protected void onCreate(Bundle savedInstanceState) {

        // Headless path: it reloads the rows, which rewrites fuelStats.sca, and then closes
        // without building any views.
        if (getIntent().getBooleanExtra("finish", false)) {
            fuelStatsDbAdapter = MainActivity.fuelStatsDbAdapter;
            if (fuelStatsDbAdapter == null) {
                fuelStatsDbAdapter = new FuelStatsDbAdapter(getApplicationContext());
                fuelStatsDbAdapter.open();
            }
            // Passing true skips setting an adapter, because lv is never looked up on this path.
            getAllFuelStats(true);
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuel_stats);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ll = (LinearLayout) findViewById(R.id.fuelStatsLayout);
        ll.setBackgroundColor(Data.mainBackgroundColor);
        lv = (ListView) findViewById(R.id.lvFuelStats);
        tvActualFuelStat = (TextView) findViewById(R.id.tvActualFuelStat);
        tvActualFuelDate = (TextView) findViewById(R.id.tvActualFuelDate);
        tvActualFuelAmount = (TextView) findViewById(R.id.tvActualFuelAmount);
        tvActualFuelDistance = (TextView) findViewById(R.id.tvActualFuelDistance);
        tvActualFuelStat.setTextColor(Data.textColor);
        tvActualFuelDate.setTextColor(Data.textColor);
        tvActualFuelAmount.setTextColor(Data.textColor);
        tvActualFuelDistance.setTextColor(Data.textColor);
        btNewFuel = (Button) findViewById(R.id.btNewFuel);
        btNewFuel.setBackgroundColor(Data.btUnclickedColor);
        btNewFuel.setTextColor(Data.textColor);

        btNewFuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View promptsView = layoutInflater.inflate(R.layout.prompt_new_fuel, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        context);

                alertDialogBuilder.setView(promptsView);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                final EditText etFuelCurrency = (EditText) promptsView.findViewById(R.id.etFuelCurrency);
                // The dialog fields start from the current refuel's stored values; the doubles are
                // kept as long bits, so 100.0 and 4.31 are the defaults when nothing is stored
                // yet.
                etFuelCurrency.setText(sp.getString("FuelCurrency", "PLN"));
                final EditText etFuelAmount = (EditText) promptsView.findViewById(R.id.etFuelAmount);
                etFuelAmount.setText(""+Double.longBitsToDouble(sp.getLong("FuelAmount", Double.doubleToLongBits(100.0))));
                final EditText etFuelPricePerLiter = (EditText) promptsView.findViewById(R.id.etFuelPrice);
                etFuelPricePerLiter.setText(""+Double.longBitsToDouble(sp.getLong("FuelPricePerLiter", Double.doubleToLongBits(4.31))));

                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // An empty or non-numeric field keeps the current refuel:
                                        // nothing is saved and no preference is written.
                                        double amount, pricePerLiter;
                                        try {
                                            amount = Double.parseDouble(etFuelAmount.getText().toString());
                                            pricePerLiter = Double.parseDouble(etFuelPricePerLiter.getText().toString());
                                        } catch (NumberFormatException e) {
                                            return;
                                        }

                                        //Calculate stats on old refuel
                                        MainActivity.fuelStats.saveToDatabase();

                                        String currency = etFuelCurrency.getText().toString();
                                        // Stored as text, e.g. "08-07-2016"; the timer Runnable
                                        // takes a non-empty FuelDate to mean that a refuel exists.
                                        String currentDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
                                        savePreferences("FuelDate", currentDate);
                                        savePreferences("FuelAmount", amount);
                                        // A new refuel starts at zero distance.
                                        savePreferences("FuelDistance", 0.0);
                                        savePreferences("FuelCurrency", currency);
                                        savePreferences("FuelPricePerLiter", pricePerLiter);

                                        //Update listview
                                        updateListViewData(false);

                                        //Reset FuelStats
                                        MainActivity.fuelStats = new FuelStats(context);

                                        Toast.makeText(context, getString(R.string.addedNewFuel), Toast.LENGTH_LONG).show();

                                    }
                                })
                        .setNegativeButton(R.string.cancel2,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });

        //Fill ListView with content
        fillListViewData(false);

        //Update current fuel statistics
        updateTimer = new Timer();
        // onResume runs after onCreate and replaces this timer with a new one, so only one timer
        // keeps running.
        updateTimerTask = new UpdateTimerTask();
        updateHandler = new Handler();
        updateRunnable = new Runnable() {

            @Override
            public void run() {
                // Reads the current refuel on every tick; e.g. a stored FuelDistance of 152.7 is
                // cut to 152 before unit conversion, and the converted value is cut to an int
                // again.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String date =sp.getString("FuelDate", "");
                String amount = ""+Double.longBitsToDouble(sp.getLong("FuelAmount", Double.doubleToLongBits(100.0)));
                String currency = sp.getString("FuelCurrency", "PLN");
                int distance = (int) Double.longBitsToDouble(sp.getLong("FuelDistance", Double.doubleToLongBits(0.0)));

                // An empty FuelDate means no refuel has been recorded yet, so placeholder text
                // replaces the three fields.
                if (!date.equals("")) {
                    tvActualFuelDate.setText(date);
                    tvActualFuelAmount.setText("("+amount+" "+currency+")");
                    tvActualFuelDistance.setText(getString(R.string.DistanceOnThisFuel) + (int) Data.getDistanceInRightUnit(distance) + " " + Data.DISTANCE_UNIT);
                } else {
                    tvActualFuelDate.setText(R.string.NoEntriesYet);
                    tvActualFuelAmount.setText("");
                    tvActualFuelDistance.setText("");
                }
            }
        };
        // The first run is immediate, then it repeats every 1000 ms on the timer's own thread.
        updateTimer.schedule(updateTimerTask, 0, 1000);
    }

    /**
     * Uses a new database adapter if MainActivity has none. When the database yields no rows and
     * no "TEST" marker was seen, it inserts the sample rows and loads again, so the list shows one
     * sample entry on first use.
     */
    private void fillListViewData(boolean finish) {
        //Create database or open it
        fuelStatsDbAdapter = MainActivity.fuelStatsDbAdapter;
        if(fuelStatsDbAdapter ==null){
            fuelStatsDbAdapter = new FuelStatsDbAdapter(getApplicationContext());
            fuelStatsDbAdapter.open();
        }

        getAllFuelStats(finish);

        if (items.size() == 0) {

            if (readSampleStats) {
                readSampleFuelStats();
                getAllFuelStats(finish);
            }
        }

        //Show adapter
        adp = new FuelStatsArrayAdapter(getApplicationContext(), R.layout.fuel_stats_view, items);
        lv.setAdapter(adp);

        // Long-pressing a row opens lv_radio_menu; the chosen item is handled in
        // onContextItemSelected.
        lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                   MenuInflater inflater = getMenuInflater();
                   inflater.inflate(R.menu.lv_radio_menu, menu);
               }
           });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Starts a fresh items list, so any adapter built on the old list must be replaced, which
     * updateFuelStatsList does when finish is false.
     */
    private void getAllFuelStats(boolean finish) {
        items = new ArrayList<FuelStatsItem>();
        fuelStatsCursor = getAllEntriesFromDb();
        updateFuelStatsList(finish);
    }

    private Cursor getAllEntriesFromDb() {
        fuelStatsCursor = fuelStatsDbAdapter.getAllFuelStats();
        if (fuelStatsCursor != null) {
            // Lets the activity deactivate and requery the cursor along with its own lifecycle.
            startManagingCursor(fuelStatsCursor);
            fuelStatsCursor.moveToFirst();
        }
        return fuelStatsCursor;
    }

    /**
     * Does nothing when the cursor is null or empty, and items stays as it was. Each row not dated
     * "TEST" becomes a FuelStatsItem. The list is then sorted by FuelStatsItem's natural order,
     * reversed, trimmed, saved to the file and, unless finish is set, shown.
     */
    private void updateFuelStatsList(boolean finish) {
        if ((fuelStatsCursor != null) && (fuelStatsCursor.moveToFirst())) {

            do {
                // The constructor takes currency before pricePerLiter.
                long id = fuelStatsCursor.getLong(FuelStatsDbAdapter.ID_COLUMN);
                String date = fuelStatsCursor.getString(FuelStatsDbAdapter.DATE_COLUMN);
                double amount = fuelStatsCursor.getDouble(FuelStatsDbAdapter.AMOUNT_COLUMN);
                double distance = fuelStatsCursor.getDouble(FuelStatsDbAdapter.DISTANCE_COLUMN);
                double consumption = fuelStatsCursor.getDouble(FuelStatsDbAdapter.CONSUMPTION_COLUMN);
                double pricePerKm = fuelStatsCursor.getDouble(FuelStatsDbAdapter.PRICEPERKM_COLUMN);
                double pricePerLiter = fuelStatsCursor.getDouble(FuelStatsDbAdapter.PRICEPERLITER_COLUMN);
                String currency = fuelStatsCursor.getString(FuelStatsDbAdapter.CURRENCY_COLUMN);
                // "TEST" is the marker row from readSampleFuelStats and is never shown.
                if(!date.equals("TEST")) {
                    items.add(new FuelStatsItem(id, date, amount, distance, consumption, pricePerKm, currency, pricePerLiter));
                } else{
                    readSampleStats  = false;
                }
            } while (fuelStatsCursor.moveToNext());

            // A sort failure is ignored, which leaves the rows in cursor order before they are
            // reversed.
            try {
                Collections.sort(items);
            } catch (Exception e) {

            }

            Collections.reverse(items);

            // Trims only items; the rows stay in the database, while the file written next holds
            // only the rows that were kept.
            if (MainActivity.deleteOldStats) {
                items = deleteOldStats();
            }

            //Update file
            updateFuelStatsOnSD();

            if (!finish) {
                //Populate the List
                adp = new FuelStatsArrayAdapter(getApplicationContext(), R.layout.fuel_stats_view, items);
                lv.setAdapter(adp);
            }
        }
    }

    /**
     * Keeps the first statslimit entries in their order; e.g. with 15 items and a limit of 10,
     * indices 0 to 9 are kept. A limit of zero or less yields an empty list.
     */
    private List<FuelStatsItem> deleteOldStats() {
        List<FuelStatsItem> result = new ArrayList<FuelStatsItem>();

        for (int i = 0; i < items.size(); i++) {
            if (i < MainActivity.statslimit) {
                result.add(items.get(i));
            }
        }
        return result;
    }

    /**
     * Inserts one sample refuel and the "TEST" marker; the marker stops the sample from being
     * inserted again after the user deletes it.
     */
    private void readSampleFuelStats() {
        fuelStatsDbAdapter.insertFuelStat("08-07-2016 (Sample)", 100, 300, 8.01, 0.33, "PLN",4.16);
        fuelStatsDbAdapter.insertFuelStat("TEST", 0, 0, 0, 0, "", 0);
    }

    /**
     * Parses each line as date=amount=distance=consumption=pricePerKm=currency=pricePerLiter, the
     * format updateFuelStatsOnSD writes. It then inserts all rows through
     * MainActivity.fuelStatsDbAdapter and calls removeDuplicates, returning true. Any failure,
     * such as a missing file, a line with fewer than seven parts or a bad number, is swallowed and
     * gives false.
     */
    static boolean readFuelStatsFromFile() {

        FileInputStream fis = null;
        try {

            ArrayList<FuelStatsItem> newItems = new ArrayList<FuelStatsItem>();

            //Load filename
            String filename = Data.DATA_PATH + "fuelStats.sca";

            //Read file
            fis = new FileInputStream(new File(filename));
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;
            while((line = bufferedReader.readLine()) != null){
                String[] parts = line.split("=");
                newItems.add(new FuelStatsItem(0, parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Double.parseDouble(parts[4]), parts[5], Double.parseDouble(parts[6])));
            }

            // Inserting starts only after the whole file has parsed, so a bad line leaves the
            // database unchanged.
            for (int i = 0; i < newItems.size(); i++) {
                FuelStatsItem item = newItems.get(i);
                MainActivity.fuelStatsDbAdapter.insertFuelStat(item.getDate(), item.getAmount(), item.getDistance(), item.getConsumption(), item.getPricePerKm(), item.getCurrency(), item.getPricePerLiter());
            }

            MainActivity.fuelStatsDbAdapter.removeDuplicates();

            return true;
        } catch (Exception e) {

        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
            }
        }

        return false;
    }

    /**
     * Rewrites fuelStats.sca from items on each call, one line per item in list order, and creates
     * missing parent folders first. FileWriter without the append flag truncates the old contents.
     * On an error the stack trace is printed and the method returns.
     */
    public void updateFuelStatsOnSD() {
        String sFileName = Data.DATA_PATH + "fuelStats.sca";

        try {
            File file = new File(sFileName);
            if (!(file.exists())) {
                try {
                    File parent = new File(file.getParent());
                    parent.mkdirs();

                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileWriter writer = new FileWriter(file);

            for (int i = 0; i < items.size(); i++) {
                FuelStatsItem current = items.get(i);
                String entry = current.getDate() + "=" + current.getAmount() + "=" + current.getDistance() + "=" + current.getConsumption() + "=" + current.getPricePerKm() + "=" + current.getCurrency() + "=" + current.getPricePerLiter() + "\n";
                writer.append(entry);
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second redraw while the activity is not in front.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels the timer from onCreate or from an earlier resume before making a new one, since
        // a cancelled Timer cannot be scheduled again.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        updateTimer = new Timer();
        updateTimerTask = new UpdateTimerTask();
        updateTimer.schedule(updateTimerTask, 0, 1000);
    }

    /**
     * Runs on the timer thread and only hands updateRunnable to updateHandler, so the view updates
     * happen on the UI thread.
     */
    private class UpdateTimerTask extends TimerTask {

        public void run() {
            updateHandler.post(updateRunnable);
        }
    }

    /*
     * Context menu stuff
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The list position equals the index in items, because the adapter was built from that
        // list.
        int ind = info.position;

        FuelStatsItem stat = items.get(ind);

        switch (item.getItemId()) {

            case R.id.deleteRadio:
                // Removes the entry from the list first, then deletes the row by its database id
                // and rebuilds the list from a requery.
                items.remove(ind);
                fuelStatsDbAdapter.deleteFuelStat(stat.getId());
                updateListViewData(false);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Requeries the existing cursor, refills the same items list and notifies adp. It needs
     * fillListViewData or getAllFuelStats to have set fuelStatsCursor and adp before it runs.
     */
    private void updateListViewData(boolean finish) {
        fuelStatsCursor.requery();
        items.clear();
        updateFuelStatsList(finish);
        adp.notifyDataSetChanged();
    }

    private void savePreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);

        editor.commit();
    }

    /**
     * Stores the raw long bits because SharedPreferences has no double type; readers decode them
     * with Double.longBitsToDouble, so a value such as 4.31 comes back exactly.
     */
    private void savePreferences(String key, double value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, Double.doubleToRawLongBits(value));

        editor.commit();
    }
}
