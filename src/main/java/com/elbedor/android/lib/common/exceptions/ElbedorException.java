/*
 * Checked, so callers must catch or declare it. Subclasses carry either a message or a wrapped
 * cause.
 */
package com.elbedor.android.lib.common.exceptions;

/**
 * Base of the app's checked exceptions.
 */
public class ElbedorException extends Exception {

    public ElbedorException(String message) {
        super(message);
    }

    public ElbedorException(Throwable cause) {
        super(cause);
    }
}
