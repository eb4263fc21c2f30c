/*
 * Carries a fixed message and no cause, so it reports only that setup failed.
 */
package com.elbedor.android.lib.common.exceptions;

/**
 * The app wide setup could not be completed.
 */
public class SetupFailed extends ElbedorException {

    public SetupFailed() {
        super("setup failed");
    }
}
