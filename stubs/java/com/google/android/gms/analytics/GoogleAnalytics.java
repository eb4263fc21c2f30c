/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which is not served: the
 * members the app calls. Hits are written to the log instead of being sent; nothing is uploaded.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();
    private boolean dryRun;
    private boolean appOptOut;

    /**
     * The context argument is ignored in this stub.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setAppOptOut(boolean appOptOut) {
        this.appOptOut = appOptOut;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * A hit counts only while the user has not opted out and the instance is no dry run.
     */
    boolean sends() {
        return !dryRun && !appOptOut;
    }
}
