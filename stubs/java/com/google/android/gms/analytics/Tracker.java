/*
 * Stand-in for Google Analytics v4's Tracker (see GoogleAnalytics.java): a hit is logged, not sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        // Hits are only logged, and only when the log level is VERBOSE or INFO.
        if (analytics.sends() && analytics.getLogger().getLogLevel() <= Logger.LogLevel.INFO) {
            Log.i("GoogleAnalytics", trackingId + " " + hit);
        }
    }
}
