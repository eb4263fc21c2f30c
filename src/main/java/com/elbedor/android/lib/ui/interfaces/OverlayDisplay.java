/*
 * Contract for a map view that draws overlay pins and places its camera, either at given camera
 * properties or at one computed from a latitude/longitude rectangle.
 */
package com.elbedor.android.lib.ui.interfaces;

import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.Collection;

/**
 * A map that shows overlay pins and can move its camera to show them.
 */
public interface OverlayDisplay {

    /**
     * When the flag is set the camera is moved so the given overlays are in view.
     */
    void displayOverlays(Collection<Overlay> overlays, boolean moveMapToShowOverlays);

    /**
     * The camera that shows the rectangle, null if the map cannot tell yet.
     */
    CamProperties getCamPropertiesForRectangle(double minLat, double maxLat, double minLng, double maxLng);

    /**
     * Metres per pixel at the zoom level, -1 if the map cannot tell yet.
     */
    double getAccuracyForZoomlevel(int zoomlevel);

    void displayMap(CamProperties camProperties);
}
