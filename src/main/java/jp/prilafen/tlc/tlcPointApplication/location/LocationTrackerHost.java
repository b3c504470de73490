/*
 * Lets a fragment pass the LocationTracker it creates to its hosting activity.
 */
package jp.prilafen.tlc.tlcPointApplication.location;

/**
 * Implemented by an activity that keeps track of the LocationTracker its fragments create.
 */
public interface LocationTrackerHost {
    void registerLocationTracker(LocationTracker tracker);
}
