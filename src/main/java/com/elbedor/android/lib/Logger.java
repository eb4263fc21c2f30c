/*
 * Every public method maps to one android.util.Log priority and passes into log(). log() filters
 * by severityThreshold, joins the place and the message, adds a stack trace when one is given, and
 * writes a single entry under TAG. The threshold is shared static state, so changing it affects
 * every later call from any thread.
 */
package com.elbedor.android.lib;

import android.util.Log;

/**
 * The app's log. Every call names the place it comes from and goes to android.util.Log under one
 * tag. Messages below severityThreshold (an android.util.Log priority) are dropped.
 */
public class Logger {

    private static final String TAG = "CityGuide";

    /**
     * Release builds log from INFO up; non-release builds set it to VERBOSE.
     */
    public static int severityThreshold = Log.INFO;

    /**
     * The filter relies on Log priorities rising from VERBOSE to ERROR. With the INFO threshold, a
     * d() call (DEBUG) returns here, while i(), w() and e() are written.
     */
    private static void log(int priority, String where, String message, Throwable t) {
        if (priority < severityThreshold) {
            return;
        }
        // Without a message the entry is only the place, so e("sync") logs "sync". With a message
        // it reads "sync: timeout".
        String text = message == null ? where : where + ": " + message;
        if (t != null) {
            text += "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, TAG, text);
    }

    public static void v(String where) {
        log(Log.VERBOSE, where, null, null);
    }

    public static void v(String where, String message) {
        log(Log.VERBOSE, where, message, null);
    }

    public static void d(String where) {
        log(Log.DEBUG, where, null, null);
    }

    public static void d(String where, String message) {
        log(Log.DEBUG, where, message, null);
    }

    public static void d(String where, Throwable t) {
        log(Log.DEBUG, where, null, t);
    }

    public static void i(String where) {
        log(Log.INFO, where, null, null);
    }

    public static void i(String where, String message) {
        log(Log.INFO, where, message, null);
    }

    public static void w(String where, String message) {
        log(Log.WARN, where, message, null);
    }

    public static void w(String where, Throwable t) {
        log(Log.WARN, where, null, t);
    }

    public static void w(String where, String message, Throwable t) {
        log(Log.WARN, where, message, t);
    }

    public static void e(String where) {
        log(Log.ERROR, where, null, null);
    }

    public static void e(String where, String message) {
        log(Log.ERROR, where, message, null);
    }

    public static void e(String where, Throwable t) {
        log(Log.ERROR, where, null, t);
    }

    public static void e(String where, String message, Throwable t) {
        log(Log.ERROR, where, message, t);
    }

    /**
     * Logs an error, with the stack of the calling thread when withStackTrace is set.
     */
    public static void e(String message, boolean withStackTrace) {
        // The message is passed in as the place, so the entry is the message alone. The new
        // Throwable records this call's own stack, which is printed after the message under
        // "logged from".
        log(Log.ERROR, message, null, withStackTrace ? new Throwable("logged from") : null);
    }
}
