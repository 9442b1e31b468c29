/*
 * Runs restores in the background while a progress dialog is shown. Each of three MainActivity
 * flags selects one backup file to fetch and load. onPostExecute dismisses the dialog, shows a
 * success or error toast, and clears all three flags.
 */
package com.lantevo.scasmartcarassistant;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

public class GetBackupFromDropbox extends AsyncTask<String, Void, String>{
    private Context context;
    private ProgressDialog dialog;
    boolean noError = false;
    private boolean restoreFailed = false;
    public GetBackupFromDropbox(Context c) {
        context = c;
        dialog = new ProgressDialog(context);
    }
	
    @Override
    protected void onPreExecute() {
    	dialog.setMessage(context.getString(R.string.DownloadingFromDropbox));
        dialog.show();
    }
	
	@Override    
	protected String doInBackground(String... params) {
		// noError is set once an enabled restore succeeds, and any failed one is remembered in
		// restoreFailed. If no flag is set noError stays false and the error toast is shown.
		if (MainActivity.restoreStatsFromDropbox)
			if (MainActivity.getFileFromDropbox("stats.sca")) {
				// Loading runs only after the fetch returned true, so it reads the newly fetched
				// file.
				StatsActivity.readStatsFromFile();
				noError = true;
			}
			else 
				restoreFailed = true;
		if (MainActivity.restoreFuelStatsFromDropbox)
			if (MainActivity.getFileFromDropbox("fuelStats.sca")) {
				FuelStatsActivity.readFuelStatsFromFile();
				noError = true;
			}
			else 
				restoreFailed = true;
		if (MainActivity.restorePlaylistFromDropbox) {
			// The current playlist is read before the fetch so its entries survive. Fetched
			// entries are appended only when their name is new, so current [A, B] plus fetched [B,
			// C] gives [A, B, C].
			ArrayList<RadioEntry> radioList = Data.read_radio_playlist();
			
			if (MainActivity.getFileFromDropbox("playlist.txt")) {
				noError = true;
				ArrayList<RadioEntry> newRadioList = Data.read_radio_playlist();
				for (RadioEntry newEntry : newRadioList) {
					if (!radioListContains(newEntry.getName(), radioList)) {
						radioList.add(newEntry);
					}
				}
				RadioPlaylist.updateRadiosOnSD(radioList);
			}
			else 
				restoreFailed = true;			
		}		
		return null;
	}
	
	/**
	 * Matches by exact, case-sensitive name; the URL is ignored.
	 */
	private boolean radioListContains(String name, ArrayList<RadioEntry> radioList) {
		for (RadioEntry entry : radioList) {
			if (entry.getName().equals(name))
				return true;
		}
		return false;
	}
	
	@Override    
	protected void onPostExecute(String result) {
		// A single failed restore marks the whole run as an error, even if another restore
		// succeeded.
		noError = noError && !restoreFailed;
		if (dialog.isShowing()) {
            dialog.dismiss();
        }
		// The success toast also requires the login flag, so a run with no error while logged out
		// shows no toast.
		if (MainActivity.mLoggedInDropbox && noError) {
			Toast.makeText(context, context.getString(R.string.RestoringCompleted), Toast.LENGTH_LONG).show();

		}
		else if (!noError) {
			Toast.makeText(context, R.string.RestoringError, Toast.LENGTH_LONG).show();			
		}
		// The flags are cleared so the next run restores nothing unless they are set again.
		MainActivity.restoreStatsFromDropbox = false;
		MainActivity.restoreFuelStatsFromDropbox = false;
		MainActivity.restorePlaylistFromDropbox = false;		
	}
}
