/*
 * Builds a POST request to voucher/redeem whose exposed code field forms the body; the code is
 * sent exactly as passed, with no trimming.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.RedeemVoucherResponse;
import com.google.gson.annotations.Expose;

/**
 * Redeems a voucher code with the hub; the body is {"code": ...}.
 */
public class RedeemVoucherRequest extends ElbedorHubRequest<RedeemVoucherResponse> {

    @Expose
    private final String code;

    public RedeemVoucherRequest(String code, Response.Listener<RedeemVoucherResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "voucher/redeem", RedeemVoucherResponse.class, listener, errorListener);
        this.code = code;
    }
}
