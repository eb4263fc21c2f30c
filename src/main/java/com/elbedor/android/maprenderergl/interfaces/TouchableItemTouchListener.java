/*
 * Callback handed a TouchableItem that describes the tapped map object or overlay pin.
 */
package com.elbedor.android.maprenderergl.interfaces;

import com.elbedor.android.maprenderergl.entities.TouchableItem;

/**
 * Told when the user taps an item of the map or an overlay pin.
 */
public interface TouchableItemTouchListener {

    void onTouchableItemTouched(TouchableItem item);
}
