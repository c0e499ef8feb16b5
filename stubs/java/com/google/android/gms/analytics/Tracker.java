// Stand-in for Google Analytics' Tracker: writes each hit to android.util.Log instead of
// sending it to the analytics servers.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Sends hits for one property ID. Each hit becomes one log line under the tag {@link #TAG}, for
 * example "UA-00000000-0 {category=Share, action=Front_Funny, label=}", so tests can read the
 * events through Robolectric's ShadowLog.
 */
public class Tracker {

    public static final String TAG = "Tracker";

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * Logs the hit's fields, as built by HitBuilders.EventBuilder.build().
     */
    public void send(Map<String, String> params) {
        Log.i(TAG, mTrackingId + " " + params);
    }
}
