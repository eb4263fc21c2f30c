/*
 * Callback whose boolean answer decides whether native initialization goes ahead.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Asked before the native renderer is initialized; false aborts the initialization.
 */
public interface PreInitializationListener {

    boolean beforeNativeInitialization();
}
