// Stand-in for Firebase Analytics (analytics reporting to Google's servers).
// Everything it is given is written to the log; nothing is sent.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAnalyticsCollectionEnabled: " + enabled);
    }

    /**
     * Without a class override the activity's class name is used, as the real library does.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // There is no main-thread check here, while the real method must be called from the main
        // thread.
        if (activity == null) {
            Log.w(TAG, "setCurrentScreen without an activity: " + screenName);
            return;
        }
        String screenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
        Log.i(TAG, "screen_view: name=" + screenName + ", class=" + screenClass);
    }
}
