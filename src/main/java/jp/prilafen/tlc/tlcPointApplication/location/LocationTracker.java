/*
 * Watches the device location and reports it to one Listener. getLastLocation picks the freshest
 * cached fix from the enabled GPS and network providers. startUpdates registers one shared
 * LocationListener with each enabled provider, and stopUpdates removes it from all of them. The
 * updating flag ties the two calls together, so the stop callback fires only after a successful
 * start. Both paths need a fine or coarse location permission; without one they return null or
 * start nothing.
 */
package jp.prilafen.tlc.tlcPointApplication.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.prilafen.tlc.tlcPointApplication.util.FragmentNavigator;

/**
 * Location from the GPS and network providers of LocationManager, reported to one Listener.
 * Updates must be started and stopped on the main thread.
 */
public class LocationTracker {

    /**
     * Callbacks for one tracker: each fix, the case where tracking cannot start, and the start and
     * the end of a run of updates.
     */
    public interface Listener {
        void onLocationReceived(Location location);

        void onLocationUnavailable();

        void onUpdatesStarted();

        void onUpdatesStopped();
    }

    /**
     * The order matters in getLastLocation: when two fixes carry the same time, the GPS fix,
     * checked first, is kept.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /**
     * Passed to requestLocationUpdates as the minimum time between updates, 10 * 1000 = 10000 ms.
     * MIN_DISTANCE_M is the minimum distance between updates, 10 m.
     */
    private static final long MIN_TIME_MS = 10 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final Activity activity;
    private final Listener listener;
    private final LocationManager locationManager;
    /**
     * Becomes true only after the updates are requested, so stopUpdates calls onUpdatesStopped
     * only after a start that succeeded.
     */
    private boolean updating = false;

    /**
     * One instance serves every provider, so a single removeUpdates call detaches all of them.
     * Provider status changes are ignored, so a provider that is switched off is not reported.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Fixes from both providers are passed on unfiltered as they arrive, so the listener
            // may receive GPS and network fixes mixed together.
            listener.onLocationReceived(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationTracker(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // The application context supplies the system service. The activity itself is kept for the
        // permission checks.
        this.locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newer of the last known GPS and network fixes, or null when there is none or the
     * location permission is missing.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        if (!hasLocationPermission()) return null;

        Location last = null;
        for (String provider : getEnabledProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            // The comparison is strict, so a later provider replaces the current choice only with
            // a newer fix. For example, GPS at time 1000 and network at time 2000 gives the
            // network fix.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * Requests updates from every enabled provider. Without the permission or an enabled provider
     * nothing starts, and onLocationUnavailable is called only when reportUnavailable is true
     * (a caller that is waiting for a location).
     */
    @SuppressLint("MissingPermission")
    public void startUpdates(boolean reportUnavailable) {
        List<String> providers = getEnabledProviders();
        // Either missing permission or having no enabled provider ends the call before updating is
        // set. In that case stopUpdates will not report a stop.
        if (!hasLocationPermission() || providers.isEmpty()) {
            if (reportUnavailable) {
                listener.onLocationUnavailable();
            }
            return;
        }

        for (String provider : providers) {
            // A second startUpdates registers the same listener again and calls onUpdatesStarted a
            // second time.
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener);
        }
        updating = true;
        listener.onUpdatesStarted();
    }

    /**
     * Removes the updates; onUpdatesStopped is called only when updates were running.
     */
    public void stopUpdates() {
        // This runs even when nothing was started; in that case no callback follows.
        locationManager.removeUpdates(locationListener);
        if (updating) {
            updating = false;
            listener.onUpdatesStopped();
        }
    }

    /**
     * Either the fine or the coarse location permission is enough.
     */
    private boolean hasLocationPermission() {
        return FragmentNavigator.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || FragmentNavigator.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Whether each provider is enabled is read again on every call. The list keeps the order of
     * PROVIDERS and is empty when both providers are off.
     */
    private List<String> getEnabledProviders() {
        List<String> providers = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
