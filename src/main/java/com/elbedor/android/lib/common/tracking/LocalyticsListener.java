/*
 * tagEvent() packs the attributes into a map and hands them to Localytics. When this object is
 * registered as Localytics' listener, localyticsDidTagEvent() forwards each tagged event to Google
 * Analytics under the category "localytics".
 */
package com.elbedor.android.lib.common.tracking;

import com.localytics.android.AnalyticsListener;
import com.localytics.android.Localytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags the app's events with Localytics and, as its listener, mirrors every tagged event to
 * Google Analytics.
 */
public class LocalyticsListener implements AnalyticsListener {

    private static LocalyticsListener instance;

    public static synchronized LocalyticsListener getInstance() {
        if (instance == null) {
            instance = new LocalyticsListener();
        }
        return instance;
    }

    /**
     * The attributes come as name, value, name, value...; a name without a value is dropped.
     */
    public void tagEvent(String eventName, String... keyValuePairs) {
        Map<String, String> attributes = new HashMap<>();
        // For ("a", "1", "b") the loop stops before "b", giving {a=1}. A repeated name keeps its
        // last value.
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            attributes.put(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        Localytics.tagEvent(eventName, attributes);
    }

    @Override
    public void localyticsDidTagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease) {
        // The attribute map becomes the label through String.valueOf, for example "{a=1}"; a null
        // map gives "null".
        GoogleAnalyticsTracking.event("localytics", eventName, String.valueOf(attributes), customerValueIncrease);
    }
}
