/*
 * The host system's part that Robolectric leaves out: it finds the app's services by the intent
 * filters and meta-data of the manifest, and creates and binds them as the system would, one
 * instance per running application. Used by HostAccountManager and HostContentResolver.
 */
package com.elbedor.standin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class HostServices {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static Application application;
    private static final Map<String, IBinder> bound = new HashMap<>();
    private static final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private static int startId;

    private static void forApplication(Application app) {
        if (app != application) {
            application = app;
            bound.clear();
            started.clear();
        }
    }

    /**
     * Runs the startService calls the app has made since the last call: a service is created on its
     * first start and gets every start command, as the system does. Call on the main thread.
     */
    public static synchronized void startRequested() {
        Application app = RuntimeEnvironment.getApplication();
        forApplication(app);
        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = started.get(name);
            if (service == null) {
                try {
                    // A service started here stays in the started map and is never destroyed, even
                    // after it calls stopSelf, unlike the system, which calls onDestroy once a
                    // stopped service has no bindings.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(name, service);
            }
            // startId counts across every service and every application, unlike the system, where
            // each service's start ids begin at 1 and count only that service's own starts.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Binds the service that handles the action and whose meta-data XML (named like the action)
     * has the attribute with the value, e.g. the sync adapter of an authority.
     */
    public static IBinder bind(String action, String attribute, String value) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        for (ResolveInfo info : services) {
            if (!value.equals(metaDataAttribute(app, info, action, attribute))) {
                continue;
            }
            String name = info.serviceInfo.name;
            IBinder binder;
            synchronized (HostServices.class) {
                forApplication(app);
                binder = bound.get(name);
            }
            if (binder == null) {
                // created without holding the lock, which the main thread may need meanwhile
                binder = onMainThread(name, intent);
                synchronized (HostServices.class) {
                    IBinder first = bound.putIfAbsent(name, binder);
                    binder = first != null ? first : binder;
                }
            }
            return binder;
        }
        return null;
    }

    /**
     * Services are created on the main thread, as the system does; a caller on another thread
     * waits for it.
     */
    private static IBinder onMainThread(final String name, final Intent intent) {
        final IBinder[] binder = new IBinder[1];
        final RuntimeException[] failure = new RuntimeException[1];
        final CountDownLatch done = new CountDownLatch(1);
        Runnable create = new Runnable() {
            @Override
            public void run() {
                try {
                    Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                    binder[0] = Robolectric.buildService(cls, intent).create().get().onBind(intent);
                } catch (ClassNotFoundException | RuntimeException e) {
                    failure[0] = new IllegalStateException(e);
                }
                done.countDown();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            create.run();
        } else {
            new Handler(Looper.getMainLooper()).post(create);
            try {
                done.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return binder[0];
    }

    private static String metaDataAttribute(Application app, ResolveInfo info, String metaName, String attribute) {
        try (XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), metaName)) {
            if (parser == null) {
                return null;
            }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    int res = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
                    return res != 0 ? app.getString(res) : parser.getAttributeValue(ANDROID_NS, attribute);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
