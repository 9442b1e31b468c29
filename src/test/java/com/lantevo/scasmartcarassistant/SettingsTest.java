/*
 * Drives the settings screens through Robolectric and checks what they change on the dashboard and
 * in Data's static converters. Each test starts the dashboard with Host and opens the next screen
 * from the intent the previous screen recorded. It then sets values as a user would and reads the
 * views, Data or the shared preferences.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import server.WeatherService;

public class SettingsTest extends AppTest {

    /**
     * Robolectric only records the intent that was started for a result, so the settings screen is
     * built from that intent and taken through setup here.
     */
    static SettingsActivity openSettings(MainActivity activity) {
        Host.tap(activity, R.id.btSetting);
        return Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Acts like a user pick: the change listener is asked first, and the value is stored only when
     * there is no listener or the listener returns true.
     */
    private static void choose(SettingsActivity settings, String key, String value) {
        ListPreference preference = (ListPreference) settings.findPreference(key);
        if (preference.getOnPreferenceChangeListener() == null
                || preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value))
            preference.setValue(value);
    }

    /**
     * The weather text arrives after a request to WeatherService. If the wait returns without a
     * match, the assertion reports what is shown.
     */
    private static void waitForWeather(MainActivity activity, String temperature) {
        Host.waitFor(() -> Host.text(activity, R.id.tvWeatherTemp).equals(temperature));
        assertEquals(temperature, Host.text(activity, R.id.tvWeatherTemp));
    }

    @Test
    public void unitsAndColourChosenInSettingsShowOnTheDashboardWithTheWeather() throws Exception {
        // 294.15 K is 21 °C. The finally block frees the port even when an assertion fails.
        WeatherService weather = new WeatherService(80, 294.15, "01d");
        try {
            ActivityController<MainActivity> controller = Host.start();
            MainActivity activity = controller.get();
            // The second argument acts as metres per second: 10 × 3.6 gives the 36 km/h checked
            // next.
            Host.fix(0, 10);
            assertEquals("36", Host.text(activity, R.id.tvSpeed));
            assertEquals("km/h", Host.text(activity, R.id.kmh));
            waitForWeather(activity, "21");
            assertEquals("°C", Host.text(activity, R.id.tvWeatherTempCelcius));

            SettingsActivity settings = openSettings(activity);
            choose(settings, "prefSpeedUnit", "1");
            choose(settings, "prefDistanceUnit", "1");
            choose(settings, "prefTempUnit", "1");
            choose(settings, "textColor", "#FFFFFF00");
            settings.finish();
            // Pausing and resuming the dashboard plays the return from settings, after which the
            // new choices are expected to show.
            controller.pause().resume();
            Host.fix(100, 10);
            Host.run(2);
            // The same 10 m/s is 36 km/h ÷ 1.609 = 22.4 mph, shown as 22.
            assertEquals("22", Host.text(activity, R.id.tvSpeed));
            assertEquals("mph", Host.text(activity, R.id.kmh));
            assertEquals("Distance: 0 mi", Host.text(activity, R.id.tvActualDistance));
            assertEquals(0xFFFFFF00, ((TextView) activity.findViewById(R.id.tvTitle)).getCurrentTextColor());
            // 21 °C is 69.8 °F, expected on the dashboard as 69.
            waitForWeather(activity, "69");
            assertEquals("°F", Host.text(activity, R.id.tvWeatherTempCelcius));
        } finally {
            weather.stop();
        }
    }

    @Test
    public void savedSettingsSelectUnitsDateFormatsAndStatsLimit() {
        // The preferences are written before Host.start, so the values checked below come from
        // them as the dashboard starts.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putString("prefFuelUnit", "1").putString("prefTempUnit", "1")
                .putString("prefDateFormat", "1").putString("prefStatsLimit", "20").commit();
        Host.start();
        assertEquals(20, MainActivity.statslimit);
        assertEquals("MM-dd-yyyy", Data.DATE_FORMAT);
        // Stored dates are day-month-year. Format 1 swaps them to month-day-year, and text that is
        // not a date comes back unchanged.
        assertEquals("03-05-2017", Data.getDateInRightFormat("05-03-2017"));
        assertEquals("not a date", Data.getDateInRightFormat("not a date"));
        assertEquals(35.31, Data.getFuelInRightUnit(8), 0.01);
        // These pairs fit whole-number c × 9 / 5 + 32 rounded toward zero: -9/5 is -1, giving 31,
        // and 189/5 is 37, giving 69.
        assertEquals(31, Data.getTempInRightUnit(-1));
        assertEquals(69, Data.getTempInRightUnit(21));

        sp.edit().putString("prefDateFormat", "3").putString("prefFuelUnit", "0")
                .putString("prefTempUnit", "0").putString("prefDistanceUnit", "1")
                .putString("prefSpeedUnit", "1").commit();
        Host.start();
        // Format 3 gives year-day-month (2017-05-03 from day 05, month 03) and keeps the trailing
        // text. Format 2, further down, gives year-month-day.
        assertEquals("2017-05-03 (Sample)", Data.getDateInRightFormat("05-03-2017 (Sample)"));
        assertEquals(8, Data.getFuelInRightUnit(8), 0);
        assertEquals(-1, Data.getTempInRightUnit(-1));
        // Unit choice 1 turns 10 km into 6.21 mi and 100 km/h into 62 mph.
        assertEquals(6.21, Data.getDistanceInRightUnit(10), 0.01);
        assertEquals(62, Data.getSpeedInRightUnit(100), 0);
        sp.edit().putString("prefDateFormat", "2").commit();
        Host.start();
        assertEquals("2017-03-05", Data.getDateInRightFormat("05-03-2017"));
    }

    @Test
    public void equalizerSwitchAndLevelsAreKeptForTheNextPlayer() throws Exception {
        // An empty file on external storage gives the MP3 button a file to play.
        new File(Environment.getExternalStorageDirectory(), "song.mp3").createNewFile();
        MainActivity activity = Host.start().get();
        SettingsActivity settings = openSettings(activity);
        settings.findPreference("prefEqualizer").performClick(settings.getPreferenceScreen());
        EqualizerActivity equalizer = Robolectric.buildActivity(EqualizerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((Switch) equalizer.findViewById(R.id.swEqualizer)).setChecked(true);
        ((SeekBar) equalizer.findViewById(R.id.sbBassBoost)).setProgress(600);
        assertTrue(Data.eq.getEnabled());
        equalizer.finish();

        // The player started here is a new one. Its effects are expected to carry the enabled
        // switch and the 600 strength set earlier, and eqEnabled is expected to be saved.
        Host.tap(activity, R.id.btMP3);
        assertTrue(Data.mp.isPlaying());
        assertTrue(Data.eq.getEnabled());
        assertTrue(Data.bb.getEnabled());
        assertEquals(600, Data.bb.getRoundedStrength());
        assertEquals(0, Data.eq.getBandLevel((short) 4));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("eqEnabled", false));
    }
}
