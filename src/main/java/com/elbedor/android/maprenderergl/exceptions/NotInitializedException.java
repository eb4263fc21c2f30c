/*
 * Checked, so callers of methods that declare it must handle or declare it.
 */
package com.elbedor.android.maprenderergl.exceptions;

/**
 * The map view was asked for something it can only answer once its renderer runs.
 */
public class NotInitializedException extends Exception {

    public NotInitializedException(String message) {
        super(message);
    }
}
