/*
 * Shows the stations returned by Data.read_radio_playlist and keeps playlist.txt in step with the
 * list. Adding a station through the name-and-URL dialog, or deleting one from the long-press
 * menu, changes the in-memory list. Either change then writes the whole list back with
 * updateRadiosOnSD and calls fill, so the screen is rebuilt from the rewritten file. Tapping a
 * station saves its position, starts it through Data.playRadio and closes the screen.
 */
package com.lantevo.scasmartcarassistant;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Radio station list of playlist.txt: tap to play, add with the button, delete from the long-press
 * menu.
 */
public class RadioPlaylist extends ListActivity {

	/**
	 * fill builds the adapter from this list in the same order, so a row position here is also an
	 * index into the list; play and delete both rely on that.
	 */
	private ArrayList<RadioEntry> radios;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio_playlist);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Without this call, a long press would never reach onCreateContextMenu.
		registerForContextMenu(getListView());

		findViewById(R.id.btAddRadio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View promptsView = LayoutInflater.from(RadioPlaylist.this)
						.inflate(R.layout.prompt_new_radio, null);
				final EditText etName = (EditText) promptsView.findViewById(R.id.etRadioName);
				final EditText etUrl = (EditText) promptsView.findViewById(R.id.etRadioUrl);
				new AlertDialog.Builder(RadioPlaylist.this)
						.setView(promptsView)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The new station is added to the end; the file is rewritten and
								// the list is reloaded from it.
								radios.add(new RadioEntry(etName.getText().toString(),
										etUrl.getText().toString()));
								updateRadiosOnSD(radios);
								fill();
							}
						})
						.setNegativeButton(R.string.cancel2, null)
						.create()
						.show();
			}
		});
		fill();
	}

	private void fill() {
		// This replaces the in-memory list with whatever the playlist now holds, so the list
		// matches the file after every edit.
		radios = Data.read_radio_playlist();
		ArrayList<String> names = new ArrayList<String>();
		for (RadioEntry entry : radios)
			names.add(entry.getName());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/**
	 * Plays the tapped station with the saved volume and closes the list.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The tapped position is saved under radioPos before playback starts, and the volume falls
		// back to 100 when none has been saved.
		sharedPreferences.edit().putInt("radioPos", position).commit();
		Data.playRadio(position, sharedPreferences.getInt("volume", 100));
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.lv_radio_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.deleteRadio:
				// info.position is the long-pressed row, which indexes radios directly.
				radios.remove(info.position);
				updateRadiosOnSD(radios);
				fill();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Writes playlist.txt, one "name=url" line a station, the form Data.read_radio_playlist reads.
	 */
	static void updateRadiosOnSD(ArrayList<RadioEntry> radioList) {
		StringBuilder body = new StringBuilder();
		for (RadioEntry entry : radioList)
			body.append(entry.getName()).append('=').append(entry.getUrl()).append('\n');
		MainActivity.generateNoteOnSD("playlist.txt", body.toString());
	}
}
