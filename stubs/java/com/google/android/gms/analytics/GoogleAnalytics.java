// Stand-in for Google Analytics' GoogleAnalytics: hands out Trackers that log their hits locally.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Process-wide entry point for making Trackers.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /**
     * Returns the one shared instance. The context is not needed by the stand-in.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Returns a new Tracker for the given property ID (for example "UA-00000000-0").
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
