// Stand-in for the Google Analytics v4 Tracker (play-services-analytics-impl).
// A hit is the tracker's own fields plus the hit's, written to the log; nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker() {
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.i(GoogleAnalytics.TAG, "hit: " + hit);
    }
}
