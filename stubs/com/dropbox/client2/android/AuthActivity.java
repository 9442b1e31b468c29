/*
 * Stand-in for the Dropbox Android SDK's sign-in screen. Sign-in services are not rebuilt here:
 * this screen accepts the user at once and finishes, so that authenticationSuccessful() is true
 * when the app comes back.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {
    static boolean accepted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accepted = true;
        finish();
    }
}
