/*
 * Builds raw analytics hit maps keyed by parameter names such as "&t" and "&ec" and passes them to
 * the shared Tracker. The application sets the tracker as static state. send() copies it into a
 * local first, so a tracker swapped by another thread cannot turn null between the check and the
 * send.
 */
package com.elbedor.android.lib.common.tracking;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends events and exceptions to Google Analytics through the tracker the application sets up.
 * Before that, hits are dropped.
 */
public class GoogleAnalyticsTracking {

    private static GoogleAnalytics gaInstance;
    private static Tracker gaTracker;

    public static void setGaInstance(GoogleAnalytics ga) {
        gaInstance = ga;
    }

    public static void setGaTracker(Tracker tracker) {
        gaTracker = tracker;
    }

    /**
     * The GA log level named in the build resources ("verbose", "info", "warning", "error");
     * anything else gives WARNING.
     */
    public static int getNamedLoglevel(String name) {
        // A null name is treated as "" and falls to WARNING; "warning" itself also takes that
        // default branch.
        switch (name == null ? "" : name.toLowerCase()) {
            case "verbose":
                return Logger.LogLevel.VERBOSE;
            case "info":
                return Logger.LogLevel.INFO;
            case "error":
                return Logger.LogLevel.ERROR;
            default:
                return Logger.LogLevel.WARNING;
        }
    }

    public static void event(String category, String action, String label, long value) {
        Map<String, String> hit = new HashMap<>();
        // The keys are the hit parameters for type, category, action, label and value; the value
        // is sent as its decimal string.
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        hit.put("&ev", String.valueOf(value));
        send(hit);
    }

    public static void exception(Throwable t, boolean fatal) {
        // The description uses the current thread's name, which may differ from the thread that
        // threw.
        exception(new ElbedorExceptionParser().getDescription(Thread.currentThread().getName(), t), fatal);
    }

    public static void exception(String description, boolean fatal) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", description);
        hit.put("&exf", fatal ? "1" : "0");
        send(hit);
    }

    private static void send(Map<String, String> hit) {
        Tracker tracker = gaTracker;
        if (tracker != null) {
            tracker.send(hit);
        }
    }

    /**
     * Describes an exception by its class, message and the place it was thrown from.
     */
    public static class ElbedorExceptionParser implements ExceptionParser {

        @Override
        public String getDescription(String threadName, Throwable throwable) {
            StackTraceElement[] trace = throwable.getStackTrace();
            // Only the top stack frame is named, for example "java.io.IOException: closed at
            // a.b.C.read(C.java:12) (main)". An empty trace leaves out the " at" part.
            String where = trace.length > 0 ? " at " + trace[0] : "";
            return throwable.getClass().getName() + ": " + throwable.getMessage() + where + " (" + threadName + ")";
        }
    }
}
