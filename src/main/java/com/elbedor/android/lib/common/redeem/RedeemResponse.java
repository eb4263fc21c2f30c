/*
 * Base of the response kinds. run() checks, grants and shows, in that order, and subclasses
 * override only show(). The result is kept for the caller to inspect. The base show() does
 * nothing, so a plain response grants without telling the user.
 */
package com.elbedor.android.lib.common.redeem;

import android.app.Activity;

import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;

/**
 * The answer to a redeem: its result, the action that grants what was redeemed, and the test
 * whether that has become obsolete in the meantime. Subclasses show the answer to the user.
 */
public class RedeemResponse {

    private final RedeemResult result;
    private final ContextualRunnable action;
    private final ContextualPredicate isObsolete;

    public RedeemResponse(RedeemResult result, ContextualRunnable action, ContextualPredicate isObsolete) {
        this.result = result;
        this.action = action;
        this.isObsolete = isObsolete;
    }

    public RedeemResult getResult() {
        return result;
    }

    /**
     * Grants and shows the answer, unless it is obsolete by now: then nothing happens.
     */
    public void run(Activity activity) {
        // The test runs before granting, so an obsolete promotion is neither applied nor shown. A
        // null test counts as not obsolete.
        if (isObsolete != null && isObsolete.evaluate(activity)) {
            return;
        }
        if (action != null) {
            action.run(activity);
        }
        show(activity);
    }

    protected void show(Activity activity) {
    }
}
