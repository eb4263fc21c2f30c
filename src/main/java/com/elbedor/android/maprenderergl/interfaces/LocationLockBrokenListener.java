/*
 * Callback fired, without arguments, when the user breaks a location lock.
 */
package com.elbedor.android.maprenderergl.interfaces;

/**
 * Told when the user moves the map away from a locked location.
 */
public interface LocationLockBrokenListener {

    void onLocationLockBroken();
}
