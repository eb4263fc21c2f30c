/*
 * Answers AccountManager's token requests for the hub account type by returning a cached token or
 * fetching new ones from the hub. getAuthToken is the only real operation: on a cache miss it
 * issues a blocking token request, stores the returned access and refresh tokens plus user id and
 * expiry on the account, and returns the requested one. ElbedorHub reaches this class through
 * AccountManager.getAuthToken, and invalidateAccessToken() empties the cache so the next call
 * lands here; every other operation returns null or throws UnsupportedOperationException.
 */
package com.elbedor.android.lib.hub;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.elbedor.android.lib.BuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.requests.TokenRequest;
import com.elbedor.android.lib.hub.responses.TokenResponse;

public class HubAuthenticator extends AbstractAccountAuthenticator {

    private AccountManager accountManager = null;
    private RequestQueue requestQueue = null;

    public HubAuthenticator(Context context) {
        super(context);

        Logger.v("HubAuthenticator.ctor");
        this.requestQueue = Volley.newRequestQueue(context);
        this.accountManager = AccountManager.get(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Logger.v("HubAuthenticator.editProperties");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Logger.v("HubAuthenticator.addAccount");
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        Logger.v("HubAuthenticator.confirmCredentials");
        return null;
    }

    /**
     * An empty token is reported as an error bundle rather than an exception, so
     * ElbedorHub.fetchToken() sees no KEY_AUTHTOKEN and returns null.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Logger.v("HubAuthenticator.getAccessToken");

        String authToken = accountManager.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {

            boolean accessTokenRequested = ElbedorHub.ELBEDOR_TOKEN_TYPE_ACCESS.equals(authTokenType);
            boolean refreshTokenRequested = ElbedorHub.ELBEDOR_TOKEN_TYPE_REFRESH.equals(authTokenType);

            try {

                // get refresh token
                String refreshToken = refreshTokenRequested ? null : accountManager.peekAuthToken(account, ElbedorHub.ELBEDOR_TOKEN_TYPE_REFRESH);
                // make request to retrieve tokens
                RequestFuture<TokenResponse> future = RequestFuture.newFuture();
                // A refresh-based request is made only for an access token with a cached refresh
                // token; every other case, including asking for the refresh token, sends a NONE
                // request.
                TokenRequest request = new TokenRequest(accessTokenRequested && !TextUtils.isEmpty(refreshToken) ? TokenRequest.TokenType.REFRESH : TokenRequest.TokenType.NONE, future, future);
                requestQueue.add(request);
                // Blocks until the response or error arrives; an error is thrown here and lands in
                // the catch, leaving authToken empty.
                TokenResponse tokenResponse = future.get();

                if (tokenResponse != null) {
                    String _accessToken = tokenResponse.getAccessToken();
                    String _refreshToken = tokenResponse.getRefreshToken();
                    Long _userId = tokenResponse.getUserId();
                    Long _expiresIn = tokenResponse.getExpiresIn();

                    // Every value in the response is stored, not just the requested type, so one
                    // request fills both token caches and the user id read by peekUserId().
                    if (_accessToken != null) {
                        accountManager.setAuthToken(account, ElbedorHub.ELBEDOR_TOKEN_TYPE_ACCESS, _accessToken);
                    }
                    if (_refreshToken != null) {
                        accountManager.setAuthToken(account, ElbedorHub.ELBEDOR_TOKEN_TYPE_REFRESH, _refreshToken);
                    }
                    if (_userId != null) {
                        accountManager.setUserData(account, ElbedorHub.KEY_USERID, _userId.toString());
                    }
                    if (_expiresIn != null) {
                        accountManager.setUserData(account, ElbedorHub.KEY_EXPIRESIN, _expiresIn.toString());
                    }

                    // An authTokenType that is neither access nor refresh still triggers the
                    // request and storage, but authToken stays empty, so an error is returned.
                    if (accessTokenRequested) {
                        authToken = _accessToken;
                    } else if (refreshTokenRequested) {
                        authToken = _refreshToken;
                    }
                }
            } catch (Exception e) {
                Logger.e("HubAuthenticator.getAuthToken", e);
            }
        }

        final Bundle result = new Bundle();

        if (TextUtils.isEmpty(authToken)) {
            // Error code -1 and a fixed message cover every failure path: no response, an
            // exception, or an empty token.
            result.putInt(AccountManager.KEY_ERROR_CODE, -1);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "An Error occurred while contacting the Hub");
        } else {
            // return the result to AccountManager
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account != null ? account.name : BuildConfig.ELBEDOR_ACCOUNT_NAME);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account != null ? account.type : BuildConfig.ELBEDOR_ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        }

        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        Logger.v("HubAuthenticator.getAuthTokenLabel");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Logger.v("HubAuthenticator.updateCredentials");
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        Logger.v("HubAuthenticator.hasFeatures");
        throw new UnsupportedOperationException();
    }
}
