/*
 * Lets an action be created early and run later with a context supplied at that time.
 */
package com.elbedor.android.lib.common.util;

import android.content.Context;

/**
 * Work that needs a context to run in.
 */
public interface ContextualRunnable {

    void run(Context ctx);
}
