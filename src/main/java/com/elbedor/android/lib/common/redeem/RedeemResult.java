/*
 * Read through RedeemResponse.getResult(). The five REDEEM_INVALID values are kept apart from
 * REDEEM_OK by name.
 */
package com.elbedor.android.lib.common.redeem;

/**
 * The outcome of redeeming a code or a promotion.
 */
public enum RedeemResult {
    REDEEM_OK,
    REDEEM_INVALID,
    REDEEM_INVALID_EXPIRED,
    REDEEM_INVALID_OBSOLETE,
    REDEEM_INVALID_REUSE,
    REDEEM_INVALID_OWN,
    REDEEM_UNCKECKED
}
