/*
 * Stand-in for the Adjust SDK's OnFinishedListener (see Adjust.java).
 */
package com.adjust.sdk;

/**
 * Empty here; the SDK's interface declares onFinishedTracking.
 */
public interface OnFinishedListener {
}
