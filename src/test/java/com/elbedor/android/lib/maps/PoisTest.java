/*
 * Exercises PoiProvider on downloaded guides in two storage formats. It covers lookup by id and by
 * article file name, text search with paging, ordering by distance, wiki articles,
 * recommendations, street addresses and add-on objects. setUp starts the service and takes the
 * shared PoiProvider before each test. Each test then downloads its guide first, because every
 * query names a guide id that must already be on the device.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbedor.android.lib.model.GeoPoint;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity.Pagination;

import org.junit.Before;
import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PoisTest extends GuideDownloads {

    /**
     * The shared PoiProvider instance, fetched again in setUp before each test.
     */
    private PoiProvider pois;

    @Before
    public void setUp() {
        startService();
        pois = PoiProvider.getInstance();
    }

    /**
     * Collects the result ids into a set, so assertions about which objects match do not depend on
     * ranking order.
     */
    private static Set<Long> ids(List<SortedPoi> results) {
        Set<Long> ids = new HashSet<>();
        for (SortedPoi result : results) {
            ids.add(result.poi.getId());
        }
        return ids;
    }

    @Test
    public void aNewFormatGuidesObjectsByIdCategoryTextAndDistance() throws Exception {
        download(1101, true, true);
        Poi cafe = pois.getPoi(1101, 11013);
        assertEquals("Café Central", cafe.getName());
        assertEquals("Café", cafe.getType().getName());
        assertEquals("Innere Stadt", cafe.getBoundary().getName());

        // The category search "Sights" returns exactly objects 11011 and 11014, compared as a set.
        assertEquals(new HashSet<>(java.util.Arrays.asList(11011L, 11014L)), ids(pois.processSearchRequest("Sights", 1101, null, Pagination.FirstPage)));
        // accents and case do not matter, whole words rank first
        assertEquals(11013L, pois.processSearchRequest("cafe central", 1101, null, Pagination.FirstPage).get(0).poi.getId());

        // When a location is given, each result carries a distance and the nearest hotel comes
        // first.
        List<SortedPoi> nearest = pois.processSearchRequest("hotel", 1101, new GeoPoint(48.2102, 16.3718), Pagination.FirstPage);
        assertEquals(11016L, nearest.get(0).poi.getId());
        // The first two results are in ascending order of distance.
        assertTrue(nearest.get(0).getDistance() < nearest.get(1).getDistance());

        Poi cathedral = pois.getPoi(1101, 11011);
        assertTrue(cathedral.hasWikiBody());
        // getIUri gives the article's file name for the guide, the same kind of name that
        // getPoiByFilename takes.
        assertEquals("St._Stephen_s_Cathedral.html", pois.getWikipediaEntry(1101, 11011, null).getIUri(1101));
        assertEquals(11014L, pois.getPoiByFilename(1101, "Sch_nbrunn_Palace.html").poi.getId());
        // loadRecommendationsForPoi fills the Poi passed in, and the test then reads the list back
        // with getRecommendations.
        pois.loadRecommendationsForPoi(cathedral, 0);
        assertEquals(2, cathedral.getRecommendations().size());
        assertNotNull(pois.getPoi(1101, 11012).getAddonEntry());
    }

    @Test
    public void aNewFormatGuideAnswersInPages() throws Exception {
        download(1202, true, false);
        // The first page holds 50 results; NextPage returns the remaining 10 of the 60 matches.
        assertEquals(50, pois.processSearchRequest("stall", 1202, null, Pagination.FirstPage).size());
        assertEquals(10, pois.processSearchRequest("stall", 1202, null, Pagination.NextPage).size());
        // Remembered results build up across pages: 50 plus 10 gives 60.
        assertEquals(60, pois.getRememberedResults("stall").size());
        // a new first page starts over
        assertEquals(50, pois.processSearchRequest("stall", 1202, null, Pagination.FirstPage).size());
        // After the new first page, only that page's 50 results are remembered.
        assertEquals(50, pois.getRememberedResults("stall").size());
    }

    @Test
    public void anOldFormatGuidesObjectsAddressesAndArticles() throws Exception {
        download(1102, true, true);
        Poi birthplace = pois.getPoi(1102, 11021);
        assertEquals("Mozarts Geburtshaus", birthplace.getName());
        assertEquals("Museum", birthplace.getType().getName());
        assertEquals("Mozart_s_Birthplace.html", pois.getWikipediaEntry(1102, 11021, null).getIUri(1102));
        assertTrue(birthplace.hasWikiBody());

        assertEquals(new HashSet<>(java.util.Arrays.asList(11022L, 11024L)), ids(pois.processSearchRequest("Sights", 1102, null, Pagination.FirstPage)));
        // In an old-format guide a search can match a street address, and the result carries the
        // address row it came from.
        List<SortedPoi> street = pois.processSearchRequest("Getreidegasse 9", 1102, null, Pagination.FirstPage);
        assertEquals("Getreidegasse 9", street.get(0).getIName());
        // The match is address row 2 of the guide.
        assertEquals(2, street.get(0).address.getRowId());
        Poi road = pois.getPoi(1102, 11023);
        // findAddress looks up a house number on a road object and gives back that address with
        // its label.
        assertEquals("Getreidegasse 3", pois.findAddress(1102, road, "3").getLabel());
        // getAddress takes an index on the road object; the latitude is compared within 1e-6.
        assertEquals(47.8004, pois.getAddress(1102, road, 1).getLatitude(), 1e-6);
    }

    @Test
    public void anOldFormatGuidesAddOnObjectsJoinItsObjects() throws Exception {
        download(1201, true, false);
        // the add-on object took over the object it overlaps, and its own object was added
        assertEquals("Calangute Beach", pois.getPoi(1201, 12099).getName());
        assertEquals("Beach Shack Sunset", pois.getPoi(1201, 12098).getName());
        // An article file name that no object has gives null rather than throwing.
        assertNull(pois.getPoiByFilename(1201, "Nowhere.html"));
    }
}
