/*
 * Adds an AlertDialog to the base response. run() first grants what was redeemed and then calls
 * show(), which builds the dialog with the title, the message and each button whose label is set.
 * A click runs that button's own action with the activity as context, and AlertDialog closes the
 * dialog after any of these buttons.
 */
package com.elbedor.android.lib.common.redeem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;

/**
 * A redeem answer shown in a dialog, with up to three buttons; each button may run an action.
 */
public class DialogRedeemResponse extends RedeemResponse {

    private final String title;
    private final String message;
    /**
     * A null label leaves that button out, so its action can never run.
     */
    private final String positiveButton;
    private final String negativeButton;
    private final String neutralButton;
    private final ContextualRunnable positiveAction;
    private final ContextualRunnable negativeAction;
    private final ContextualRunnable neutralAction;

    public DialogRedeemResponse(RedeemResult result, ContextualRunnable action, ContextualPredicate isObsolete, String title,
                                String message, String positiveButton, String negativeButton, String neutralButton,
                                ContextualRunnable positiveAction, ContextualRunnable negativeAction, ContextualRunnable neutralAction) {
        super(result, action, isObsolete);
        this.title = title;
        this.message = message;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.neutralButton = neutralButton;
        this.positiveAction = positiveAction;
        this.negativeAction = negativeAction;
        this.neutralAction = neutralAction;
    }

    @Override
    protected void show(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, runs(activity, positiveAction));
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, runs(activity, negativeAction));
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, runs(activity, neutralAction));
        }
        // With all three labels null, the dialog has no buttons and closes only when cancelled,
        // for example with back.
        builder.create().show();
    }

    /**
     * Wraps a possibly null action in a click listener that passes the activity the dialog was
     * shown in.
     */
    private static DialogInterface.OnClickListener runs(final Activity activity, final ContextualRunnable action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A label without an action gives a button that only closes the dialog.
                if (action != null) {
                    action.run(activity);
                }
            }
        };
    }
}
