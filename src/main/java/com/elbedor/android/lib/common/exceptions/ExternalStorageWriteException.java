/*
 * Wraps the underlying failure as its cause, so the original stack trace stays available.
 */
package com.elbedor.android.lib.common.exceptions;

/**
 * Writing to the app's storage failed.
 */
public class ExternalStorageWriteException extends ElbedorException {

    public ExternalStorageWriteException(Throwable cause) {
        super(cause);
    }
}
