/*
 * Creates one HubAuthenticator per service instance and returns its binder to every client that
 * binds.
 */
package com.elbedor.android.lib.hub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the hub account's authenticator (HubAuthenticator) to the system's AccountManager.
 */
public class HubAuthenticatorService extends Service {

    private HubAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made here because the system calls onCreate before onBind.
        authenticator = new HubAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
