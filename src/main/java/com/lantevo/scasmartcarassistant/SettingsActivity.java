package com.lantevo.scasmartcarassistant;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings read by MainActivity.loadSavedPreferences, the way to the equalizer, and the Dropbox
 * log-in, backup and restore.
 */
public class SettingsActivity extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Colours are read as ints, so their lists are not persisted as text: the picked colour is
	 * stored as an int under the same key.
	 */
	private static final String[] COLOR_KEYS = { "btClickedColor", "btUnclickedColor",
			"tvTitlesColor", "mainBackgroundColor", "textColor" };
	private static final String[] DROPBOX_KEYS = { "prefDropboxLogIn", "prefDropboxLogOut",
			"prefBackup", "prefRestoreStats", "prefRestoreFuelStats", "prefRestorePlaylist" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		for (String key : COLOR_KEYS)
			findPreference(key).setOnPreferenceChangeListener(this);
		for (String key : DROPBOX_KEYS)
			findPreference(key).setOnPreferenceClickListener(this);
	}

	/**
	 * Completes a sign-in started from here and shows whether the app is logged in.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MainActivity.getDropboxSession();
		showLoginState();
	}

	private void showLoginState() {
		findPreference("prefDropboxLogIn").setSummary(
				MainActivity.mLoggedInDropbox ? R.string.loggedIn : R.string.loggedOut);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(preference.getKey(), Color.parseColor((String) newValue)).commit();
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("prefDropboxLogIn")) {
			MainActivity.logInDropbox();
		} else if (key.equals("prefDropboxLogOut")) {
			MainActivity.logOut();
			showLoginState();
		} else if (key.equals("prefBackup")) {
			// Both lists rewrite their files first; MainActivity's next tick uploads them.
			startActivity(new Intent(this, StatsActivity.class).putExtra("finish", true));
			startActivity(new Intent(this, FuelStatsActivity.class).putExtra("finish", true));
			MainActivity.backupDataToDropbox = true;
		} else if (key.equals("prefRestoreStats")) {
			MainActivity.restoreStatsFromDropbox = true;
		} else if (key.equals("prefRestoreFuelStats")) {
			MainActivity.restoreFuelStatsFromDropbox = true;
		} else if (key.equals("prefRestorePlaylist")) {
			MainActivity.restorePlaylistFromDropbox = true;
		}
		return true;
	}
}
