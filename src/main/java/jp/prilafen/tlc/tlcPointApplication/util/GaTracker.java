/*
 * Sends Google Analytics screen-view hits through one lazily built tracker. The singleton is
 * created from the app context on first use, and the tracker is built from the global_tracker XML
 * config on the first getTracker call.
 */
package jp.prilafen.tlc.tlcPointApplication.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import jp.prilafen.tlc.tlcPointApplication.App;
import jp.prilafen.tlc.tlcPointApplication.R;

public class GaTracker {
    private static final String logTag = "o";
    private static GaTracker instance;
    private Tracker tracker;
    private GoogleAnalytics analytics;

    public GaTracker(Context appContext) {
        analytics = GoogleAnalytics.getInstance(appContext);
    }

    static GaTracker getInstance() {
        if (instance == null) instance = new GaTracker(App.getAppContext());
        return instance;
    }

    public static void trackScreen(String screenName) {
        AppLog.logDebug(logTag, "trackingScreen:(" + screenName + ")");
        Tracker tracker = GaTracker.getInstance().getTracker();
        // The name stays set on the shared tracker, so this screen-view hit and any later hits
        // from the same tracker carry it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
