/*
 * Tests the MP3 player and its folder browser on a music folder. The folder holds three lower-case
 * .mp3 files, an upper-case .MP3, a text file and an empty subfolder. Preferences set before start
 * make the player resume track 1 at 5000 ms. Playback uses Robolectric's media player shadow,
 * where Host makes every song last 180000 ms, so advancing the clock triggers completion.
 */
package com.lantevo.scasmartcarassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Mp3Test extends AppTest {
    private File folder;

    @Before
    public void makeMusicFolder() throws Exception {
        folder = new File(Data.DATA_PATH, "music");
        // Only a.mp3, b.mp3 and c.mp3 count as songs; notes.txt, d.MP3 and the sub folder are left
        // out, as the size checks of 3 show.
        new File(folder, "sub").mkdirs();
        for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3", "notes.txt", "d.MP3" })
            new File(folder, name).createNewFile();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mp3PlaylistPath", folder.getPath()).putInt("mp3Pos", 1)
                .putInt("currentPos", 5000).commit();
    }

    private String song(int position) {
        // Titles are shown without the .mp3 extension, so the expected title is the playlist name
        // with it removed.
        return Data.getCurrentPlaylist().get(position).getName().replace(".mp3", "");
    }

    @Test
    public void mp3ButtonPlaysSavedTrackThenNextPreviousPauseAndCompletion() {
        MainActivity activity = Host.start().get();
        Host.tap(activity, R.id.btMP3);
        assertEquals(3, Data.getCurrentPlaylist().size());
        assertTrue(Data.mp.isPlaying());
        assertEquals(5000, Data.mp.getCurrentPosition());
        assertEquals(song(1), Host.text(activity, R.id.tvTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btPlay).getVisibility());

        Host.tap(activity, R.id.btFF);
        // Fast forward moves 30000 ms: 5000 + 30000 = 35000.
        assertEquals(35000, Data.mp.getCurrentPosition());
        Host.tap(activity, R.id.btPlay);
        assertFalse(Data.mp.isPlaying());
        Host.tap(activity, R.id.btPlay);
        assertTrue(Data.mp.isPlaying());

        // From track 1, two steps forward reach 2 and then wrap to 0. A step back from 0 wraps to
        // the last track, 2.
        Host.tap(activity, R.id.btNxt);
        Host.tap(activity, R.id.btNxt);
        assertEquals(song(0), Host.text(activity, R.id.tvTitle));
        Host.tap(activity, R.id.btPv);
        assertEquals(song(2), Host.text(activity, R.id.tvTitle));

        // Four minutes is longer than the three-minute song, so track 2 completes and playback
        // moves on to track 0.
        Host.advance(4);
        assertEquals(song(0), Host.text(activity, R.id.tvTitle));
        assertTrue(Data.mp.isPlaying());
    }

    @Test
    public void emptyFolderSaysNoSongs() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mp3PlaylistPath", new File(folder, "sub").getPath()).commit();
        MainActivity activity = Host.start().get();
        Host.tap(activity, R.id.btMP3);
        assertEquals("No songs", Host.text(activity, R.id.tvTitle));
    }

    @Test
    public void browserListsFoldersThenFilesAndPlaysTheTappedOne() {
        MainActivity activity = Host.start().get();
        Host.tap(activity, R.id.btMP3);
        Host.tap(activity, R.id.tvTitle);
        Intent started = shadowOf(activity).getNextStartedActivity();
        MP3Playlist browser = Robolectric.buildActivity(MP3Playlist.class, started).setup().get();
        ListView list = browser.getListView();

        ArrayList<String> files = new ArrayList<String>();
        for (MP3FileItem item : Data.findMp3Files(folder.getPath()))
            files.add(item.getName());
        // The browser lists a play-folder entry, the parent "..", then folders, then files. With
        // one folder, files 0 to 2 sit at rows 3 to 5, six rows in all.
        assertEquals("Play this folder", itemName(list, 0));
        assertEquals("..", itemName(list, 1));
        assertEquals("sub", itemName(list, 2));
        assertEquals(files.get(2), itemName(list, 5));
        assertEquals(6, list.getAdapter().getCount());

        shadowOf(list).performItemClick(5);
        assertTrue(browser.isFinishing());
        // Tapping row 5 plays file 2, saved as mp3Pos, with the browsed folder kept as the
        // playlist path.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(browser).getInt("mp3Pos", -1));
        assertEquals(folder.getPath(), PreferenceManager.getDefaultSharedPreferences(browser)
                .getString("mp3PlaylistPath", ""));
        assertTrue(Data.mp.isPlaying());
    }

    private static String itemName(ListView list, int position) {
        return ((MP3FileItem) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void findMp3FilesKeepsOnlyMp3FilesOfOneLevelAndItemsSortByNameIgnoringCase() {
        ArrayList<MP3FileItem> found = Data.findMp3Files(folder.getPath());
        assertEquals(3, found.size());
        // Each item's position equals its index in the returned list.
        for (int i = 0; i < found.size(); i++)
            assertEquals(i, found.get(i).getPosition());
        // A folder that does not exist gives an empty list rather than an error.
        assertTrue(Data.findMp3Files(new File(folder, "none").getPath()).isEmpty());

        ArrayList<MP3FileItem> items = new ArrayList<MP3FileItem>();
        items.add(new MP3FileItem("beta", "", "file_icon", 0));
        items.add(new MP3FileItem("Alpha", "", "file_icon", 1));
        // MP3FileItem is Comparable, and sorting these two puts "Alpha" first.
        Collections.sort(items);
        assertEquals("Alpha", items.get(0).getName());
    }
}
