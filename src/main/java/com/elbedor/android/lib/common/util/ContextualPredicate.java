/*
 * Evaluated later with whatever context the caller has at that point, for example an activity at
 * redeem time.
 */
package com.elbedor.android.lib.common.util;

import android.content.Context;

/**
 * A condition that needs a context to be evaluated.
 */
public interface ContextualPredicate {

    boolean evaluate(Context ctx);
}
