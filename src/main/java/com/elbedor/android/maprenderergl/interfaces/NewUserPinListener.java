/*
 * Callback handed the GeoPoint where the user dropped a new pin.
 */
package com.elbedor.android.maprenderergl.interfaces;

import com.elbedor.android.maprenderergl.entities.GeoPoint;

/**
 * Told when the user drops a pin by a long press on the map.
 */
public interface NewUserPinListener {

    void onNewUserPinCreated(GeoPoint location);
}
