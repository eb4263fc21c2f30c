/*
 * Shows one catalogue level by adjusting the activity's intent extras and then putting a fresh
 * AllMapsListFragment into the container. The fragment gets no arguments of its own, so the level
 * is described only by those extras. showLevel runs on first creation and on every new intent.
 * Search mode adds a search view whose text is forwarded to the fragment. A RESULT_OK answer from
 * a deeper level is passed up and this level finishes, so a chosen guide unwinds every level.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.db.AvailableMapsProvider;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.AllMapsListFragment;

/**
 * One level of the guide catalogue (AllMapsListFragment): continents, countries, states, map
 * types, guides, or the guides matching a name typed in the search box. A map-type level with no
 * choice to make is left out. Each deeper level is started for a result; the guide chosen there
 * travels back through every level to the map screen.
 */
public class AllMapsActivity extends InAppPurchaseActivity implements SearchView.OnQueryTextListener {

    /**
     * Request code for deeper levels; onActivityResult passes on only a RESULT_OK answer that
     * carries this code.
     */
    public static final int REQUEST_NEXT_LEVEL = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_maps);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After re-creation the restored fragment stays; calling showLevel again would replace it
        // with a new one and lose its state.
        if (savedInstanceState == null) {
            showLevel(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent would lose the discover-channel extra the first intent carried, so it is
        // copied over before setIntent; later reads of getIntent() still find it.
        intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, getIntent().getStringExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL));
        setIntent(intent);
        showLevel(intent);
    }

    private void showLevel(Intent intent) {
        // A chosen suggestion brings its target as the data URI; copying it to "contentUri" makes
        // it read like an ordinary level intent.
        if (AvailableMapsProvider.SUGGESTION_CLICK_ACTION.equals(intent.getAction())) {
            intent.putExtra("contentUri", intent.getData());
        }
        // Runs before the fragment is created, so the rewritten mode and URI are in place when the
        // fragment is built.
        skipSingleMapType(intent);
        // replace swaps out the shown level on a new intent instead of stacking a second list.
        getFragmentManager().beginTransaction().replace(R.id.all_maps_container, new AllMapsListFragment()).commit();
    }

    /**
     * A map-type level with one type only goes straight to the guides of its area.
     */
    private void skipSingleMapType(Intent intent) {
        Uri uri = intent.getParcelableExtra("contentUri");
        // Only a map-type level with a content URI can be skipped; every other mode is shown as it
        // is.
        if (!AllMapsListFragment.MODES.LISTMAPTYPES.name().equals(intent.getStringExtra("mode")) || uri == null) {
            return;
        }
        // Counts the map types with the same URI the list would show; a null cursor counts as 0.
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        int types = c != null ? c.getCount() : 0;
        if (c != null) {
            c.close();
        }
        // With 1 type (or 0) the level becomes LISTMAPS for the country and state read from the
        // map-type URI, leaving buildMapsUri's first and last arguments null; with 2 or more the
        // map-type list stays.
        if (types <= 1) {
            intent.putExtra("mode", AllMapsListFragment.MODES.LISTMAPS.name());
            intent.putExtra("contentUri", AvailableMapsProvider.buildMapsUri(null, AvailableMapsProvider.getCountryId(uri),
                    AvailableMapsProvider.getStateId(uri), null));
        }
    }

    /**
     * Search mode is marked by ACTION_SEARCH in the SearchManager.ACTION_KEY extra, not by the
     * intent's action.
     */
    private boolean isSearch() {
        return Intent.ACTION_SEARCH.equals(getIntent().getStringExtra(SearchManager.ACTION_KEY));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isSearch()) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.all_maps_search, menu);
        MenuItem item = menu.findItem(R.id.menu_all_maps_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The box uses this activity's searchable configuration, stays expanded, and gets the
        // intent's query back without submitting it.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setQuery(getIntent().getStringExtra(SearchManager.QUERY), false);
        searchView.setOnQueryTextListener(this);
        DeviceHelper.styleSearchView(searchView, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke filters the shown list; if no fragment is attached yet, the text is
        // dropped.
        AllMapsListFragment fragment = (AllMapsListFragment) getFragmentManager().findFragmentById(R.id.all_maps_container);
        if (fragment != null) {
            fragment.updateSearchQuery(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The list is already filtered by onQueryTextChange, so submitting only hides the
        // keyboard; returning true stops the SearchView from sending its own search intent.
        closeKeyboard();
        return true;
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * A guide chosen on a deeper level is this level's result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or unrelated result leaves this level open and goes to the superclass.
        if (requestCode == REQUEST_NEXT_LEVEL && resultCode == RESULT_OK) {
            // data is passed on unchanged, so the guide picked on the deepest level reaches
            // whoever started the first.
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
