/*
 * Wraps one FirebaseAnalytics instance with collection switched on and reports screen views
 * against the current activity. initialize must run before trackScreen, because until then
 * getInstance returns null; repeat calls to initialize keep the first instance.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.prilafen.tlc.tlcPointApplication.App;

public class FirebaseTracker {
    private static final String logTag = "n";
    private static FirebaseTracker instance;
    private FirebaseAnalytics analytics;


    public FirebaseTracker(Context appContext) {
        analytics = FirebaseAnalytics.getInstance(appContext);
        analytics.setAnalyticsCollectionEnabled(true);
    }

    public static FirebaseTracker getInstance() {
        return instance;
    }

    public static void initialize(Context appContext) {
        if (instance == null) instance = new FirebaseTracker(appContext);
    }

    public static void trackScreen(String screenName, String screenClass) {
        AppLog.logDebug(logTag, "trackingScreen:(" + screenName + ")");
        // The screen is reported against whatever activity App.getCurrentActivity returns at call
        // time.
        FirebaseTracker.getInstance().analytics.setCurrentScreen(App.getCurrentActivity(), screenName, screenClass);
    }
}
