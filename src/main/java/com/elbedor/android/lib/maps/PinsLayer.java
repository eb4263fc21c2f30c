/*
 * Collects three groups of Overlay pins, saved places, search results and the selected place, and
 * after every change republishes them all together to an OverlayDisplay, rebuilding the label
 * lookup that getOverlay answers taps from. Search pins come from PoiProvider's remembered
 * results, so the query must already have been run there; saved places come from HubDb.
 */
package com.elbedor.android.lib.maps;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;

import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.model.GeoPoint;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.interfaces.OverlayDisplay;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pins over the map: the saved places of the shown map (those with an enabled label, or all
 * without a label filter), the results of the latest in-guide search, and the selected place.
 * Each pin has a label of its own by which a tap finds it.
 */
public class PinsLayer {

    /**
     * Search results closer than this many pixels to a shown one are left out.
     */
    private static final int DECLUTTER_PIXELS = 24;

    /**
     * Shared by every layer and thread and starting at 1, so labels are unique within the process.
     */
    private static final AtomicInteger nextLabel = new AtomicInteger(1);

    private final Context context;
    private final OverlayDisplay display;
    /**
     * Holds only what the latest publish sent to the display; a label from an earlier publish
     * finds nothing.
     */
    private final HashMap<Integer, Overlay> overlaysByLabel = new HashMap<>();
    private List<Overlay> saves = new ArrayList<>();
    private List<Overlay> pois = new ArrayList<>();
    private Overlay selected;

    public PinsLayer(Context context, OverlayDisplay display) {
        this.context = context;
        this.display = display;
    }

    public static int getNewLabel() {
        return nextLabel.getAndIncrement();
    }

    public void destroy() {
        // Clears without publishing, so nothing is sent to the display.
        saves.clear();
        pois.clear();
        selected = null;
        overlaysByLabel.clear();
    }

    /**
     * Shows the results of the search named by the bundle (its "query"). At zoom 0 the map moves
     * to show them all; a known accuracy (metres per pixel) leaves out results that would cover
     * each other.
     */
    public void showPoiOverlay(Bundle bundle, int zoom, double accuracy, int mapId) {
        // Cleared even without a query, so a null bundle or query removes the shown results.
        pois = new ArrayList<>();
        String query = bundle != null ? bundle.getString(SearchManager.QUERY) : null;
        if (query != null) {
            for (SortedPoi result : PoiProvider.getInstance(context).getRememberedResults(query)) {
                // Results without an object, or from another map, are skipped.
                if (result.poi == null || result.poi.getMapId() != mapId) {
                    continue;
                }
                // An address result is placed at its house number rather than at its street.
                GeoPoint point = result.address != null ? result.address.getPoint() : result.poi.getPoint();
                // Compared only with results already kept, so earlier ones in the remembered order
                // win. Example: at 2 metres per pixel the limit is 48 m, and a result 30 m from a
                // kept one is dropped.
                if (accuracy > 0 && coversOther(point, accuracy)) {
                    continue;
                }
                Overlay o = new Overlay();
                o.setType(Overlay.Type.POIPIN);
                o.setId(result.poi.getId());
                o.setMapID(mapId);
                o.setLabel(getNewLabel());
                o.setName(result.getIName());
                o.setLat(point.getLatitude());
                o.setLng(point.getLongitude());
                pois.add(o);
            }
            if (zoom == 0 && !pois.isEmpty()) {
                showAll(pois);
            }
        }
        publish();
    }

    private boolean coversOther(GeoPoint point, double accuracy) {
        for (Overlay o : pois) {
            if (point.distanceToMeters(new GeoPoint(o.getLat(), o.getLng())) < DECLUTTER_PIXELS * accuracy) {
                return true;
            }
        }
        return false;
    }

    private void showAll(List<Overlay> overlays) {
        // The extremes start inverted so the first pin sets all four bounds; a single pin gives a
        // rectangle of zero size.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (Overlay o : overlays) {
            minLat = Math.min(minLat, o.getLat());
            maxLat = Math.max(maxLat, o.getLat());
            minLng = Math.min(minLng, o.getLng());
            maxLng = Math.max(maxLng, o.getLng());
        }
        CamProperties cam = display.getCamPropertiesForRectangle(minLat, maxLat, minLng, maxLng);
        // The display may return null, and the camera then stays where it is.
        if (cam != null) {
            display.displayMap(cam);
        }
    }

    /**
     * Shows the saved places of the map unless the user switched saves off; reload reads them
     * from the hub database again.
     */
    public void showSavesIfEnabled(int mapId, boolean reload) {
        if (!PreferenceHelper.getInstance(context).isShowSavesOnMap()) {
            saves = new ArrayList<>();
        } else if (reload || saves.isEmpty()) {
            saves = new ArrayList<>();
            for (MapObject mo : HubDb.queryMapObjectsEnabled(context.getContentResolver(), mapId)) {
                // Only objects that list this map are kept, in addition to the query's own
                // selection by map id.
                if (mo.getMapIds().contains(mapId)) {
                    saves.add(mo.toOverlay());
                }
            }
        }
        publish();
    }

    public void hideSavesAndPois() {
        saves = new ArrayList<>();
        pois = new ArrayList<>();
        publish();
    }

    /**
     * The selected place gets a pin of its own on top, which a tap passes through.
     */
    public void showSelectedMapObject(MapObject mapObject) {
        selected = mapObject.toOverlay();
        selected.setClickable(false);
        publish();
    }

    public void hideSelectedMapObject() {
        selected = null;
        publish();
    }

    public Overlay getOverlay(int label) {
        return overlaysByLabel.get(label);
    }

    private void publish() {
        // The display receives saves first, then results, then the selected pin last.
        List<Overlay> shown = new ArrayList<>(saves);
        shown.addAll(pois);
        if (selected != null) {
            shown.add(selected);
        }
        // Rebuilt each time so getOverlay answers only for pins on screen; two pins with the same
        // label would leave the later one.
        overlaysByLabel.clear();
        for (Overlay o : shown) {
            overlaysByLabel.put(o.getLabel(), o);
        }
        display.displayOverlays(shown, false);
    }
}
