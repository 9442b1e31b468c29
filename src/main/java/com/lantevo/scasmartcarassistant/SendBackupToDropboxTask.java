/*
 * Runs MainActivity.sendBackupToDropbox on a background thread while a progress dialog is shown.
 * It then dismisses the dialog and reports success or failure in a toast on the UI thread.
 */
package com.lantevo.scasmartcarassistant;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Uploads stats.sca, fuelStats.sca and playlist.txt off the UI thread and says by toast whether it
 * worked.
 */
public class SendBackupToDropboxTask extends AsyncTask<String, Void, String> {
    private Context context;
    private ProgressDialog dialog;
    /**
     * doInBackground returns null, so the outcome is carried by this flag instead. It is set on
     * the worker thread and read in onPostExecute, which runs afterwards.
     */
    boolean noError = false;

    public SendBackupToDropboxTask(Context c) {
        context = c;
        // The dialog is created with the caller's context, so that context must be able to show a
        // dialog.
        dialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(context.getString(R.string.UploadingToDropbox));
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        noError = MainActivity.sendBackupToDropbox();
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        Toast.makeText(context, noError ? R.string.BackupCompleted : R.string.BackupError,
                Toast.LENGTH_LONG).show();
    }
}
