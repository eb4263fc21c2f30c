/*
 * Callback fired, with no details, on each touch of the map.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Told about every touch of the map.
 */
public interface TouchNotifiable {

    void notifyOnTouch();
}
