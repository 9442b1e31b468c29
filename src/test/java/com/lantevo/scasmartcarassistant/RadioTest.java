/*
 * Tests internet radio against two local stations from the server package, each sending a fixed
 * stream title: one with an artist and a dash, one with a title alone. A playlist file of Name=URL
 * lines points at both. The tests check station switching with wrap-around, the saved radioPos and
 * songTitle preferences, and adding, deleting and picking in the station list. They also check how
 * ICY titles are parsed and what text appears for an empty playlist or a URL the player cannot
 * open.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import server.RadioStation;

public class RadioTest extends AppTest {
    private RadioStation one, two;

    @Before
    public void startStations() throws Exception {
        one = new RadioStation(0, "Artist One - Song One");
        two = new RadioStation(0, "Just a title");
        // With two entries, radioPos wraps between 0 and 1.
        Host.write("playlist.txt", "One=" + url(one) + "\nTwo=" + url(two) + "\n");
    }

    @After
    public void stopStations() throws Exception {
        one.stop();
        two.stop();
    }

    private static String url(RadioStation station) {
        // The station serves on localhost at the port it reports, so the URL uses that port.
        return "http://localhost:" + station.getPort() + "/";
    }

    private static int radioPos(MainActivity activity) {
        // Returns -1 when no position has been saved.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("radioPos", -1);
    }

    @Test
    public void radioPlaysSavedStationShowsItsTitleAndWrapsAround() {
        MainActivity activity = Host.start().get();
        Host.tap(activity, R.id.btRadio);
        assertEquals("One", Host.text(activity, R.id.tvTitleRadio));
        // The ICY title arrives asynchronously, so the test waits until it replaces the text.
        Host.waitFor(() -> Host.text(activity, R.id.tvTitle).equals("Artist One - Song One"));
        assertTrue(Data.mp.isPlaying());
        assertEquals("Artist One - Song One", Host.text(activity, R.id.tvTitle));

        Host.tap(activity, R.id.btNxt);
        assertEquals(1, radioPos(activity));
        assertEquals("Two", Host.text(activity, R.id.tvTitleRadio));
        // With two stations, next from 1 wraps to 0 and previous from 0 wraps to 1.
        Host.tap(activity, R.id.btNxt);
        assertEquals(0, radioPos(activity));
        Host.tap(activity, R.id.btPv);
        assertEquals(1, radioPos(activity));
        // The second station has no artist, so the shown text is the empty artist, the " - "
        // separator, then the title.
        Host.waitFor(() -> Host.text(activity, R.id.tvTitle).equals(" - Just a title"));
        assertEquals(" - Just a title", Host.text(activity, R.id.tvTitle));
    }

    @Test
    public void emptyPlaylistSaysNoPlaylistAndAnAddressThePlayerCannotOpenSaysBadUrl() throws Exception {
        new File(Data.DATA_PATH + "playlist.txt").delete();
        MainActivity activity = Host.start().get();
        Host.tap(activity, R.id.btRadio);
        assertEquals("No playlist", Host.text(activity, R.id.tvTitle));
        // With no playlist the player is never created, so Data.mp stays null.
        assertEquals(null, Data.mp);

        Host.write("playlist.txt", "Bad=radio.example.com/live\n");
        // As on a phone: an address without a scheme is opened as a file, and an idle player
        // refuses to prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource("radio.example.com/live"), new IOException("no such file"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Host.tap(activity, R.id.btRadio);
        Host.tap(activity, R.id.btRadio);
        assertEquals("Bad", Host.text(activity, R.id.tvTitleRadio));
        assertEquals("Error - bad URL!", Host.text(activity, R.id.tvTitle));
    }

    @Test
    public void stationListAddsDeletesAndPlays() {
        MainActivity activity = Host.start().get();
        Host.tap(activity, R.id.btRadio);
        Host.tap(activity, R.id.tvTitle);
        RadioPlaylist list = Robolectric.buildActivity(RadioPlaylist.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(2, list.getListView().getCount());

        list.findViewById(R.id.btAddRadio).performClick();
        // The add button opens a dialog with name and URL fields; its positive button saves the
        // entry.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etRadioName)).setText("Three");
        ((EditText) dialog.findViewById(R.id.etRadioUrl)).setText("http://localhost:1/a?b=c");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ArrayList<RadioEntry> radios = Data.read_radio_playlist();
        assertEquals(3, radios.size());
        // The URL keeps the "=" in its query when the Name=URL line is read back.
        assertEquals("http://localhost:1/a?b=c", radios.get(2).getUrl());
        assertEquals(3, list.getListView().getCount());

        // Deleting row 0, "One", moves "Two" to the front and "Three" to row 1.
        list.onContextItemSelected(Host.deleteItem(0));
        radios = Data.read_radio_playlist();
        assertEquals(2, radios.size());
        assertEquals("Two", radios.get(0).getName());

        ListView lv = list.getListView();
        // Picking row 1 closes the list and saves that station's position and name for the main
        // screen.
        shadowOf(lv).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals(1, radioPos(activity));
        assertEquals("Three", PreferenceManager.getDefaultSharedPreferences(activity).getString("songTitle", ""));
    }

    @Test
    public void icyTitleSplitsAtDashAndFailsWithoutMetadata() throws Exception {
        IcyStreamMeta withArtist = new IcyStreamMeta(new URL(url(one)));
        assertEquals("Artist One", withArtist.getArtist());
        // "Artist One - Song One" is split at the dash into artist and title.
        assertEquals("Song One", withArtist.getTitle());
        IcyStreamMeta titleOnly = new IcyStreamMeta(new URL(url(two)));
        // Without a dash, the artist is empty and the whole text is the title.
        assertEquals("", titleOnly.getArtist());
        assertEquals("Just a title", titleOnly.getTitle());
        try {
            // Nothing listens on port 1, so opening the stream throws IOException; reaching the
            // next line fails the test.
            new IcyStreamMeta(new URL("http://localhost:1/")).getTitle();
            assertFalse("no station there", true);
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void playlistWrittenIsReadBack() {
        new File(Data.DATA_PATH).delete();
        ArrayList<RadioEntry> radios = new ArrayList<RadioEntry>();
        radios.add(new RadioEntry("A", "http://a/?x=1"));
        radios.add(new RadioEntry("B", "http://b/"));
        // Writes the list as the playlist file; the query "?x=1" must survive the round trip.
        RadioPlaylist.updateRadiosOnSD(radios);
        ArrayList<RadioEntry> read = Data.read_radio_playlist();
        assertEquals(2, read.size());
        assertEquals("A", read.get(0).getName());
        assertEquals("http://a/?x=1", read.get(0).getUrl());
        assertEquals("http://b/", read.get(1).getUrl());
    }
}
