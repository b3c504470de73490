// Stand-in for the Adjust SDK (ad attribution reporting to Adjust's servers).
// The session and the events it is given are written to the log; nothing is sent.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    /**
     * A null or invalid config is not caught here; the real onCreate logs an error for it and does
     * not start the SDK.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
        Log.i(TAG, "onCreate: app token " + adjustConfig.appToken + ", environment " + adjustConfig.environment);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent: " + event.eventToken + ", callbackId " + event.callbackId
                + ", partner " + event.partnerParameters);
    }
}
