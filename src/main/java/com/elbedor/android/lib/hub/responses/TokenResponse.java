/*
 * Holds the anonymous user's access and refresh tokens, user id and expiry. userId and expiresIn
 * are boxed Longs, so a missing JSON field stays null rather than becoming 0.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * The tokens of the anonymous hub user, from oauth/token.
 */
public class TokenResponse extends ElbedorHubResponse {

    @Expose
    String accessToken;

    @Expose
    String refreshToken;

    @Expose
    Long userId;

    @Expose
    Long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }
}
