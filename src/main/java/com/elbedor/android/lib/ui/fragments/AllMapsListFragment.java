/*
 * Browses the catalogue of available maps one level per screen: continents, then countries, then
 * states (only when the country has any), then map types, then maps. The "mode" extra of the
 * launching intent, or a search action, picks the row layout, the column-to-view bindings, the
 * projection and the content URI. A CursorLoader fills a SimpleCursorAdapter, and setViewValue
 * handles special views such as flags, sizes and alphabetical headers. Tapping a row starts the
 * next level for a result; tapping a map checks its cached size and free storage, then sets
 * RESULT_OK with the map id and download flags and finishes. The size cache is filled while map
 * rows are bound, so only maps whose row has been bound, or a suggestion, can start a download.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.manuelpeinado.fadingactionbar.Utils;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.ResourcesHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.db.AvailableMapsProvider;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.model.GuideSize;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One object serves as loader callback, view binder, item click listener and scroll listener, so
 * all these hooks share the mode and the param fields prepared in onAttach and onCreateView.
 */
public class AllMapsListFragment extends UlmFragment implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * The same id is used by initLoader and restartLoader, so updateSearchQuery replaces this
     * loader instead of adding a second one.
     */
    private static final int LOADER_ID = 2;

    /**
     * The param fields are copied from the host activity's intent in onAttach, which runs before
     * onCreateView reads them.
     */
    private String paramAction;
    private String paramParentName;
    private Uri paramContentUri;
    private String paramMode;
    private String paramSearchQuery;
    private String paramSearchAction;
    private String paramPromoText;
    private String paramMapDiscoverChannel;


    /**
     * Both fields are set per mode in onCreateView and read by onCreateLoader; the projection
     * order matters because onItemClick and setViewValue read cursor columns by index.
     */
    private String[] loaderProjection = null;
    private Uri loaderContentUri = null;

    /**
     * True when the SearchManager.ACTION_KEY extra equals ACTION_SEARCH; it forces LISTMAPS mode
     * and changes how headers and dividers are drawn.
     */
    private boolean isSearch;

    /**
     * Notification id cancelled in onResume when a promo text arrives with the intent.
     */
    public static final int NOTIFICATION_PROMO_ID = 1;

    /**
     * Loaded lazily once from MapProvider and not reloaded for the life of the fragment.
     */
    private List<Integer> downloadedMapIds;
    /**
     * Keyed by map id; entries are added when a map's size view is bound and for a suggestion
     * click, and nothing removes them.
     */
    private Map<Integer,GuideSize> mapSizesCache;

    private ListView listView;

    private TextView tvSearchHeader;

    /**
     * Constants travel between screens as the "mode" string extra via name() and are parsed back
     * with valueOf, so renaming one changes the extra values.
     */
    public enum MODES {
        LISTCONTINENTS, LISTCOUNTRIES, LISTMAPTYPES, LISTMAPS, LISTSTATES
    }
    private MODES mode;

    private SimpleCursorAdapter mAdapter;
    private TextView tvEmpty;
    private LinearLayout banner;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Each extra may be absent and then stays null; the fields below are read later in
        // onCreateView, onViewCreated and onResume.
        paramAction = activity.getIntent().getAction();
        paramMode = activity.getIntent().getStringExtra("mode");
        paramSearchAction = activity.getIntent().getStringExtra(SearchManager.ACTION_KEY);
        paramSearchQuery = activity.getIntent().getStringExtra(SearchManager.QUERY);
        paramParentName = activity.getIntent().getStringExtra("parent_name");
        paramContentUri = activity.getIntent().getParcelableExtra("contentUri");
        paramPromoText = activity.getIntent().getStringExtra("promotext");
        paramMapDiscoverChannel = activity.getIntent().getStringExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no "mode" extra the list starts at continents; an unknown string makes valueOf
        // throw IllegalArgumentException.
        mode = MODES.LISTCONTINENTS;
        if (paramMode != null) {
            mode = MODES.valueOf(paramMode);
        }
        // A search overrides whatever mode the intent carried.
        isSearch = Intent.ACTION_SEARCH.equals(paramSearchAction);
        if (isSearch) {
            mode = MODES.LISTMAPS;
        }

        int listItemLayoutId;
        String[] adapterColumns;
        int[] viewKeys;
        // adapterColumns and viewKeys are parallel arrays; one column may feed several views, and
        // setViewValue decides what each of those views shows.
        switch (mode) {
            case LISTCONTINENTS:
                listItemLayoutId = R.layout.maps_continent_item;
                // The continent id goes to the icon, which setViewValue turns into a drawable
                // name.
                adapterColumns = new String[]{"CONTINENT_ID", "continent_name_localized"};
                viewKeys = new int[]{R.id.maps_continent_item_icon, R.id.maps_continent_item_label};
                loaderProjection = new String[]{BaseColumns._ID, "CONTINENT_ID", "continent_name_localized"};
                loaderContentUri = AvailableMapsProvider.getContentUriContinents();
                break;
            case LISTCOUNTRIES:
                listItemLayoutId = R.layout.maps_country_item;
                // The localized name feeds label, divider and header, so the divider and header
                // can compare first letters in setViewValue.
                adapterColumns = new String[]{"ISO_CODE", "country_name_localized", "country_name_localized", "country_name_localized"};
                viewKeys = new int[]{R.id.maps_country_item_flag, R.id.maps_country_item_label, R.id.maps_country_item_divider, R.id.maps_country_item_header};
                // Indexes are 0 _ID, 1 COUNTRY_ID, 2 ISO_CODE, 3 country name; onItemClick reads 1
                // and 3 and the header logic reads 3.
                loaderProjection = new String[]{BaseColumns._ID, "COUNTRY_ID", "ISO_CODE", "country_name_localized"};
                loaderContentUri = paramContentUri;
                break;
            case LISTSTATES:
                listItemLayoutId = R.layout.maps_state_item;
                adapterColumns = new String[]{"state_name_localized"};
                viewKeys = new int[]{R.id.maps_state_item_label};
                // Index 1 is the state id and index 2 its name, both read by onItemClick.
                loaderProjection = new String[]{BaseColumns._ID, "state_id", "state_name_localized"};
                loaderContentUri = paramContentUri;
                break;
            case LISTMAPTYPES:
                listItemLayoutId = R.layout.maps_type_item;
                adapterColumns = new String[]{"maptype_name_localized"};
                viewKeys = new int[]{R.id.maps_type_item_name};
                // Index 1 is the map type id and index 2 its name; onItemClick reads them at
                // position - 1 because of the header row.
                loaderProjection = new String[]{BaseColumns._ID, "maptype_id", "maptype_name_localized"};
                loaderContentUri = paramContentUri;
                break;
            case LISTMAPS:
                listItemLayoutId = R.layout.maps_map_item;
                // MAP_ID is bound twice, to the size text and to the icon, and the map name feeds
                // name, divider and header.
                adapterColumns = new String[]{"map_name_localized", "country_name_localized", "MAP_ID", "wiki_count_localized", "MAP_ID", "map_name_localized", "map_name_localized"};
                viewKeys = new int[]{R.id.maps_map_item_map_name, R.id.maps_map_item_country, R.id.maps_map_item_size, R.id.maps_map_item_articles_count, R.id.maps_map_item_icon, R.id.maps_map_item_divider, R.id.maps_map_item_header};
                // Indexes used elsewhere: 1 MAP_ID, 2 map name (headers), 5 wiki count, 6
                // R_FILE_SIZE, 7 wiki size; setViewValue builds the GuideSize from 6 and 7.
                loaderProjection = new String[]{BaseColumns._ID, "MAP_ID", "map_name_localized", "state_name_localized", "country_name_localized", "wiki_count_localized", "R_FILE_SIZE", "wiki_size_localized"};
                loaderContentUri = paramContentUri;
                // Without a given URI, search covers every map through the provider's base URI;
                // the user's text is appended as the SearchManager.QUERY parameter.
                if (isSearch) {
                    if (loaderContentUri == null) {
                        loaderContentUri = AvailableMapsProvider.getContentUri();
                    }
                    loaderContentUri = loaderContentUri.buildUpon().appendQueryParameter(SearchManager.QUERY, paramSearchQuery).build();
                }
                Logger.d("AllMapsListFragment.onCreateView", "content uri: " + loaderContentUri);
                break;
            default:
                // All five constants have a case, so this only guards against constants added
                // later.
                throw new IllegalStateException();
        }

        // The cursor starts as null and is supplied by the loader.
        mAdapter = new SimpleCursorAdapter(getActivity().getApplicationContext(), listItemLayoutId, null, adapterColumns, viewKeys, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // Lets setViewValue take over binding for the views it recognises; others fall back to the
        // default text binding.
        mAdapter.setViewBinder(this);

        // Loads with loaderContentUri and loaderProjection set just above; if a loader with this
        // id already exists it is reused rather than recreated.
        getLoaderManager().initLoader(LOADER_ID, null, this);


        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.allmaps_fragment, null);
        listView = root.findViewById(android.R.id.list);
        // Top padding is the top inset from getTintManager() plus 16dp, bottom padding the bottom
        // inset, so the first and last rows are not covered.
        listView.setPadding(0,getTintManager().getConfig().getPixelInsetTop(true) + Utils.dpToPx(16, getActivity()) ,0,
                getTintManager().getConfig().getPixelInsetBottom());

        // The title depends on the mode chosen above, so it is set only after the switch.
        getActivity().setTitle(getActionBarTitle());
        return root;
    }

    /**
     * Header views are added before setAdapter at the end, which list views on older platform
     * versions require.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.v("AllMapsListFragment.onViewCreated", "action:" + paramAction);

        // This header row is the "all maps" entry at position 0; it has no positive id, which
        // onItemClick uses to tell it apart from real map types.
        if (mode == MODES.LISTMAPTYPES) {
            listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.maps_type_item_allmaps, null));
        }

        // The search header shows the result count, filled in by onLoadFinished once the cursor
        // arrives.
        if (mode == MODES.LISTMAPS && isSearch) {
            View v1 = getActivity().getLayoutInflater().inflate(R.layout.maps_header, null);
            tvSearchHeader = v1.findViewById(R.id.tv_maps_header);
            listView.addHeaderView(v1);
        }
        super.onViewCreated(view, savedInstanceState);

        tvEmpty = view.findViewById(R.id.tvEmpty);

        listView.setEmptyView(tvEmpty);
        if (isSearch){
            tvEmpty.setText(getResources().getString(R.string.no_maps_found_search_empty_query));
        }

        // For a search suggestion the map id is the last segment of the content URI, e.g. ".../42"
        // gives 42; its size is cached first because checkMapDownload ignores ids with no cached
        // size.
        if (AvailableMapsProvider.SUGGESTION_CLICK_ACTION.equals(paramAction)) {
            int mapId = Integer.parseInt(paramContentUri.getLastPathSegment());
            getMapSizes().put(mapId, MapProvider.getInstance().getGuideSize(mapId));
            checkMapDownload(mapId);
        }
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);

        // The banner's bottom margin matches the bottom inset so it stays above the navigation
        // area.
        banner = getView().findViewById(R.id.banner);
        ViewGroup.MarginLayoutParams lpt = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
        lpt.setMargins(lpt.leftMargin, lpt.topMargin, lpt.rightMargin, getTintManager().getConfig().getPixelInsetBottom());
        banner.setLayoutParams(lpt);

    }

    @Override
    public void onResume() {
        super.onResume();

	// The promo notification is cancelled and its text shown in a dialog whose OK button only
	// dismisses it.
	if (StringHelper.isNotEmpty(paramPromoText)) {
            NotificationManager n = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            n.cancel(AllMapsListFragment.NOTIFICATION_PROMO_ID);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(paramPromoText)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }



        // The cast requires the host activity to be an InAppPurchaseActivity.
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("clicked banner");
                GoogleAnalyticsTracking.event("button","clicked", "AllMaps.Banner", 0L);
                ((InAppPurchaseActivity) getActivity()).showBuyDialogWithUpgradeFallback(R.string.buy_plus_banner_text);
            }
        });
    }

    /**
     * Only the continent level has a fixed title; every other level shows the parent name passed
     * by the previous level, which is null if the extra was not set.
     */
    public String getActionBarTitle() {
        String title = "";
        switch (mode) {
            case LISTCONTINENTS:
                title = getString(R.string.drawer_browse_by_country);
                break;
            case LISTCOUNTRIES:
                title = paramParentName;
                break;
            case LISTSTATES:
                title = paramParentName;
                break;
            case LISTMAPTYPES:
                title = paramParentName;
                break;
            case LISTMAPS:
                title = paramParentName;
                break;
            default:
                break;
        }
        return title;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case LISTCONTINENTS:
                Cursor c1 = mAdapter.getCursor();
                // No header exists at this level, so the list position equals the cursor row.
                c1.moveToPosition(position);
                String continentId = c1.getString(1);
                Intent i1 = new Intent(getActivity(), AllMapsActivity.class);
                i1.putExtra("contentUri", AvailableMapsProvider.buildCountryListUri(continentId));
                i1.putExtra("mode", MODES.LISTCOUNTRIES.name());
                i1.putExtra("parent_name", c1.getString(2));
                i1.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_COUNTRY_LIST);
                startWithIntent(i1);
                break;

            case LISTCOUNTRIES:
                Cursor c2 = mAdapter.getCursor();
                c2.moveToPosition(position);
                String countryId = c2.getString(1);
                Uri stateUri = AvailableMapsProvider.buildStateListUri(countryId);
                // This query only probes whether the country has any states: with at least one row
                // the next level lists states, otherwise it goes straight to map types for the
                // country.
                Cursor statecursor = getActivity().getContentResolver().query(stateUri, new String[]{BaseColumns._ID}, null, null, null);
                if (statecursor == null) {
                    Logger.e("AllMapsListFragments.onListItemClick", "cursor was null, countryId:" + countryId);
                    break;
                }
                // The finally block closes the probe cursor even if starting the next screen
                // throws.
                try {
                    Intent i2 = new Intent(getActivity(), AllMapsActivity.class);
                    if (statecursor.moveToFirst()) {
                        i2.putExtra("contentUri", stateUri);
                        i2.putExtra("mode", MODES.LISTSTATES.name());
                    }
                    else {
                        i2.putExtra("contentUri", AvailableMapsProvider.buildMapTypeUri(countryId));
                        i2.putExtra("mode", MODES.LISTMAPTYPES.name());
                    }
                    // Column 3 of the country cursor is the localized country name, used as the
                    // next title.
                    i2.putExtra("parent_name", c2.getString(3));
                    i2.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_COUNTRY_LIST);
                    startWithIntent(i2);
                } finally {
                    statecursor.close();
                }
                break;

            case LISTSTATES:
                Intent i3 = new Intent(getActivity(), AllMapsActivity.class);
                Cursor c3 = mAdapter.getCursor();
                c3.moveToPosition(position);
                String stateId = c3.getString(1);
                // The country id comes from this screen's own URI and the state id from the tapped
                // row, so the next level lists map types within that state.
                i3.putExtra("contentUri", AvailableMapsProvider.buildMapTypeUri(AvailableMapsProvider.getCountryId(paramContentUri), stateId));
                i3.putExtra("mode", MODES.LISTMAPTYPES.name());
                i3.putExtra("parent_name", c3.getString(2));
                i3.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_COUNTRY_LIST);
                startWithIntent(i3);
                break;

            case LISTMAPTYPES:
                Logger.v("AllMapsListFragment.onListItemClick", " clicked on map type " + position + " id: " + id);
                Intent i4 = new Intent(getActivity(), AllMapsActivity.class);
                // These ids come from the current URI; paramMapTypeId stays null for the "all
                // maps" header, so the maps URI is not limited to one type.
                String paramContinentId = AvailableMapsProvider.getContinentId(paramContentUri);
                String paramCountryId = AvailableMapsProvider.getCountryId(paramContentUri);
                String paramStateId = AvailableMapsProvider.getStateId(paramContentUri);
                String paramMapTypeId = null;
                if (id > 0) {
                    Cursor c4 = mAdapter.getCursor();
                    // Position 0 is the header, so row n of the cursor sits at list position n +
                    // 1.
                    c4.moveToPosition(position - 1);
                    paramMapTypeId = c4.getString(1);
                    i4.putExtra("parent_name", getString(R.string.browse_title_type_in_country, c4.getString(2), paramParentName));
                }
                else {
                    i4.putExtra("parent_name", paramParentName);
                }
                Uri uri = AvailableMapsProvider.buildMapsUri(paramContinentId, paramCountryId, paramStateId, paramMapTypeId);

                i4.putExtra("contentUri", uri);
                i4.putExtra("mode", MODES.LISTMAPS.name());
                i4.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_COUNTRY_LIST);
                startWithIntent(i4);
                break;

            case LISTMAPS:
                // The row id comes from the _ID column while sizes are cached under MAP_ID, so the
                // lookup only hits when the provider gives both the same value; the search header
                // row yields an id with no cached size and is ignored.
                int mapId = (int) id;
                checkMapDownload(mapId);
                break;

            default:
                break;
        }
    }

    @Override
    public String getScreenName() {
        // Appends a per-level suffix to the base screen name, e.g. "_Countries" at the country
        // level.
        String result = super.getScreenName();
        switch (mode) {
            case LISTCONTINENTS:
                result += "_Continents";
                break;
            case LISTCOUNTRIES:
                result += "_Countries";
                break;
            case LISTSTATES:
                result += "_States";
                break;
            case LISTMAPTYPES:
                result += "_MapTypes";
                break;
            case LISTMAPS:
                result += "_Maps";
                break;
        }
        return result;
    }

    /* ------------------------------- map download ------------------------------------- */



    private void checkMapDownload(int mapId) {
        // Maps with no cached size are silently ignored.
        if (getMapSizes().containsKey(mapId)) {
            boolean downloadMapOnly = PreferenceHelper.getInstance(getActivity()).isDownloadMapOnlyEnabled();

            GuideSize size = getMapSizes().get(mapId);
            // size is related to total size of map, in bytes
            long maxMapSize = Const.MAP_SIZE_DIALOG_THRESHOLD;
            // Above the threshold, and unless map-only downloads are on, the user chooses between
            // map and map plus wiki; otherwise the wiki is included only when its size is non-zero
            // and map-only is off.
            boolean checkSize = (size.getTotalSizeByte() > maxMapSize) && !downloadMapOnly;
            if (checkSize) {
                showChooseMapAndWikiDialog(mapId);
            }
            else {
                boolean loadWiki = (size.getWikiSizeByte() != 0) && !downloadMapOnly;
                startMapDownload(mapId, true, loadWiki);
            }
        }
    }

    private void startMapDownload(int mapId, boolean loadMap, boolean loadWiki) {
        // Both the connectivity and the storage checks must pass before a result is returned; each
        // failure only shows a dialog.
        if (!DeviceHelper.isOnline(getActivity())) {
            DeviceHelper.showNoConnectionDialog(getActivity());
        }
        else {
            GuideSize size = getMapSizes().get(mapId);

            // Free space is checked against the total size when both parts are loaded, else
            // against the map size alone.
            if (checkIfAvailableMemorySizeIsTooSmall(loadMap && loadWiki ? size.getTotalSizeByte(): size.getMapSizeByte())) {
                DeviceHelper.showDownloadTooBigDialog(getActivity());
            }
            else {
                Logger.d("AllMapsListFragment.startMapDownload", "mapId: " + mapId + " loadMap: " + loadMap + " loadWiki: " + loadWiki);
                Intent data = new Intent();
                data.putExtra(DrawerFragment.EXTRA_MAP_ID, mapId);
                data.putExtra(DrawerFragment.EXTRA_LOAD_MAP,loadMap);
                data.putExtra(DrawerFragment.EXTRA_LOAD_WIKI,loadWiki);
                data.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, paramMapDiscoverChannel);

                // The map id and flags go back to the activity that started this screen, which
                // ends here.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        }
    }

    private boolean checkIfAvailableMemorySizeIsTooSmall(long size) {
        boolean result = false;
        // The need is the size plus 160%, i.e. 2.6 times it: a 100 MB download needs 260 MB free.
        long neededSize = (long) (size + (size*1.6)); //add 160% buffer
        File fileDir = getActivity().getExternalFilesDir(null);
        // When the external files directory is missing, the method reports enough space and lets
        // the download go ahead.
        if (fileDir == null || !fileDir.exists()) {
            Logger.i("checkAvailableMemorySize", "getExternalFilesDir doesn't exist");
        }
        else {
            StatFs stat = new StatFs(fileDir.getPath());
            // Both factors are cast to long before multiplying so large volumes do not overflow
            // int arithmetic.
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            // The megabyte figure is only used for the log line; the comparison below uses bytes.
            long megAvailable = bytesAvailable / Const.BYTES_IN_MB;
            Logger.i("checkAvailableMemorySize", "Available MB: " + megAvailable + " - needed MB: " + neededSize / Const.BYTES_IN_MB);
            if ((bytesAvailable) < neededSize) {
                result = true;
            }
        }
        return result;
    }

    private void startWithIntent(Intent i) {
        // Each deeper list screen is started for a result, with REQUEST_NEXT_LEVEL, so the result
        // set in startMapDownload can be returned to the activity.
        getActivity().startActivityForResult(i, AllMapsActivity.REQUEST_NEXT_LEVEL);
    }

    /* --------------------------------- loader ------------------------------------ */

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        // The URI and projection are read at creation time, so updateSearchQuery must change
        // loaderContentUri before restarting the loader.
        return new CursorLoader(getActivity(), loaderContentUri, loaderProjection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Logger.d("AllMapsListFragment.onLoadFinished", "cursor.count " + (cursor == null ? "null" : cursor.getCount()));
        // swapCursor leaves the old cursor open; the loader owns and closes it.
        mAdapter.swapCursor(cursor);
        // tvSearchHeader is only set for a search list, so this block runs only there.
        if (isSearch && tvSearchHeader != null){
            tvSearchHeader.setText(getResources().getQuantityString(R.plurals.searchResultGuides, mAdapter.getCount(), mAdapter.getCount()));
            // An empty result shows a different message depending on whether any query text was
            // given.
            tvEmpty.setText(paramSearchQuery != null && paramSearchQuery.length() > 0 ? R.string.no_maps_found_search : R.string.no_maps_found_search_empty_query);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logger.d("AllMapsListFragment.onLoaderReset");
        // The adapter drops its cursor before the loader closes it, so no row is bound from a
        // closed cursor.
        mAdapter.swapCursor(null);
    }

    /* --------------------------------- view binder ------------------------------------ */
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Returning true means the view was bound here; returning false lets SimpleCursorAdapter
        // apply its default text binding.
        if (view.getId() == R.id.maps_country_item_flag) {
            // The ISO code is lowercased into a drawable name, e.g. "DE" gives "flag_de"; if none
            // exists the emptycat drawable is used.
            String language = cursor.getString(columnIndex).toLowerCase(Locale.US);
            ((ImageView) view).setImageResource(ResourcesHelper.getDrawableResource(CityMaps2GoApplication.get(), "flag_" + language, R.drawable.emptycat));
            return true;
        }
        else if (view.getId() == R.id.maps_map_item_size) {
            // The size view reads columns 1, 6 and 7 directly instead of columnIndex and caches
            // the GuideSize, which is how tapped maps get a size for checkMapDownload.
            int mapId = cursor.getInt(1);
            GuideSize s = new GuideSize(cursor.getDouble(6), cursor.getDouble(7));
            if (PreferenceHelper.getInstance(getActivity()).isDownloadMapOnlyEnabled()) {
                ((TextView) view).setText(", " + s.getMapSizeMB());
            }
            else {
                ((TextView) view).setText(", " + s.getTotalSizeMB());
            }
            getMapSizes().put(mapId, s);
            return true;
        }
        else if (view.getId() == R.id.maps_map_item_country) {
            String country = cursor.getString(columnIndex);
            ((TextView) view).setText(", " + country);
            return true;
        }
        else if (view.getId() == R.id.maps_map_item_articles_count) {
            try {
                // Column 5 is the wiki article count; any exception is printed and the view left
                // unchanged.
                int wikiCount = cursor.getInt(5);
                ((TextView) view).setText(getResources().getQuantityString(R.plurals.searchResultArticles, wikiCount, wikiCount));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        else if (view.getId() == R.id.maps_map_item_icon) {
            // A map shows the downloaded icon if its id is in the downloaded list.
            int mapId = cursor.getInt(columnIndex);

            if (getDownloadedMapIds().contains(mapId)) {
                ((ImageView) view).setImageResource(R.drawable.maplisticondownloadedvector);
            }
            else {
                ((ImageView) view).setImageResource(R.drawable.maplisticon);
            }

            return true;
        }

        else if (view.getId() == R.id.maps_continent_item_icon) {
            // The continent id is lowercased into a drawable name prefixed "continent_", falling
            // back to emptycat.
            String continent = cursor.getString(columnIndex).toLowerCase(Locale.US);
            ((ImageView) view).setImageResource(ResourcesHelper.getDrawableResource(CityMaps2GoApplication.get(), "continent_" + continent, R.drawable.emptycat));
            return true;
        }


        else if (view.getId() == R.id.maps_country_item_divider) {
            // A country row shows either its letter header or the divider, never both.
            String header = getHeaderString(cursor, 3);
            view.setVisibility(header.equals("") ? View.VISIBLE : View.GONE);
            return true;
        }
        else if (view.getId() == R.id.maps_country_item_header) {
            String header = getHeaderString(cursor, 3);
            if (!header.equals("")) {
                ((TextView) view).setText(header);
            }
            view.setVisibility(header.equals("") ? View.GONE : View.VISIBLE);
            return true;
        }


        else if (view.getId() == R.id.maps_map_item_divider) {
            int pos = cursor.getPosition();
            String header = getHeaderString(cursor, 2);
            // In search mode every row but the first gets a divider; otherwise the divider only
            // shows on rows without a letter header.
            view.setVisibility((isSearch && pos != 0) || header.equals("") ? View.VISIBLE : View.GONE);
            return true;
        }
        else if (view.getId() == R.id.maps_map_item_header) {
            String header = getHeaderString(cursor, 2);
            if (!isSearch && !header.equals("")) {
                ((TextView) view).setText(header);
            }
            // Letter headers are never shown in search results.
            view.setVisibility(isSearch || header.equals("") ? View.GONE : View.VISIBLE);
            return true;
        }


        return false;
    }

    /**
     * Returns the uppercase first letter of the normalized column value, or "" when the previous
     * row starts with the same letter: rows "Aachen", "Augsburg", "Berlin" give "A", "", "B". With
     * no previous row, or if reading fails, it falls back to the first row's letter, or "A" for an
     * empty cursor.
     */
    private String getHeaderString(Cursor cursor, int idx) {
        String header = "";
        try {
            header = StringHelper.normalizeSearchTerm(cursor.getString(idx)).toUpperCase().substring(0,1);
            if (cursor.moveToPrevious()) {
                String previousHeader = StringHelper.normalizeSearchTerm(cursor.getString(idx)).toUpperCase().substring(0,1);
                // The cursor is moved back so the adapter keeps binding the current row.
                cursor.moveToNext();
                if (header.equals(previousHeader)) {
                    header = "";
                }
                return header;
            }
        }
        catch (Exception ignore) {
        }

        if (cursor.moveToFirst()) {
            header = StringHelper.normalizeSearchTerm(cursor.getString(idx)).toUpperCase().substring(0,1);
        }
        else {
            header = "A";
        }

        return header;
    }



    /**
     * Exposes the mode chosen in onCreateView.
     */
    public MODES getMode() {
        return mode;
    }


    /**
     * A new query always searches the full map set rather than this screen's URI, and restarting
     * the loader with the same id makes onCreateLoader read the new URI.
     */
    public void updateSearchQuery(String s) {
        paramSearchQuery = s;
        loaderContentUri = AvailableMapsProvider.getContentUri();
        loaderContentUri = loaderContentUri.buildUpon().appendQueryParameter(SearchManager.QUERY, s).build();
        mAdapter.notifyDataSetChanged();
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    private AllMapsActivity getAllMapsActivity() {
        // Returns null when the fragment is detached, which onScrollStateChanged checks.
        return (AllMapsActivity)getActivity();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (getAllMapsActivity() != null) {
            getAllMapsActivity().closeKeyboard();
        }
    }

    /**
     * Left empty; only the scroll state callback is used.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /* ----------------------------- Available Maps list / cache --------------------------------- */

    private void showChooseMapAndWikiDialog(final int mapId) {
        // Connectivity is checked before the choice dialog is shown, and again by startMapDownload
        // after the choice.
        if (!DeviceHelper.isOnline(getActivity())) {
            DeviceHelper.showNoConnectionDialog(getActivity());
        }
        else {
            DeviceHelper.showChooseMapAndWikiDialog(getActivity(), mapId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button tapped is ignored; the checked list item decides, with position 0
                    // meaning map plus wiki and any other map only, so this depends on the item
                    // order in DeviceHelper's dialog.
                    ListView lw = ((AlertDialog) dialog).getListView();
                    int position = lw.getCheckedItemPosition();

                    if (position == 0) {
                        startMapDownload(mapId, true, true);
                    } else {
                        startMapDownload(mapId, true, false);
                    }
                }
            });
        }
    }

    /**
     * Fetched once on first use, so maps downloaded while this screen is open keep their old icon.
     */
    public List<Integer> getDownloadedMapIds() {
        if (downloadedMapIds == null) {
            downloadedMapIds = MapProvider.getInstance().getDownloadedMapIds();
        }
        return downloadedMapIds;
    }

    /**
     * Created on first use so binding and suggestion handling can add to it in any order.
     */
    public Map<Integer, GuideSize> getMapSizes() {
        if (mapSizesCache == null) {
            mapSizesCache = new HashMap<Integer, GuideSize>();
        }
        return mapSizesCache;
    }


}
