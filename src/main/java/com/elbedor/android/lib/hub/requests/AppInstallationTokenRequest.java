/*
 * Builds a GET request to appinstallation/token whose answer is read into an
 * AppInstallationTokenResponse. Its three flags match DeviceTokenRequest's except the second,
 * which is true here.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.AppInstallationTokenResponse;

/**
 * Asks the hub for the token of this app installation, on the device named by its device token.
 */
public class AppInstallationTokenRequest extends ElbedorHubRequest<AppInstallationTokenResponse> {

    public AppInstallationTokenRequest(Response.Listener<AppInstallationTokenResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "appinstallation/token", AppInstallationTokenResponse.class, listener, errorListener, false, true, false);
    }
}
