/*
 * Gson fills deviceToken from the answer to DeviceTokenRequest; it stays null if absent.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * The token that identifies this device to the hub.
 */
public class DeviceTokenResponse extends ElbedorHubResponse {

    @Expose
    String deviceToken;

    public String getDeviceToken() {
        return deviceToken;
    }
}
