/*
 * Gson fills appInstallationToken from the answer to AppInstallationTokenRequest; it stays null if
 * the JSON lacks it.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * The token that identifies this installation of the app to the hub.
 */
public class AppInstallationTokenResponse extends ElbedorHubResponse {

    @Expose
    String appInstallationToken;

    public String getAppInstallationToken() {
        return appInstallationToken;
    }
}
