/*
 * Immutable result of a tap, built only through factories. The has-flags say which of the id and
 * pin-label fields carry meaning, since unset ones read 0.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * What the user tapped on the map: a map object with its id, or an overlay pin by its label.
 */
public class TouchableItem {

    private final int mapID;
    private final long id;
    private final boolean hasID;
    private final int pinLabel;
    private final boolean hasPinLabel;

    private TouchableItem(int mapID, long id, boolean hasID, int pinLabel, boolean hasPinLabel) {
        this.mapID = mapID;
        this.id = id;
        this.hasID = hasID;
        this.pinLabel = pinLabel;
        this.hasPinLabel = hasPinLabel;
    }

    /**
     * A tapped overlay pin.
     */
    public static TouchableItem forPinLabel(int pinLabel) {
        // Carries no map id or object id, so hasID() is false and both read 0.
        return new TouchableItem(0, 0, false, pinLabel, true);
    }

    public boolean hasID() {
        return hasID;
    }

    public int getMapID() {
        return mapID;
    }

    public long getId() {
        return id;
    }

    public boolean hasPinLabel() {
        return hasPinLabel;
    }

    public int getPinLabel() {
        return pinLabel;
    }

    @Override
    public String toString() {
        // Anything without an id prints as a pin.
        return hasID ? "TouchableItem{map " + mapID + ", id " + id + "}" : "TouchableItem{pin " + pinLabel + "}";
    }
}
