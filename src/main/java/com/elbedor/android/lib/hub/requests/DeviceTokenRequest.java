/*
 * Builds a GET request to device/token, passing false for all three flags of ElbedorHubRequest's
 * longer constructor.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.DeviceTokenResponse;

/**
 * Asks the hub for a new device token. It sends none of the token headers: it is how a device
 * gets its first one.
 */
public class DeviceTokenRequest extends ElbedorHubRequest<DeviceTokenResponse> {

    public DeviceTokenRequest(Response.Listener<DeviceTokenResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "device/token", DeviceTokenResponse.class, listener, errorListener, false, false, false);
    }
}
