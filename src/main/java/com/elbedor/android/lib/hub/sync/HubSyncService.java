/*
 * Shares one HubSyncAdapter, kept in a static field, across all instances of the service.
 */
package com.elbedor.android.lib.hub.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the hub's sync adapter (HubSyncAdapter) to the system's sync manager. One adapter serves
 * the process.
 */
public class HubSyncService extends Service {

    private static final Object lock = new Object();
    private static HubSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock keeps two onCreate calls from each building an adapter; the application context
        // keeps the adapter from holding this service.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new HubSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
