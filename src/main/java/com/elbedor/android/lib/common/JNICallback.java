/*
 * A callback with no arguments and no result. Work on views inside it has to be posted to the UI
 * thread.
 */
package com.elbedor.android.lib.common;

/**
 * Called by the map renderer when an operation has finished, possibly off the UI thread.
 */
public interface JNICallback {

    void run();
}
