/*
 * Stand-in for Google Analytics v4's ExceptionReporter (see GoogleAnalytics.java): reports an
 * uncaught exception as a fatal exception hit, then hands it on to the previous handler.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private ExceptionParser parser;

    /**
     * The context is ignored here.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "exception");
        // Without a parser the description is the throwable's string form, whereas the real
        // reporter defaults to a StandardExceptionParser.
        hit.put("&exd", parser != null ? parser.getDescription(thread.getName(), throwable) : String.valueOf(throwable));
        hit.put("&exf", "1");
        tracker.send(hit);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
