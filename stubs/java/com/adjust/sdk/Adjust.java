/*
 * Stand-in for the Adjust SDK 3.x (com.adjust.sdk), which is not served in that version: the
 * members the app calls. It keeps whether the app is in the foreground; no attribution is tracked.
 */
package com.adjust.sdk;

import android.app.Activity;

public class Adjust {

    private static ActivityHandler activityHandler;

    public static void onResume(Activity activity) {
        if (activityHandler == null) {
            activityHandler = new ActivityHandler();
        }
        // Only sets a flag here; the real SDK starts and reports a session.
        activityHandler.resumed = true;
    }

    public static void onPause() {
        if (activityHandler != null) {
            activityHandler.resumed = false;
        }
    }

    public static void setOnFinishedListener(OnFinishedListener listener) {
        if (activityHandler != null) {
            activityHandler.listener = listener;
        }
    }
}
