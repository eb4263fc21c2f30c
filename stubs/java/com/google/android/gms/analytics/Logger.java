/*
 * Stand-in for Google Analytics v4's Logger (see GoogleAnalytics.java).
 */
package com.google.android.gms.analytics;

/**
 * Only stores the level and logs nothing, unlike Google Analytics v4's Logger, an interface with
 * logging methods.
 */
public class Logger {

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
    }

    private int logLevel = LogLevel.WARNING;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    int getLogLevel() {
        return logLevel;
    }
}
