/*
 * Sends a GET to "oauth/token" without the device and app installation tokens and parses the reply
 * into TokenResponse. The caller chooses whether the access token, the refresh token or no token
 * goes into the Authorization header. The authorization flag is passed as true, so getHeaders
 * always calls the override below, and that override decides whether the header is added.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TokenRequest extends ElbedorHubRequest<TokenResponse> {

    public enum TokenType {ACCESS, REFRESH, NONE};

    /**
     * Assigned after the superclass constructor returns, but only read when Volley calls
     * getHeaders, by which time it is already set.
     */
    TokenType tokenTypeToInclude = null;

    public TokenRequest(TokenType tokenTypeToInclude, Response.Listener<TokenResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "oauth/token", TokenResponse.class, listener, errorListener, true, false, false);
        this.tokenTypeToInclude = tokenTypeToInclude;
    }

    @Override
    protected void addAuthorizationHeader(Map<String, String> headers) throws AuthFailureError {

        String authToken;

        // NONE returns without adding a header, so the request then carries only the user-agent
        // and language headers.
        switch(tokenTypeToInclude) {
            case ACCESS:
                authToken = hub.getAccessToken();
                break;
            case REFRESH:
                authToken = hub.getRefreshToken();
                break;
            case NONE:
            default:
                return;
        }

        if( StringUtils.isEmpty(authToken)) {
            throw new AuthFailureError("Could not get an auth token");
        }

        // Both ACCESS and REFRESH tokens go out with the refresh template, so the token "abc"
        // becomes "Refresh abc".
        headers.put(HEADER_AUTHORIZATION_KEY, String.format( HEADER_AUTHORIZATION_VALUE_REFRESH_TOKEN_TEMPLATE, authToken));
    }


}
