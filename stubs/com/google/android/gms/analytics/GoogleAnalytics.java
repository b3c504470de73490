// Stand-in for Google Analytics v4 (play-services-analytics-impl, hit reporting to Google's servers).
// Trackers write their hits to the log; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String TAG = "GAv4";
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * @param configResId the tracker's XML configuration; the stand-in only names it in the log
     */
    public Tracker newTracker(int configResId) {
        Log.i(TAG, "newTracker: config 0x" + Integer.toHexString(configResId));
        return new Tracker();
    }
}
