/*
 * Created on first use and synchronized, so every thread gets the same instance. The context
 * argument is not used.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.Context;

import com.adjust.sdk.OnFinishedListener;

/**
 * Receives Adjust's tracking results.
 */
public class AdjustListener implements OnFinishedListener {

    private static AdjustListener instance;

    public static synchronized AdjustListener getInstance(Context context) {
        if (instance == null) {
            instance = new AdjustListener();
        }
        return instance;
    }
}
