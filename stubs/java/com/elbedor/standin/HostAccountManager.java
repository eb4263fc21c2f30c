/*
 * The host's part of AccountManager that Robolectric's ShadowAccountManager leaves out: a token
 * not yet stored is asked of the account type's authenticator, the service the manifest declares
 * for it (through its IAccountAuthenticator binder), on the calling thread when the result is
 * asked for. Everything else stays Robolectric's.
 */
package com.elbedor.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType, final Bundle options,
                                                        final boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        final IBinder binder = HostServices.bind(AccountManager.ACTION_AUTHENTICATOR_INTENT, "accountType", account.type);
        if (binder == null) {
            return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        }
        // the authenticator answers the system's account manager only
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The callback and handler are never used, so the callback is not called, unlike
        // AccountManager, which hands it the finished future.
        return new AccountManagerFuture<Bundle>() {
            private Bundle result;
            private String error;

            @Override
            public synchronized Bundle getResult() throws AuthenticatorException {
                if (result == null && error == null) {
                    try {
                        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                            @Override
                            public void onResult(Bundle value) {
                                result = value;
                            }

                            @Override
                            public void onRequestContinued() {
                            }

                            @Override
                            public void onError(int code, String message) {
                                error = message;
                            }
                        }, account, authTokenType, options != null ? options : new Bundle());
                    } catch (Exception e) {
                        error = String.valueOf(e);
                    }
                }
                if (result == null) {
                    throw new AuthenticatorException(error);
                }
                if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
                    throw new AuthenticatorException(result.getString(AccountManager.KEY_ERROR_MESSAGE));
                }
                return result;
            }

            @Override
            public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
                // The timeout is ignored and the call blocks until the authenticator answers,
                // unlike AccountManager's future, which gives up with OperationCanceledException
                // when the time is out.
                return getResult();
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Cancelling never succeeds here, while AccountManager's future can be cancelled
                // before it finishes.
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public synchronized boolean isDone() {
                return result != null || error != null;
            }
        };
    }
}
