/*
 * Two fragments share one container. The category fragment is added once on first creation. The
 * result fragment is added on the first non-empty query, and afterwards updateSearchQuery hides
 * one and shows the other. Every source of a query (typing, submitting, a search intent,
 * setPoiTypeForQuery) goes through updateSearchQuery, which keeps the trimmed text in
 * currentSearchQuery; the text is saved across re-creation and put back into the box when the menu
 * is built. A suggestion's VIEW intent carries poiId and an optional addressId, which are resolved
 * into a MapObject and opened in PoiDetailActivity.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.PoiContentProvider;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.model.AddressLocation;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.InGuideSearchCategoryFragment;
import com.elbedor.android.lib.ui.fragments.InGuideSearchResultFragment;
import com.elbedor.android.lib.ui.fragments.PoiDetailFragment;

import java.net.URLEncoder;

/**
 * Searches the objects of one guide (EXTRA_MAP_ID; EXTRA_LAT/EXTRA_LON give the map's centre for
 * the nearby list). With an empty search box it lists the guide's top categories, otherwise the
 * results. The search box suggests the guide's objects (PoiContentProvider); a suggestion opens
 * its detail.
 */
public class InGuideSearchActivity extends ElbedorActivity implements SearchView.OnQueryTextListener {

    public enum Pagination {
        FirstPage, NextPage
    }

    /**
     * The fragments are found again by these tags, also after re-creation; no fragment references
     * are kept in fields.
     */
    private static final String TAG_CATEGORIES = "categories";
    private static final String TAG_RESULTS = "results";
    /**
     * Bundle key for currentSearchQuery.
     */
    private static final String STATE_QUERY = "query";

    private int mapId;
    /**
     * Starts empty to match the categories shown first; after updateSearchQuery it is always
     * trimmed and never null.
     */
    private String currentSearchQuery = "";
    /**
     * Null until onCreateOptionsMenu runs; setPoiTypeForQuery checks for that.
     */
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inguide_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mapId = getIntent().getIntExtra("EXTRA_MAP_ID", 0);
        // Set on the class before any search or suggestion is handled, so the provider works on
        // this guide.
        PoiContentProvider.setCurrentMapId(mapId);
        try {
            // An unavailable map only costs the title; the screen still opens.
            setTitle(MapProvider.getInstance().getAvailableMap(mapId).getIName());
        } catch (NotAvailableException e) {
            Logger.w("InGuideSearchActivity.onCreate", e);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.inguide_search_container, new InGuideSearchCategoryFragment(), TAG_CATEGORIES).commit();
        } else {
            // After re-creation the fragment manager brings back the fragments; only the query is
            // read back here.
            currentSearchQuery = savedInstanceState.getString(STATE_QUERY, "");
        }
        // The starting intent is handled too, so a search or suggestion that launched the activity
        // takes effect; a re-created activity sees the same query again, and updateSearchQuery
        // then ignores it.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A submitted search searches; a chosen suggestion opens its object's detail.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            updateSearchQuery(intent.getStringExtra(SearchManager.QUERY));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openSuggestion(intent.getData());
        }
    }

    private void openSuggestion(Uri data) {
        try {
            // A missing or non-numeric poiId throws NumberFormatException, which the catch below
            // turns into a log line.
            Poi poi = PoiProvider.getInstance(this).getPoi(mapId, Long.parseLong(data.getQueryParameter("poiId")));
            String addressId = data.getQueryParameter("addressId");
            AddressLocation address = addressId != null ? PoiProvider.getInstance(this).getAddress(mapId, poi, Long.parseLong(addressId)) : null;
            // The hub database is asked for a stored object only when no address was given. For
            // example, poiId=5 alone triggers the lookup, while poiId=5 with an addressId builds a
            // new MapObject from the poi and its address.
            MapObject mo = address == null ? HubDb.queryMapObjectByPoiId(getContentResolver(), mapId, poi.getId()) : null;
            if (mo == null) {
                mo = new MapObject(mapId, poi, address, null, false);
            }
            Intent intent = new Intent(this, PoiDetailActivity.class);
            intent.putExtra("EXTRA_CURRENT_MAP_ID", mapId);
            intent.putExtra("EXTRA_MAP_OBJECT", mo);
            intent.putExtra("EXTRA_CAME_FROM", Const.LOCALYTICS_EVENT_PARAM_FROM_SEARCH);
            startActivityForResult(intent, 44);
        } catch (NotAvailableException | RuntimeException e) {
            Logger.w("InGuideSearchActivity.openSuggestion", "no object for " + data, e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With the saved query and the restored result fragment, a repeated query after
        // re-creation is recognised as already shown.
        outState.putString(STATE_QUERY, currentSearchQuery);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inguide_search, menu);
        MenuItem item = menu.findItem(R.id.menu_inguide_search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        // Puts the current or restored query back without submitting; if that same text reaches
        // updateSearchQuery, it changes nothing.
        searchView.setQuery(currentSearchQuery, false);
        searchView.setOnQueryTextListener(this);
        DeviceHelper.styleSearchView(searchView, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        updateSearchQuery(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Handled like typing, then the keyboard is hidden; true stops the SearchView from sending
        // its own search intent.
        updateSearchQuery(query);
        closeKeyboard();
        return true;
    }

    /**
     * An empty query shows the categories, any other the results for it. Repeating the shown query
     * changes nothing.
     */
    private void updateSearchQuery(String query) {
        // Null counts as empty, and surrounding spaces are ignored, so "  bar " and "bar" are the
        // same query.
        String trimmed = query == null ? "" : query.trim();
        // An empty query that is repeated always returns here. A repeated non-empty query returns
        // only if the result fragment exists; with a saved "bar" but no result fragment, the code
        // goes on and creates it.
        if (trimmed.equals(currentSearchQuery) && (trimmed.isEmpty() || getInGuideSearchResultFragment() != null)) {
            return;
        }
        currentSearchQuery = trimmed;
        Fragment categories = getFragmentManager().findFragmentByTag(TAG_CATEGORIES);
        InGuideSearchResultFragment results = getInGuideSearchResultFragment();
        // Results are hidden, not removed, so they can come back; with no result fragment yet, the
        // categories are already the only thing shown.
        if (trimmed.isEmpty()) {
            if (results != null) {
                getFragmentManager().beginTransaction().hide(results).show(categories).commit();
            }
            return;
        }
        if (results == null) {
            results = new InGuideSearchResultFragment();
            // executePendingTransactions attaches the new fragment at once, before updateSearch is
            // called on it.
            getFragmentManager().beginTransaction().hide(categories).add(R.id.inguide_search_container, results, TAG_RESULTS).commit();
            getFragmentManager().executePendingTransactions();
        } else {
            getFragmentManager().beginTransaction().hide(categories).show(results).commit();
        }
        results.updateSearch(trimmed, mapId);
    }

    /**
     * With the box built, the category name is written into it and submitted, reaching
     * updateSearchQuery through the listener; before the menu exists the query is applied
     * directly.
     */
    public void setPoiTypeForQuery(PoiType poiType) {
        if (searchView != null) {
            searchView.setQuery(poiType.getName(), true);
        } else {
            updateSearchQuery(poiType.getName());
        }
    }

    public String getCurrentSearchQuery() {
        return currentSearchQuery;
    }

    public int getMapId() {
        return mapId;
    }

    public InGuideSearchResultFragment getInGuideSearchResultFragment() {
        return (InGuideSearchResultFragment) getFragmentManager().findFragmentByTag(TAG_RESULTS);
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * The booking site's hotel search for the guide.
     */
    public void openBookHotelsLink() {
        // Stays empty if the map or its name cannot be had; the link then goes out with an empty
        // "ss" value.
        String place = "";
        try {
            place = URLEncoder.encode(MapProvider.getInstance().getAvailableMap(mapId).getName(), "UTF-8");
        } catch (Exception e) {
            Logger.w("InGuideSearchActivity.openBookHotelsLink", e);
        }
        // Booking domain + list prefix + "&ss=" + encoded name; a name such as "New York" is sent
        // as "New+York".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PoiDetailFragment.getBookingDomain(this)
                + PoiDetailFragment.CONF_URL_BOOKING_LISTPREFIX + "&ss=" + place));
        DeviceHelper.startImplicitIntent(this, intent);
    }
}
