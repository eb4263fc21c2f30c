/*
 * Checks that PinsLayer turns saved places and search results into map overlays and hands them to
 * an OverlayDisplay. The anonymous display keeps the last collection it was given in shown and the
 * last camera move in movedTo, so each assertion reads what the layer displayed most recently. The
 * test runs in a fixed order: it saves places through HubDb, shows the saves, narrows them with a
 * label, adds search results from PoiProvider, marks a selection and then hides everything. Each
 * step builds on the pin set the previous step left.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.os.Bundle;

import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity.Pagination;
import com.elbedor.android.lib.ui.interfaces.OverlayDisplay;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PinsLayerTest extends GuideDownloads {

    /**
     * Cleared and refilled on every displayOverlays call, so its size is always the pin count of
     * the latest call, not a running total.
     */
    private final List<Overlay> shown = new ArrayList<>();
    /**
     * Set only by displayMap; it stays null until the layer asks the map to move.
     */
    private CamProperties movedTo;

    private final OverlayDisplay display = new OverlayDisplay() {
        @Override
        public void displayOverlays(Collection<Overlay> overlays, boolean moveMapToShowOverlays) {
            shown.clear();
            shown.addAll(overlays);
        }

        @Override
        public CamProperties getCamPropertiesForRectangle(double minLat, double maxLat, double minLng, double maxLng) {
            // Centres the camera on the middle of the rectangle at a fixed zoom of 14; for
            // latitudes 48.1 to 48.3 the centre latitude is 48.2.
            return new CamProperties((minLat + maxLat) / 2, (minLng + maxLng) / 2, 14, 0, 0);
        }

        @Override
        public double getAccuracyForZoomlevel(int zoomlevel) {
            // The same accuracy is returned for every zoom level.
            return 1;
        }

        @Override
        public void displayMap(CamProperties camProperties) {
            movedTo = camProperties;
        }
    };

    /**
     * Reads the new row id from the last path segment of the URI that HubDb returns, and writes it
     * back into the object so that later label links can use cafe.getId().
     */
    private long save(MapObject place) {
        ContentResolver cr = app().getContentResolver();
        long id = Long.parseLong(HubDb.insertOrUpdateMapObject(cr, place, false).getLastPathSegment());
        place.setId(id);
        return id;
    }

    @Test
    public void savedPlacesAndSearchResultsBecomePinsThatTheirLabelsFind() throws Exception {
        startService();
        // The guide is downloaded before the layer is built and before getPoi is asked for object
        // 11013 of that guide.
        download(1101, true, false);
        PinsLayer pins = new PinsLayer(app(), display);
        MapObject cafe = new MapObject(1101, PoiProvider.getInstance().getPoi(1101, 11013), null, null, true);
        save(cafe);
        save(new MapObject(1101, "Our flat", 48.20, 16.36, true));

        pins.showSavesIfEnabled(1101, true);
        assertEquals(2, shown.size());
        // The order of the two pins is not relied on; the café's pin is picked by its name.
        Overlay cafePin = shown.get(0).getName().equals("Café Central") ? shown.get(0) : shown.get(1);
        assertEquals(Overlay.Type.POISAVE_CAT_02, cafePin.getType());
        // a place of a top-level category gets the generic pin
        assertEquals(Overlay.Type.POIPIN, PoiProvider.getInstance().getPoiType(10).getOverlayType());
        // getOverlay, given a pin's label, gives back that same pin.
        assertEquals(cafePin, pins.getOverlay(cafePin.getLabel()));

        // a label filter keeps only the places with an enabled label
        long label = Long.parseLong(HubDb.insertOrUpdateLabel(app().getContentResolver(), new Label("Coffee", true), false).getLastPathSegment());
        HubDb.insertOrUpdateMapObjectLabel(app().getContentResolver(), cafe.getId(), label, true);
        // The flat has no label, so showing the saves again drops the count from 2 to 1.
        pins.showSavesIfEnabled(1101, true);
        assertEquals(1, shown.size());

        PoiProvider.getInstance().processSearchRequest("Sights", 1101, null, Pagination.FirstPage);
        Bundle search = new Bundle();
        search.putString(SearchManager.QUERY, "Sights");
        pins.showPoiOverlay(search, 0, -1, 1101);
        // The search results join the saved pin that is still shown: 1 saved plus the 2 hits for
        // "Sights" makes 3.
        assertEquals(3, shown.size());
        // displayMap was called, so showing the results also moved the camera.
        assertNotNull(movedTo);
        // The saved pin comes first, so index 1 is one of the two search hits.
        Overlay result = shown.get(1);
        assertEquals(Overlay.Type.POIPIN, result.getType());
        assertTrue(result.getId() == 11011 || result.getId() == 11014);

        pins.showSelectedMapObject(cafe);
        // The selected place's pin is added last and is the only one checked for clickability.
        assertFalse(shown.get(shown.size() - 1).isClickable());

        pins.hideSavesAndPois();
        pins.hideSelectedMapObject();
        // The two hide calls together leave the display with no overlays.
        assertTrue(shown.isEmpty());
        PreferenceHelper.getInstance(app()).setShowSavesOnMap(false);
        // With the preference off, showSavesIfEnabled displays nothing even though saved places
        // exist.
        pins.showSavesIfEnabled(1101, true);
        assertTrue(shown.isEmpty());
    }
}
