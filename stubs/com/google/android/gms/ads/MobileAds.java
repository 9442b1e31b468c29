/*
 * Stand-in for the Google Mobile Ads SDK, which no registry serves: the app only initializes the
 * ad service at start, and here that does nothing. No ads are shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
