/*
 * Thrown either with a text naming what was missing or wrapping the lower-level failure that made
 * it unavailable.
 */
package com.elbedor.android.lib.common.exceptions;

/**
 * Something asked for (a map, a POI, a file, a server answer) is not there.
 */
public class NotAvailableException extends ElbedorException {

    public NotAvailableException(String message) {
        super(message);
    }

    public NotAvailableException(Throwable cause) {
        super(cause);
    }
}
