/*
 * Stand-in for the Localytics SDK's AnalyticsListener (see Localytics.java).
 */
package com.localytics.android;

import java.util.Map;

/**
 * Only the tagged-event callback is declared here, whereas the SDK's listener also has session
 * callbacks.
 */
public interface AnalyticsListener {

    void localyticsDidTagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease);
}
