/*
 * Mutable description of one pin, filled through setters and handed to
 * OverlayDisplay.displayOverlays. A tap on a pin comes back as a TouchableItem carrying only the
 * pin's label, so the label is what links a pin back to its data.
 */
package com.elbedor.android.maprenderergl.entities;

/**
 * A pin drawn over the map: a dropped pin, a search result or a saved place of a category. The
 * label identifies it when it is tapped.
 */
public class Overlay {

    /**
     * Pin kinds; the saved-place categories run from 01 to 10 and then 14.
     */
    public enum Type {
        USERPIN,
        POIPIN,
        POISAVE_CAT_01,
        POISAVE_CAT_02,
        POISAVE_CAT_03,
        POISAVE_CAT_04,
        POISAVE_CAT_05,
        POISAVE_CAT_06,
        POISAVE_CAT_07,
        POISAVE_CAT_08,
        POISAVE_CAT_09,
        POISAVE_CAT_10,
        POISAVE_CAT_14
    }

    private Type type;
    private long id;
    private int mapID;
    /**
     * Matched against TouchableItem.getPinLabel on a tap, so each pin shown at the same time needs
     * its own label to be told apart.
     */
    private int label;
    private String name;
    private double lat;
    private double lng;
    /**
     * Pins take taps unless a caller opts out.
     */
    private boolean clickable = true;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMapID() {
        return mapID;
    }

    public void setMapID(int mapID) {
        this.mapID = mapID;
    }

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public String toString() {
        // Lat and lng are left out of the printed form.
        return "Overlay{" + type + ", id=" + id + ", map=" + mapID + ", label=" + label + ", '" + name + "'}";
    }
}
