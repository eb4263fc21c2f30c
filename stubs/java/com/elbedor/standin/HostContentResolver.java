/*
 * The host's part of ContentResolver that Robolectric's ShadowContentResolver leaves out: a
 * requested sync runs the authority's sync adapter, the service the manifest declares for it
 * (through its ISyncAdapter binder), on the adapter's own thread; a request that meets a running
 * sync runs after it. Everything else stays Robolectric's, which still records the request.
 */
package com.elbedor.standin;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    private static Application countedApp;
    private static AtomicInteger openSyncs = new AtomicInteger();

    /**
     * How many syncs the running application requested and that have not finished yet, those
     * waiting for a running one included.
     */
    public static synchronized int getOpenSyncs() {
        return countedApp == RuntimeEnvironment.getApplication() ? openSyncs.get() : 0;
    }

    @Implementation
    protected static void requestSync(final Account account, final String authority, final Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        IBinder binder = HostServices.bind("android.content.SyncAdapter", "contentAuthority", authority);
        if (binder == null) {
            return;
        }
        final Application app = RuntimeEnvironment.getApplication();
        final AtomicInteger open;
        synchronized (HostContentResolver.class) {
            if (countedApp != app) {
                countedApp = app;
                openSyncs = new AtomicInteger();
            }
            open = openSyncs;
        }
        open.incrementAndGet();
        // the adapter takes sync requests from the system only
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            // The adapter is started before requestSync returns, and a failure in reaching it is
            // thrown to the caller as IllegalStateException, unlike ContentResolver, which only
            // passes the request on to the system's sync manager.
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    if (app == RuntimeEnvironment.getApplication() && result.syncAlreadyInProgress) {
                        // as the system does, a request that meets a running sync runs after it
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestSync(account, authority, extras);
                                open.decrementAndGet();
                            }
                        }, 50);
                    } else {
                        open.decrementAndGet();
                    }
                }
            }, authority, account, extras);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBinder.reset();
        }
    }
}
