/*
 * Implementations receive the response object and may call its run() with an activity.
 */
package com.elbedor.android.lib.common.redeem;

/**
 * Gets the response once a redeem has been checked.
 */
public interface RedeemResponseReceiver {

    void onRedeemResponseReceived(RedeemResponse response);
}
