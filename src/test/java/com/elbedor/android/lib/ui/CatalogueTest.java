/*
 * Walks the catalogue screens, instances of AllMapsActivity stacked over the map screen:
 * continents, countries, states, guide types and guides, plus the name search and the purchase
 * banner. levels holds the screens in start order, with the map screen first. next reads the
 * intent the top screen started for a result and opens it, so every tap that leads deeper must be
 * followed by next before the following tap. open waits until the list's cursor is loaded, because
 * the rows come from it, and returnResults passes the results back down the stack as the system
 * would.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

public class CatalogueTest extends AppScreens {

    /**
     * Screens in the order they were opened; index 0 is the map screen, which each test adds
     * itself.
     */
    private final List<Activity> levels = new ArrayList<>();

    /**
     * Opens the screen the last one started for a result.
     */
    private AllMapsActivity next() throws Exception {
        Activity from = levels.get(levels.size() - 1);
        // Peeking leaves the request queued; returnResults later takes the same intent with
        // getNextStartedActivityForResult and uses it as the request it answers.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(AllMapsActivity.class.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    /**
     * Controller of the most recently opened screen, used to deliver new intents to it.
     */
    private ActivityController<AllMapsActivity> last;

    private AllMapsActivity open(Intent intent) throws Exception {
        last = Robolectric.buildActivity(AllMapsActivity.class, intent).setup();
        levels.add(last.get());
        // The list has no rows until its cursor arrives, so assertions on rows must wait for this.
        await(() -> loaded(last.get()));
        return last.get();
    }

    private static boolean loaded(Activity level) {
        ListAdapter adapter = ((ListView) level.findViewById(android.R.id.list)).getAdapter();
        // A list with header views wraps its cursor adapter, so the wrapper is removed before the
        // check.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof CursorAdapter && ((CursorAdapter) adapter).getCursor() != null;
    }

    private static ListView list(Activity level) {
        ListView list = (ListView) level.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    private static List<String> rows(Activity level, int textId) {
        return texts((ListView) level.findViewById(android.R.id.list), textId);
    }

    private static void tap(Activity level, int position) {
        ListView list = list(level);
        // Passes the row's id from the adapter, as a real tap on that row would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /**
     * Hands each finished screen's result to the one that started it, as the system does.
     */
    private void returnResults() {
        // Walks from the top screen down and stops at the first screen still running, so only a
        // finished chain passes results; each parent receives its pending request with the child's
        // result code and data.
        for (int i = levels.size() - 1; i > 0; i--) {
            Activity child = levels.get(i);
            if (!child.isFinishing()) {
                return;
            }
            Activity parent = levels.get(i - 1);
            shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
                    shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
    }

    private MapActivity startAndBrowse() throws Exception {
        MapActivity map = startApp();
        levels.add(map);
        // The drawer's browse entry starts the first catalogue screen for a result.
        click(map, R.id.drawer_tv_browse);
        return map;
    }

    @Test
    public void browsingGoesFromContinentsToTheGuidesOfAType() throws Exception {
        startAndBrowse();
        AllMapsActivity continents = next();
        assertEquals("Browse by country", continents.getTitle().toString());
        assertEquals(List.of("Asia", "Europe"), rows(continents, R.id.maps_continent_item_label));
        // Position 1 of the continents is Europe.
        tap(continents, 1);
        AllMapsActivity countries = next();
        assertEquals(List.of("Austria", "Germany"), rows(countries, R.id.maps_country_item_label));
        // Position 0 of the countries is Austria.
        tap(countries, 0);

        // Austria has no states, but city and region guides
        AllMapsActivity types = next();
        assertEquals(List.of("City guides", "Region guides"), rows(types, R.id.maps_type_item_name));
        tap(types, 1);
        AllMapsActivity guides = next();
        assertEquals("City guides in Austria", guides.getTitle().toString());
        assertEquals(List.of("Salzburg", "Vienna"), rows(guides, R.id.maps_map_item_map_name));
        // Row 1 of the guides is Vienna.
        assertEquals("2 articles", rows(guides, R.id.maps_map_item_articles_count).get(1));
        // The size row is a comma, a space, a whole number and " KB".
        assertTrue(rows(guides, R.id.maps_map_item_size).get(1).matches(", \\d+ KB"));

        // Back closes only the top screen; the type screen beneath it keeps running.
        guides.onBackPressed();
        assertTrue(guides.isFinishing());
        assertFalse(types.isFinishing());
    }

    @Test
    public void aStateWithOneTypeOfGuideListsItsGuidesAndTheChoiceTravelsBackToTheDrawer() throws Exception {
        startService();
        MapActivity map = startAndBrowse();
        // Taps Europe, then Germany, reaching its states.
        tap(next(), 1);
        tap(next(), 1);
        AllMapsActivity states = next();
        assertEquals(List.of("Bavaria", "Berlin"), rows(states, R.id.maps_state_item_label));
        tap(states, 1);
        // Berlin has city guides only: no type to choose
        AllMapsActivity guides = next();
        assertEquals(List.of("Berlin"), rows(guides, R.id.maps_map_item_map_name));
        tap(guides, 0);

        assertTrue(guides.isFinishing());
        // The chosen guide travels back in extra_map_id together with the channel it was found
        // through.
        assertEquals(1103, shadowOf(guides).getResultIntent().getIntExtra("extra_map_id", 0));
        assertEquals("country_list", shadowOf(guides).getResultIntent().getStringExtra("download_map.discover_channel"));
        // Once results are passed down, every catalogue screen is finishing while the map screen
        // keeps running and downloads guide 1103.
        returnResults();
        for (Activity level : levels.subList(1, levels.size())) {
            assertTrue(level.isFinishing());
        }
        await(() -> MapProvider.getInstance().isMapDownloaded(1103));
        assertFalse(map.isFinishing());
    }

    @Test
    public void withoutRoomTheGuideIsRefusedAndADownloadedOneIsMarked() throws Exception {
        startService();
        download(1101, true, false);
        // The external files directory is given 100 blocks with only 1 free and 1 available, so a
        // guide download does not fit there.
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), 100, 1, 1);
        startAndBrowse();
        // Taps Europe, Austria and the second guide type, as in the browsing test.
        tap(next(), 1);
        tap(next(), 0);
        tap(next(), 1);
        AllMapsActivity guides = next();
        ImageView viennaIcon = (ImageView) list(guides).getChildAt(1).findViewById(R.id.maps_map_item_icon);
        // Row 1 is Vienna, which is already downloaded, so its icon is made from the
        // downloaded-guide drawable.
        assertEquals(R.drawable.maplisticondownloadedvector, shadowOf(viennaIcon.getDrawable()).getCreatedFromResId());

        tap(guides, 0);
        // The tap on row 0 is refused: the screen stays open and the error dialog shows the
        // not-enough-space message.
        assertFalse(guides.isFinishing());
        assertEquals(guides.getString(R.string.error_not_enough_space_message),
                shadowOf((AlertDialog) latestDialog()).getMessage().toString());
    }

    @Test
    public void typingANameFiltersTheGuidesAndASuggestionChoosesOne() throws Exception {
        MapActivity map = startApp();
        levels.add(map);
        click(map, R.id.drawer_btn_search);
        AllMapsActivity search = next();
        SearchView box = find(search.getWindow().getDecorView(), SearchView.class);
        box.setQuery("mun", false);
        // Filtering happens after typing, so the test waits until Berlin has left the rows.
        await(() -> !rows(search, R.id.maps_map_item_map_name).contains("Berlin"));
        // the replaced Munich guide is not offered any more
        assertEquals(List.of("Munich"), rows(search, R.id.maps_map_item_map_name));
        // The header counts the guides that match.
        assertEquals("1 guide", rows(search, R.id.tv_maps_header).get(0));

        box.setQuery("atlantis", false);
        TextView empty = (TextView) search.findViewById(R.id.tvEmpty);
        // A name that matches nothing shows the empty text.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(search.getString(R.string.no_maps_found_search), empty.getText().toString());

        // the search box's suggestions come from the catalogue; one opens that guide's choice
        String authority = search.getString(R.string.availablemaps_authority);
        // Queries the catalogue's provider on the standard suggestion path, with "vien" as the
        // typed text.
        Cursor suggestions = app().getContentResolver().query(Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/vien"),
                null, null, null, null);
        assertTrue(suggestions.moveToFirst());
        // Builds the intent from the suggestion's action and data columns, as the search box does
        // when a suggestion is picked.
        Intent chosen = new Intent(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)),
                Uri.parse(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))));
        suggestions.close();
        // The intent is delivered to the running search screen, which finishes with the chosen
        // guide as its result.
        last.newIntent(chosen);
        idle();
        assertTrue(search.isFinishing());
        assertEquals(1101, shadowOf(search).getResultIntent().getIntExtra("extra_map_id", 0));
        // A guide chosen through search carries the "search_map_name" channel instead of
        // "country_list".
        assertEquals("search_map_name", shadowOf(search).getResultIntent().getStringExtra("download_map.discover_channel"));
    }

    @Test
    public void theCataloguesBannerOffersThePurchase() throws Exception {
        startAndBrowse();
        AllMapsActivity continents = next();
        // The banner opens a dialog titled with the purchase offer.
        click(continents, R.id.banner);
        assertEquals(continents.getString(R.string.buy_plus_title), shadowOf((AlertDialog) latestDialog()).getTitle().toString());
    }
}
