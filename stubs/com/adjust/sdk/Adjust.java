// Stand-in for the Adjust SDK (ad attribution reporting to Adjust's servers).
// The session and the events it is given are written to the log; nothing is sent.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "onCreate: app token " + adjustConfig.appToken + ", environment " + adjustConfig.environment);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    /**
     * As in the real SDK, an event tracked before onCreate is refused with an error in the log.
     */
    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.e(TAG, "Adjust not initialized, event dropped: " + event.eventToken);
            return;
        }
        Log.i(TAG, "trackEvent: " + event.eventToken + ", callbackId " + event.callbackId
                + ", partner " + event.partnerParameters);
    }
}
