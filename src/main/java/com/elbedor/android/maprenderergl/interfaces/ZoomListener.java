/*
 * Receives the zoom level and its accuracy; implementations must handle calls from any thread.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Told when the camera's zoom level changes; may be called off the UI thread.
 */
public interface ZoomListener {

    void onChangedZoomlevel(int zoomlevel, double accuracy);
}
