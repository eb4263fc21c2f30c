/*
 * Holds three strings Gson reads from the voucher answer; the getters return them as read, null
 * for any field the JSON leaves out.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * An accepted voucher: its type (Const.VOUCHER_TYPE_*), a message to show or a page to open.
 */
public class RedeemVoucherResponse extends ElbedorHubResponse {

    @Expose
    String type;

    @Expose
    String msg;

    @Expose
    String url;

    public String getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }
}
