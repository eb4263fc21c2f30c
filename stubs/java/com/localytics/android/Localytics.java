/*
 * Stand-in for the Localytics SDK (com.localytics.android), which is not served: the members the
 * app calls. It keeps the session state and hands tagged events to the registered listeners;
 * nothing is uploaded, no push or in-app message arrives.
 */
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Localytics {

    private static final List<AnalyticsListener> listeners = new CopyOnWriteArrayList<>();
    private static boolean loggingEnabled;
    private static boolean sessionOpen;

    /**
     * This does nothing here, as do the push, upload and in-app message calls below, which in the
     * SDK reach its servers or the screen.
     */
    public static void integrate(Context context) {
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void addAnalyticsListener(AnalyticsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void registerPush(String senderId) {
    }

    public static void setPushDisabled(boolean disabled) {
    }

    public static void openSession() {
        sessionOpen = true;
    }

    public static void closeSession() {
        sessionOpen = false;
    }

    public static void upload() {
    }

    public static void setInAppMessageDisplayActivity(Activity activity) {
    }

    public static void dismissCurrentInAppMessage() {
    }

    public static void clearInAppMessageDisplayActivity() {
    }

    public static void tagScreen(String screen) {
        if (loggingEnabled) {
            Log.d("Localytics", "screen " + screen);
        }
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        if (loggingEnabled) {
            Log.d("Localytics", "event " + eventName + " " + attributes + (sessionOpen ? "" : " (no session)"));
        }
        for (AnalyticsListener listener : listeners) {
            // The customer value increase is always 0 here.
            listener.localyticsDidTagEvent(eventName, attributes, 0);
        }
    }
}
