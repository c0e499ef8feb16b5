/*
 * Application subclass that hands out Google Analytics trackers, creating one lazily for each
 * TrackerName and caching it in mHashMap so later lookups return the same Tracker.
 */
package com.teltario.asusheartbeat;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsApp extends Application {
    HashMap<TrackerName,Tracker> mHashMap = new HashMap<>();

    public enum TrackerName {
        APP_TRACKER, // 整個APP。
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * Synchronized so two threads asking for an uncached name cannot both create a tracker; every
     * name gets one built from PROPERTY_ID.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mHashMap.containsKey(trackerId)) {
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);

            mHashMap.put(trackerId, tracker);
        }
        return mHashMap.get(trackerId);
    }

}
