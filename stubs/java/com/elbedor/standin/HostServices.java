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
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostServices {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static Application application;
    private static final Map<String, IBinder> bound = new HashMap<>();

    /**
     * Binds the service that handles the action and whose meta-data XML (named like the action)
     * has the attribute with the value, e.g. the sync adapter of an authority.
     */
    public static synchronized IBinder bind(String action, String attribute, String value) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            bound.clear();
        }
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        for (ResolveInfo info : services) {
            if (!value.equals(metaDataAttribute(app, info, action, attribute))) {
                continue;
            }
            String name = info.serviceInfo.name;
            IBinder binder = bound.get(name);
            if (binder == null) {
                try {
                    Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                    Service service = Robolectric.buildService(cls, intent).create().get();
                    binder = service.onBind(intent);
                    bound.put(name, binder);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return binder;
        }
        return null;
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
