/*
 * Carries a fixed message and no cause, so callers recognise this case by its type.
 */
package com.elbedor.android.lib.common.exceptions;

/**
 * The app's external storage is not available.
 */
public class ExternalStorageMissingException extends ElbedorException {

    public ExternalStorageMissingException() {
        super("external storage missing");
    }
}
