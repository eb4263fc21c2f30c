/*
 * Drives the in-guide search screen through Robolectric. Each test downloads a guide, starts the
 * map screen, points its camera at a spot and opens search from the map menu. It then types
 * queries and checks the two result tabs, best match and nearby. openSearch must run first because
 * it fills the map, searchScreen and search fields that every other helper reads. Results arrive
 * asynchronously, so checks wait with awaitResults or await before reading rows. Clicks are
 * checked through the intents the activity starts, except where a test builds the next screen
 * itself.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.hub.entities.HubUserFeature;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.GeoPoint;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.fragments.InGuideSearchResultFragment;
import com.elbedor.android.lib.ui.fragments.InGuideSearchResultListFragment;
import com.elbedor.android.maprenderergl.entities.CamProperties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class InGuideSearchTest extends AppScreens {

    /**
     * Map screen returned by startApp inside openSearch; its menu click and its recorded started
     * intent lead to the search screen.
     */
    private MapActivity map;
    /**
     * Controller kept beside the activity so a test can deliver a new intent to the running search
     * screen, as the suggestion test does with newIntent.
     */
    private ActivityController<InGuideSearchActivity> searchScreen;
    private InGuideSearchActivity search;

    /**
     * Opens the search from the map screen's menu, with the map on the guide's centre.
     */
    private void openSearch(int mapId, double lat, double lon, boolean located) throws Exception {
        // Order matters here: location is enabled and the guide downloaded before the app starts,
        // so the map opens with guide data. locate runs only when located is true; without a
        // position the nearby tab stays hidden.
        enableNetworkLocation();
        startService();
        download(mapId, true, false);
        map = startApp();
        if (located) {
            locate(lat, lon);
        }
        // Camera centre at zoom 14 on the given point; the nearby assertions below rely on results
        // being ordered by distance from this centre.
        map.getMapFragment().setMapViewCamProperties(new CamProperties(lat, lon, 14, 0, 0));
        shadowOf(map).clickMenuItem(R.id.menu_search);
        // The menu click only records the intent the map would start; building
        // InGuideSearchActivity from that intent runs the search screen with the extras the map
        // put in it.
        searchScreen = Robolectric.buildActivity(InGuideSearchActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        search = searchScreen.get();
        idle();
    }

    private void type(String query) throws Exception {
        // setQuery with submit false is enough for results to appear in the tests below, so the
        // screen reacts to text changes without a submit.
        SearchView box = find(search.getWindow().getDecorView(), SearchView.class);
        box.setQuery(query, false);
    }

    /**
     * The result list of a tab (0 best match, 1 nearby); null until the tab is there.
     */
    private ListView results(int tab) {
        ViewPager pager = (ViewPager) search.findViewById(R.id.pager);
        InGuideSearchResultListFragment page = ((InGuideSearchResultFragment.SectionsPagerAdapter) pager.getAdapter()).getRegisteredFragment(tab);
        // The pager creates its pages lazily, so the registered fragment or its view can still be
        // missing right after a query; returning null makes the awaitResults condition false
        // instead of throwing.
        if (page == null || page.getView() == null) {
            return null;
        }
        ListView list = (ListView) page.getView().findViewById(R.id.list);
        // Robolectric does not lay out list rows on its own; populateItems creates the child views
        // that getChildAt, performItemClick and the text helpers read.
        shadowOf(list).populateItems();
        return list;
    }

    private List<String> names(int tab, int textId) {
        return texts(results(tab), textId);
    }

    private void awaitResults(int tab, int count) throws Exception {
        // True only once the tab's list exists and its adapter holds exactly count rows, so an
        // older list of another size never satisfies it; results is called twice, populating the
        // list each time.
        await(() -> results(tab) != null && results(tab).getAdapter().getCount() == count);
    }

    @Test
    public void theGuidesTopCategoriesListItsPlacesOfAType() throws Exception {
        openSearch(1101, 48.2085, 16.3731, false);
        ListView categories = (ListView) search.findViewById(R.id.list);
        List<String> names = texts(categories, R.id.poi_category_tv);
        // indexOf gives -1 when the category is absent, and the assertion then prints the names
        // that were shown.
        int food = names.indexOf("Food & drink");
        assertTrue(names.toString(), food >= 0);
        // Clicking a category runs it as a query named after the category, and its places then
        // fill best-match tab 0.
        categories.performItemClick(categories.getChildAt(food), food, categories.getItemIdAtPosition(food));
        assertEquals("Food & drink", search.getCurrentSearchQuery());
        awaitResults(0, 1);
        assertEquals(List.of("Café Central"), names(0, R.id.item_list_poi_tv_name));
    }

    @Test
    public void aSearchListsBestMatchesAndNearbyPlacesWhichOpenTheirDetailOrTheMap() throws Exception {
        openSearch(1101, 48.2085, 16.3731, true);
        type("hotel");
        awaitResults(0, 2);
        awaitResults(1, 2);
        assertEquals(List.of("Hotel Sacher", "Hotel Wandl"), names(0, R.id.item_list_poi_tv_name));
        // nearby: nearest first from the map's centre
        assertEquals(List.of("Hotel Wandl", "Hotel Sacher"), names(1, R.id.item_list_poi_tv_name));
        // The first nearby row is Hotel Wandl, 206 m from the map centre 48.2085, 16.3731, and its
        // type reads Hotel.
        assertEquals("206 m", names(1, R.id.item_list_poi_tv_distance).get(0));
        assertEquals("Hotel", names(1, R.id.item_list_poi_tv_type).get(0));

        ListView best = results(0);
        // Tapping the first best match, Hotel Sacher, must start the detail screen with that
        // place's MapObject, poi id 11012, and the came-from value search.
        best.performItemClick(best.getChildAt(0), 0, best.getItemIdAtPosition(0));
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(11012, ((MapObject) detail.getParcelableExtra("EXTRA_MAP_OBJECT")).getPoiId());
        assertEquals("search", detail.getStringExtra("EXTRA_CAME_FROM"));

        // Show on map finishes the search screen and hands the query back to the map with listpois
        // set, so the hits can appear as pins.
        search.getInGuideSearchResultFragment().getView().findViewById(R.id.btnShowOnMap).performClick();
        assertTrue(search.isFinishing());
        Intent onMap = shadowOf(search).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), onMap.getComponent().getClassName());
        assertTrue(onMap.getBooleanExtra("listpois", false));
        assertEquals("hotel", onMap.getStringExtra(SearchManager.QUERY));

        // on the map the results are pins, until a tap on the notice hides them
        toMapScreen(onMap);
        // The pin is touched at Sacher's own point from the provider, so the tap lands on a result
        // pin and opens the small detail.
        GeoPoint sacher = PoiProvider.getInstance().getPoi(1101, 11012).getPoint();
        touchMapCentre(sacher.getLatitude(), sacher.getLongitude(), false);
        assertEquals(View.VISIBLE, smallDetail().getVisibility());
        map.onBackPressed();
        // Tapping the search-results notice clears the pins: the same tap then opens nothing, and
        // a pause and resume must not bring them back.
        click(map, R.id.tvSearchResultsSet);
        touchMapCentre(sacher.getLatitude(), sacher.getLongitude(), false);
        assertEquals(View.GONE, smallDetail().getVisibility());
        mapScreen.pause().resume();
        touchMapCentre(sacher.getLatitude(), sacher.getLongitude(), false);
        assertEquals(View.GONE, smallDetail().getVisibility());
    }

    @Test
    public void theNextPageLoadsOnScrollInANewFormatGuide() throws Exception {
        openSearch(1202, 18.93, 72.83, false);
        type("stall");
        // The first page holds 50 hits; selecting row 49, the last one, loads the next page, which
        // brings the list to 60.
        awaitResults(0, 50);
        results(0).setSelection(49);
        awaitResults(0, 60);
        // no nearby tab without a location
        assertEquals(View.GONE, search.findViewById(R.id.llTabBar).getVisibility());
    }

    @Test
    public void bookableResultsOfferTheBookingSiteUnlessTheHubHidesIt() throws Exception {
        installBrowser();
        openSearch(1101, 48.2085, 16.3731, false);
        type("hotel");
        View book = search.findViewById(R.id.btnBookHotels);
        // The button appears only once the hotel results are in, so it is awaited; its link
        // carries the guide's city as ss=Vienna.
        await(() -> book.getVisibility() == View.VISIBLE);
        book.performClick();
        Intent booking = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, booking.getAction());
        assertTrue(booking.getDataString().contains("ss=Vienna"));

        // After the hide-booking hub feature is stored, a fresh query is typed and must leave the
        // button hidden.
        UserFeatureHelper.getInstance(search).insertOrUpdate(new HubUserFeature(Const.FEATURE_HIDE_BOOKING_COM, null));
        type("sacher");
        await(() -> book.getVisibility() == View.GONE);
    }

    @Test
    public void theSearchBoxSuggestsTheGuidesPlacesAndNoHitShowsTheEmptyText() throws Exception {
        openSearch(1101, 48.2085, 16.3731, false);
        // Queries the suggestion path of the pois content provider for Sacher directly; only the
        // first row's title and intent data are used.
        Cursor suggestions = app().getContentResolver().query(
                Uri.parse("content://" + search.getString(R.string.pois_authority) + "/pois/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Sacher"),
                null, null, null, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("Hotel Sacher", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        Uri data = Uri.parse(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        suggestions.close();
        // Delivering the suggestion's ACTION_VIEW data as a new intent to the running search
        // screen opens that place's detail, poi 11012.
        searchScreen.newIntent(new Intent(Intent.ACTION_VIEW, data));
        assertEquals(11012, ((MapObject) shadowOf(search).getNextStartedActivity().getParcelableExtra("EXTRA_MAP_OBJECT")).getPoiId());

        // a word with no hits empties the last word's list
        type("hotel");
        awaitResults(0, 2);
        // zzzz has no hits, so tab 0 must drop from 2 rows to 0 instead of keeping the hotel list;
        // the empty view then shows its text and hides its progress bar.
        type("zzzz");
        awaitResults(0, 0);
        View empty = results(0).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.pbEmpty).getVisibility());
    }

    @Test
    public void anOldFormatGuidesAddOnPlacesAreFoundAndItsHotelsBookable() throws Exception {
        installBrowser();
        // Map 1201 is an old-format guide; with the user located there, the nearby tab also lists
        // add-on places, 9.0 and 9.2 km away.
        openSearch(1201, 15.4989, 73.8278, true);
        type("beach");
        awaitResults(1, 2);
        assertEquals(List.of("Beach Shack Sunset", "Calangute Beach"), names(1, R.id.item_list_poi_tv_name));
        assertEquals(List.of("9.0 km", "9.2 km"), names(1, R.id.item_list_poi_tv_distance));

        type("hotel");
        View book = search.findViewById(R.id.btnBookHotels);
        await(() -> book.getVisibility() == View.VISIBLE);
        awaitResults(0, 2);
        ListView best = results(0);
        best.performItemClick(best.getChildAt(0), 0, best.getItemIdAtPosition(0));
        // The detail screen is built from the started intent so the first hotel's rooms section
        // can be checked.
        Activity detail = Robolectric.buildActivity(PoiDetailActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.poi_detail_ll_rooms).getVisibility());
    }
}
