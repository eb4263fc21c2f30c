/*
 * Unchecked, so callers need not declare it; both constructors pass the message and the optional
 * cause to RuntimeException.
 */
package com.elbedor.android.maprenderergl.exceptions;

/**
 * The native renderer could not be initialized. Unchecked, as the renderer is the app's base.
 */
public class InitializationError extends RuntimeException {

    public InitializationError(String message) {
        super(message);
    }

    public InitializationError(String message, Throwable cause) {
        super(message, cause);
    }
}
