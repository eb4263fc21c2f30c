/*
 * Builds the navigation drawer that lists the user's guides and, outside the guide-app build,
 * guides near the current location, and keeps each guide row in step with the download service.
 * `mapIdsSorted` is the model: one entry per guide, holding its name and download view mode.
 * `myGuideViews` is a pool of row views that `updateMyGuidesViews` sorts, resizes and binds so
 * that row i shows entry i. Download state reaches the fragment as local broadcasts, handled by
 * `mReceiver` between `onStart` and `onStop`. Each handler goes through `updateMyGuideViewMode`,
 * which adds a row for a map that is not yet listed. User actions go back to the service as local
 * broadcasts to download, cancel or delete. The instance is retained, so both lists outlive view
 * recreation: `onDestroyView` detaches the cached rows and `onCreateView` re-attaches them.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allavel.libs.undobar.UndoBar;
import com.elbedor.android.lib.BuildConfig;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.db.DownloadedMapsProvider;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubNearbyMap;
import com.elbedor.android.lib.hub.requests.NearbyMapsRequest;
import com.elbedor.android.lib.hub.responses.NearbyMapsResponse;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.service.MapManageService;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.views.DeepScrollView;
import com.elbedor.android.lib.ui.views.DrawerMyGuideView;
import com.elbedor.android.lib.ui.views.DrawerNearbyGuideView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Serves as the listener for both kinds of guide row, for the undo bar shown after a removal, and
 * for its own click targets, so all drawer interaction is routed through one instance.
 */
public class DrawerFragment extends UlmFragment implements DrawerMyGuideView.MyGuideActionInterface, DrawerNearbyGuideView.NearbyGuideActionInterface, UndoBar.Listener, View.OnClickListener {

    // ================================================================================
    // Constants
    // ================================================================================

    public static final String EXTRA_LOAD_MAP = "extra_load_map";
    public static final String EXTRA_LOAD_WIKI = "extra_load_wiki";
    public static final String EXTRA_MAP_ID = "extra_map_id";

    /**
     * The nearby list shows at most this many rows until the "more" link is clicked.
     */
    private static int MIN_NEARBY_GUIDES_VISIBLE = 3;
    /**
     * The row limit once the "more" link has been used; while the limit is below this value the
     * link stays available.
     */
    private static int MAX_NEARBY_GUIDES_VISIBLE = 25;


    // ================================================================================
    // Variables
    // ================================================================================

    private int mNearbyGuidesVisible = MIN_NEARBY_GUIDES_VISIBLE;
    /**
     * Read once in `onCreateView`. When set, it selects the single-guide layout and turns off
     * upselling, the nearby list and the Tyf banner.
     */
    private boolean isGuideApp;
    private LinearLayout llContent, llMyGuides, llMyGuidesList, llNearbyGuides, llNearbyGuidesList, llTyfBanner;
    private TextView tvUpsell, tvMoreNearbyGuides, tvRedeemTitle, tvRedeem;
    private ImageView ivBackground;
    private DeepScrollView svContainer;
    /**
     * Row views are reused rather than recreated: the count is adjusted to match `mapIdsSorted`,
     * and each row is rebound to whatever entry now shares its index.
     */
    private List<DrawerMyGuideView> myGuideViews = new ArrayList<>();
    /**
     * Sorted by name, case-insensitively, on every `updateMyGuidesViews` call. Download mode is
     * kept here so that rebinding a row does not lose it.
     */
    private List<MapIdsSorted> mapIdsSorted = new ArrayList<>();
    /**
     * Holds the last non-null hub response. A null response leaves the previous list in place.
     */
    private List<HubNearbyMap> nearbyGuideMaps = new ArrayList<>();
    /**
     * Ids of the nearby rows on screen, kept index-aligned with the children of
     * `llNearbyGuidesList` and used to skip duplicates.
     */
    private List<Integer> nearbyGuideMapIds = new ArrayList<>();
    /**
     * Where the last nearby request was made. A new location must be at least 5 km from this point
     * to trigger another request.
     */
    private Location nearbyGuidesLocation;
    /**
     * Starts at -1, so no row is highlighted until `setSelectedGuide` is called.
     */
    private int mSelectedMapId = -1;

    /**
     * Every action is compared with every constant, and each match runs its handler.
     * `LocalBroadcastManager` delivers on the main thread, so the handlers can touch views
     * directly.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            Logger.i("DrawerFragment", "onReceive(): " + action + " extras: " + extras);

            if (action.equals(Const.BROADCAST_DOWNLOAD_MAP_PROGRESS_UPDATE)) {
                onProgressUpdate(extras);
            }
            if (action.equals(Const.BROADCAST_DOWNLOAD_MAP_START_UNZIP)) {
                onStartUnzip(extras);
            }
            if (action.equals(Const.BROADCAST_DOWNLOAD_MAP_DOWNLOAD_DONE)) {
                onDownloadDone(extras);
            }
            if (action.equals(Const.BROADCAST_DOWNLOAD_MAP_ERROR)) {
                onDownloadError(extras);
            }

            if (action.equals(Const.BROADCAST_DOWNLOAD_MAP_CANCELED)) {
                onDownloadCanceled(extras);
            }

            // These three broadcasts carry whole lists of map ids rather than a single map. Each
            // of their handlers ends with a check against the maps already on disk.
            if (action.equals(Const.BROADCAST_DOWNLOADING_MAP_IDS)) {
                onDownloadingMapsReceived(extras);
            }
            if (action.equals(Const.BROADCAST_ERROR_MAP_IDS)) {
                onErrorMapsReceived(extras);
            }
            if (action.equals(Const.BROADCAST_UNZIPPING_MAP_IDS)) {
                onUnzippingMapsReceived(extras);
            }

        }
    };

    // ================================================================================
    // Methods
    // ================================================================================

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained fragment keeps all its fields when the activity is recreated, which is why
        // the cached rows and nearby results are reused further down.
        setRetainInstance(true);
        isGuideApp = CityMaps2GoApplication.get().isGuideApp();

        // Inflated with no parent. The framework attaches the returned view to the container.
        View v = LayoutInflater.from(getActivity()).inflate(isGuideApp ? R.layout.fragment_drawer_single_guide : R.layout.fragment_drawer, null);

        svContainer = v.findViewById(R.id.drawer_sv_container);
        LinearLayout btnSearch = v.findViewById(R.id.drawer_btn_search);
        TextView tvBrowse = v.findViewById(R.id.drawer_tv_browse);
        llContent = v.findViewById(R.id.drawer_ll_content);

        llMyGuides = v.findViewById(R.id.drawer_ll_my_guides);
        llMyGuidesList = v.findViewById(R.id.drawer_ll_my_guides_list);

        llNearbyGuides = v.findViewById(R.id.drawer_ll_nearby_guides);
        llNearbyGuidesList = v.findViewById(R.id.drawer_ll_nearby_guides_list);

        tvMoreNearbyGuides = v.findViewById(R.id.drawer_tv_more_nearby_guides);

        ivBackground = v.findViewById(R.id.drawer_iv_bg);

        tvUpsell = v.findViewById(R.id.drawer_tv_upsell);

        // The guide-app views and the full-drawer views are looked up together. Each group is
        // wired only in its own branch below.
        final TextView tvSingleGuideUpdateNow = v.findViewById(R.id.drawer_single_guide_tv_update_now);
        ImageView ivSingleGuideAppIcon=v.findViewById(R.id.drawer_single_guide_iv_app_icon);

        llTyfBanner = v.findViewById(R.id.drawer_ll_tyf_banner);
        TextView tvTyfBannerLabel = v.findViewById(R.id.drawer_tv_tyf_banner_label);
        TextView tvTyfBannerButton = v.findViewById(R.id.drawer_tv_tyf_banner_button);

        if (!isGuideApp) {
            // `Html.fromHtml` renders the markup contained in the string resource.
            tvTyfBannerLabel.setText(Html.fromHtml(getString(R.string.pt0_tyf_banner_line1)));
            tvTyfBannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MapActivity activity = getMapActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // The intent is built from the stored in-app price of the "plus" product
                        // and `Const.socialMedia`. It is started only when the host activity is
                        // not finishing.
                        Intent intent = activity.createTyfIntent(PreferenceHelper.getIapPrice(activity, "plus"), Const.socialMedia);
                        activity.startActivity(intent);
                    }
                }
            });
        }

        tvRedeem = v.findViewById(R.id.drawer_tv_redeem);
        tvRedeemTitle = v.findViewById(R.id.drawer_tv_redeem_title);


        // Runs every time the view is created. If the service is already running, `startService`
        // just delivers another start command to it.
        getActivity().startService(new Intent(getActivity(), MapManageService.class));

        if (isGuideApp){
            tvSingleGuideUpdateNow.setOnClickListener(this);
            ivSingleGuideAppIcon.setOnClickListener(this);
        }
        else {
            tvUpsell.setOnClickListener(this);
            tvMoreNearbyGuides.setOnClickListener(this);
            
            // The redeem title is shown upper-cased, whatever the case of the string resource.
            tvRedeemTitle.setText(getString(R.string.redeem).toUpperCase());

            tvBrowse.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startBrowseByCountryActivity();
                }
            });

            btnSearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startSearchActivity();
                }

            });

            // Returning true consumes the long press. In a non-debug build it falls through as an
            // ordinary press.
            btnSearch.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //only a hidden debug function to simulate a big download-queue
                    if (Const.BUILD_TYPE_DEBUG.equals(BuildConfig.BUILD_TYPE)) {
                        startFakeMapDownload();
                        return true;
                    } else
                        return false;
                }
            });

        }


        // On first creation there are no cached rows, so guides are read from the provider. After
        // the view is recreated, the retained rows are re-attached to the new list layout and
        // rebound instead of being reloaded.
        if(myGuideViews == null || myGuideViews.size() == 0){
            loadMyGuides();
        }
        else {
            llMyGuides.setVisibility(View.VISIBLE);
            for(DrawerMyGuideView g : myGuideViews){
                llMyGuidesList.addView(g);
            }

            updateMyGuidesViews();
        }


        // Cached nearby results are rebuilt from scratch into the new list. No new request is sent
        // from here.
        if (nearbyGuideMaps != null && nearbyGuideMaps.size() != 0) {
            updateNearbyGuidesViews(true, -1);
        }


        // Runs last because the choice of background depends on both lists as they stand after the
        // steps above.
        updateBackgroundImage();

        return v;
    }


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // Order matters. Stale modes of maps already on disk are cleared first, then the service
        // is asked for its current ids, then every visibility is recomputed.
        super.onResume();

        //first, check if a download got completed while the app was not running
        checkIfMapGotDownloaded();

        //then send a request to download manager service to find out if there are any active downloads
        sendDownloadingMapsRequestToService();

        refreshUI();
    }


    /**
     * Recomputes every view whose state depends on purchases, the guide lists or promotions.
     * Besides `onResume`, callers may invoke it directly.
     */
    public void refreshUI() {
        updateUpselling();
        updateMyGuidesViewsViewData();
        updateNearbyGuidesViewsViewData();
        updateRedeemView();
        updateTyfBannerVisibility();
    }


    /**
     * Refreshes what each row displays without changing row order or mode.
     */
    private void updateMyGuidesViewsViewData() {
        for (DrawerMyGuideView v : myGuideViews) {
            v.updateViewData();
        }
    }

    private void updateNearbyGuidesViewsViewData() {
        // The list is null until `onCreateView` has run, so a call made before then does nothing.
        if (llNearbyGuidesList != null) {
            for (int i = 0; i < llNearbyGuidesList.getChildCount(); i++) {
                // Only nearby guide rows are refreshed. Any other child is skipped.
                if (llNearbyGuidesList.getChildAt(i) instanceof DrawerNearbyGuideView) {
                    ((DrawerNearbyGuideView) llNearbyGuidesList.getChildAt(i)).updateViewData();
                }
            }
        }
    }


    /**
     * Worked cases. On the first call the stored location is null, so distance is
     * `Float.MAX_VALUE` and a request is sent. Next, a location 3 km away gives 3000 < 5000 and
     * returns. A location 7 km away sends a new request. A null location, or being offline, always
     * returns without a request.
     */
    public void updateNearbyGuides(Location loc) {
        if (!isGuideApp) {
            float MIN_NEW_LOCATION_DISTANCE_AWAY = 5000; //meters

            float distance = 0;
            if (nearbyGuidesLocation == null) {
                distance = Float.MAX_VALUE;
            } else if (loc != null) {
                distance = nearbyGuidesLocation.distanceTo(loc);
            }
            if (loc == null || !DeviceHelper.isOnline(getActivity()) || distance < MIN_NEW_LOCATION_DISTANCE_AWAY) {
                return;
            }

            loadNearbyGuides(loc);
        }
    }


    /**
     * Looks up each row's map id in `mapIdsSorted`. This depends on every row having a matching
     * entry, which holds once `updateMyGuidesViews` has aligned the two lists.
     */
    private void checkIfMapGotDownloaded() {
        for (DrawerMyGuideView v : myGuideViews) {
            // Only entries not in normal mode are checked. If the map is already on disk, any
            // stale download, unzip or error state is reset to normal.
            if (getMapIdSorted(v.getMapId()).viewMode != DrawerMyGuideView.MODE_NORMAL) {
                if (MapProvider.getInstance().isMapDownloaded(v.getMapId()))
                    updateMyGuideViewMode(v.getMapId(), DrawerMyGuideView.MODE_NORMAL);
            }
        }
    }


    /**
     * The service's answer arrives through `mReceiver`, which is registered because `onStart` runs
     * before `onResume`.
     */
    private void sendDownloadingMapsRequestToService() {
        Intent intent = new Intent(Const.BROADCAST_PROCESSING_MAP_IDS_REQUEST);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * The retained rows must be removed from the old list layout. A view that still has a parent
     * cannot be added to the new list in `onCreateView`; Android throws in that case.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(myGuideViews == null || myGuideViews.size() == 0){
            return;
        }

        for(DrawerMyGuideView g : myGuideViews){
            llMyGuidesList.removeView(g);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Must list every action `mReceiver` handles, or that handler never runs.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Const.BROADCAST_DOWNLOAD_MAP_PROGRESS_UPDATE);
        filter.addAction(Const.BROADCAST_DOWNLOAD_MAP_START_UNZIP);
        filter.addAction(Const.BROADCAST_DOWNLOAD_MAP_DOWNLOAD_DONE);
        filter.addAction(Const.BROADCAST_DOWNLOAD_MAP_ERROR);
        filter.addAction(Const.BROADCAST_DOWNLOAD_MAP_CANCELED);
        filter.addAction(Const.BROADCAST_DOWNLOADING_MAP_IDS);
        filter.addAction(Const.BROADCAST_ERROR_MAP_IDS);
        filter.addAction(Const.BROADCAST_UNZIPPING_MAP_IDS);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        // Broadcasts sent while the fragment is stopped are lost. `onResume` makes up for this by
        // querying the disk and the service again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pads the bottom of the content by the inset reported by the tint manager's config. This
        // is done here because `llContent` exists only after `onCreateView`.
        llContent.setPadding(0, 0, 0, getTintManager().getConfig().getPixelInsetBottom());
    }


    /**
     * If the map is unknown, a row is added for it. A map that is not available is ignored. Only
     * the model's mode is set here; the row receives just the progress value.
     */
    private void onProgressUpdate(Bundle extras) {
        int mapId = extras.getInt(Const.EXTRA_MAP_ID);
        int progress = extras.getInt(Const.EXTRA_DOWNLOAD_MAP_PROGRESS);
        DrawerMyGuideView v = getMyGuideViewOrCreate(mapId);
        if (v == null) {
            return;
        }
        v.updateDownloadProgress(progress);
        // Cannot return null: the row found or created above implies a matching entry exists.
        getMapIdSorted(mapId).setViewMode(DrawerMyGuideView.MODE_DOWNLOADING);
    }

    /**
     * Marks the map as unzipping, adding a row for it if needed.
     */
    private void onStartUnzip(Bundle extras) {
        int mapId = extras.getInt(Const.EXTRA_MAP_ID);
        updateMyGuideViewMode(mapId, DrawerMyGuideView.MODE_UNZIPPING);
    }

    /**
     * The row is rebound in normal mode once the download is done. If the activity shows no map at
     * that moment, the finished map is loaded behind the drawer, which stays open.
     */
    private void onDownloadDone(Bundle extras) {
        int mapId = extras.getInt(Const.EXTRA_MAP_ID);
        updateMyGuideViewMode(mapId, DrawerMyGuideView.MODE_NORMAL);

        DrawerMyGuideView v = getMyGuideViewOrCreate(mapId);
        if (v != null) {
            v.setData(mapId, DrawerMyGuideView.MODE_NORMAL);
        }

        MapActivity act = (MapActivity) getActivity();

        if (act != null && !act.isFinishing() && !act.getMapFragment().isMapBeingDisplayed()) {
            showMapInBackground(mapId);
        }
    }

    /**
     * An extras bundle without the load-map flag is read as false, so the guide is kept and
     * returned to normal mode.
     */
    private void onDownloadCanceled(Bundle extras) {
        int mapId = extras.getInt(Const.EXTRA_MAP_ID);

        boolean loadMap = extras.getBoolean(Const.EXTRA_DOWNLOAD_MAP_LOAD_MAP, false);
        // If the canceled download included the map, the entry is dropped. Otherwise the guide
        // stays and returns to normal mode.
        if (loadMap) {
            removeGuideFromUI(mapId);
        } else {
            updateMyGuideViewMode(mapId, DrawerMyGuideView.MODE_NORMAL);
            DrawerMyGuideView v = getMyGuideViewOrCreate(mapId);
            if (v != null) {
                v.setData(mapId, DrawerMyGuideView.MODE_NORMAL);
            }
        }

    }


    /**
     * The error mode set here changes what `onMyGuideClicked` does: a click then restarts the
     * download.
     */
    private void onDownloadError(Bundle extras) {
        int mapId = extras.getInt(Const.EXTRA_MAP_ID);
        updateMyGuideViewMode(mapId, DrawerMyGuideView.MODE_ERROR);
    }

    /**
     * Each listed id is marked starting, with rows created as needed. The disk check that follows
     * resets any of them whose map is already on disk.
     */
    private void onDownloadingMapsReceived(Bundle extras) {
        ArrayList<Integer> ids = extras.getIntegerArrayList(Const.EXTRA_DOWNLOADING_MAP_IDS);
        Logger.i("onDownloadingMapsReceived", "ids: " + Arrays.toString(ids.toArray()));
        for (int mapId : ids) {
            updateMyGuideViewMode(mapId, DrawerMyGuideView.MODE_STARTING);
        }
        checkIfMapGotDownloaded();
    }


    /**
     * Same pattern as the downloading list, but with the unzipping mode.
     */
    private void onUnzippingMapsReceived(Bundle extras) {
        ArrayList<Integer> ids = extras.getIntegerArrayList(Const.EXTRA_UNZIPPING_MAP_IDS);
        Logger.i("onUnzippingMapsReceived", "ids: " + Arrays.toString(ids.toArray()));
        for (int mapId : ids) {
            updateMyGuideViewMode(mapId, DrawerMyGuideView.MODE_UNZIPPING);
        }
        checkIfMapGotDownloaded();
    }

    /**
     * Same pattern again, with the error mode. Maps already on disk are then put back to normal.
     */
    private void onErrorMapsReceived(Bundle extras) {
        ArrayList<Integer> ids = extras.getIntegerArrayList(Const.EXTRA_ERROR_MAP_IDS);
        Logger.i("onErrorMapsReceived", "ids: " + Arrays.toString(ids.toArray()));
        for (int mapId : ids) {
            updateMyGuideViewMode(mapId, DrawerMyGuideView.MODE_ERROR);
        }
        checkIfMapGotDownloaded();
    }


    /**
     * Reads the downloaded maps from the provider and adds one model entry per row, named from the
     * downloaded map. An empty cursor throws `NotAvailableException` on purpose. That exception,
     * like any other thrown here, is only logged. The cursor is closed in `finally`, and the views
     * are still rebuilt with whatever entries were added before the failure.
     */
    private void loadMyGuides() {

        ContentProviderClient client = MapProvider.getInstance().getDownloadedMapsClient();
        Cursor c = null;

        try {
            c = client.query(DownloadedMapsProvider.getContentUri(), null, null, null, "MAP_ID");

            if (!c.moveToFirst()) {
                throw new NotAvailableException("no downloaded maps");
            }

            while (!c.isAfterLast()) {
                int id = c.getInt(c.getColumnIndex("MAP_ID"));
                // The cursor's `MAP_ID` order does not matter, because `updateMyGuidesViews`
                // re-sorts the entries by name.
                mapIdsSorted.add(new MapIdsSorted(id, MapProvider.getInstance().getDownloadedMap(id).getIName()));
                c.moveToNext();
            }

        } catch (Exception ex) {
            Logger.w("DrawerFragment.loadMyGuides", ex);
        } finally {

            if (c != null) {
                c.close();
            }
        }
        updateMyGuidesViews();
    }


    /**
     * True when the guide list, five extra row heights and the action bar together are taller than
     * the display. Example with 1920 px height, 100 px rows and a 168 px bar: 10 guides give
     * 1000+500+168=1668, so false; 13 guides give 1968, so true.
     */
    public boolean getShowAddGuideInActionBar() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        double displayHeight = size.y;

        double myGuidesListHeight = (mapIdsSorted == null ? 0 : mapIdsSorted.size()) * getActivity().getResources().getDimension(R.dimen.drawer_my_guide_item_height);
        double myGuidesListPadding = getActivity().getResources().getDimension(R.dimen.drawer_my_guide_item_height) * 5;

        double actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        // If the theme does not resolve `actionBarSize`, the action bar contributes 0 to the sum.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }


        return myGuidesListHeight + myGuidesListPadding + actionBarHeight > displayHeight;
    }


    /**
     * The location is stored before the request goes out, so even a failed request suppresses new
     * ones until the user has moved 5 km. The error listener only logs.
     */
    private void loadNearbyGuides(Location loc) {
        Logger.i("DrawerFragment", "loadNearbyMaps");

        nearbyGuidesLocation = loc;

        NearbyMapsRequest request = new NearbyMapsRequest(loc.getLatitude(), loc.getLongitude(),
                new Response.Listener<NearbyMapsResponse>() {

                    @Override
                    public void onResponse(NearbyMapsResponse nearbyMapsResponse) {

                        if (nearbyMapsResponse == null || nearbyMapsResponse.getNearbyMaps() == null) {
                            Logger.i("DrawerFragment", "onResponse: null or empty");
                        } else {
                            nearbyGuideMaps = nearbyMapsResponse.getNearbyMaps();
                        }

                        // Runs even for a null response: the row limit drops back to the minimum
                        // and the old results are redrawn.
                        mNearbyGuidesVisible = MIN_NEARBY_GUIDES_VISIBLE;
                        updateNearbyGuidesViews(true, -1);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.i("DrawerFragment", "failed to load nearbyMaps");
            }
        });

        ElbedorHub.getInstance().query(request);
    }


    /**
     * Sorts the model, makes the pool size match it, then binds in order. For example, "berlin",
     * "Amsterdam", "copenhagen" sort to Amsterdam, berlin, copenhagen, so row 0 shows Amsterdam. A
     * row may therefore show a different map after each call, and the selection flag is reapplied
     * by map id.
     */
    private void updateMyGuidesViews() {
        Collections.sort(mapIdsSorted);
        int diff = mapIdsSorted.size() - myGuideViews.size();

        updateMyGuidesViewAmount(diff);

        int i = 0;
        for (MapIdsSorted s : mapIdsSorted) {
            myGuideViews.get(i).setData(s.id, s.viewMode);
            if (s.id == mSelectedMapId) {
                myGuideViews.get(i).setSelected(true);
            } else {
                myGuideViews.get(i).setSelected(false);
            }
            i++;
        }
        updateUpselling();
    }


    /**
     * A positive difference appends that many empty rows. A negative one removes rows from the
     * end. For example, 5 rows and 3 entries give diff -2, so the loop runs for i=0 and i=-1 and
     * removes the last two rows.
     */
    private void updateMyGuidesViewAmount(int diff) {
        if (diff == 0) {
            return;
        }

        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                createNewMyGuideView();
            }
        } else {
            for (int i = 0; i > diff; i--) {
                llMyGuidesList.removeView(myGuideViews.get(myGuideViews.size() - 1));
                myGuideViews.remove(myGuideViews.size() - 1);
            }
        }

    }


    /**
     * If no view shows the map yet, an entry is added under its available-map name. The views are
     * rebuilt and the lookup runs again, so download broadcasts for maps not yet listed still get
     * a view. A map that is not available gets none, and null is returned.
     */
    private DrawerMyGuideView getMyGuideViewOrCreate(int mapId) {
        for (DrawerMyGuideView v : myGuideViews) {
            if (v.getMapId() == mapId) {
                return v;
            }
        }

        try {
            mapIdsSorted.add(new MapIdsSorted(mapId, MapProvider.getInstance().getAvailableMap(mapId).getIName()));
            updateMyGuidesViews();
        } catch (NotAvailableException e) {
            e.printStackTrace();
            return null;
        }

        // Runs at most once more: the entry was just added and bound to a new row, so the lookup
        // now finds it.
        return getMyGuideViewOrCreate(mapId);
    }

    /**
     * Checks the model list, not the rows, so it also covers entries whose rows are not yet bound.
     */
    private boolean containsMapId(int mapId) {
        return getMapIdSorted(mapId) != null;
    }

    /**
     * Linear scan that returns the first entry with this id, or null if there is none.
     */
    private MapIdsSorted getMapIdSorted(int mapId) {
        for (MapIdsSorted s : mapIdsSorted) {
            if (s.id == mapId) {
                return s;
            }
        }
        return null;
    }


    /**
     * The row is appended empty and gets its data from the binding loop in `updateMyGuidesViews`.
     */
    private void createNewMyGuideView() {
        llMyGuides.setVisibility(View.VISIBLE);
        DrawerMyGuideView guideView = new DrawerMyGuideView(getActivity(), this);
        llMyGuidesList.addView(guideView);
        myGuideViews.add(guideView);
    }

    /**
     * With `removeAllViews` set, the list is cleared and rebuilt. Otherwise only rows for
     * `removeMapId` are dropped, and -1 removes none. Free slots are then filled up to the limit.
     * Example: with limit 3 and five results, one of them already among my guides, the first three
     * others are shown.
     */
    private void updateNearbyGuidesViews(boolean removeAllViews, int removeMapId) {
        if (nearbyGuideMaps == null || nearbyGuideMaps.size() <= 0) {
            llNearbyGuides.setVisibility(View.GONE);
        } else {
            llNearbyGuides.setVisibility(View.VISIBLE);
            tvMoreNearbyGuides.setVisibility(View.GONE);

            if (removeAllViews) {
                llNearbyGuidesList.removeAllViews();
                nearbyGuideMapIds = new ArrayList<Integer>();
            } else {
                for (int i = 0; i < llNearbyGuidesList.getChildCount(); i++) {
                    // After a removal, `i--` keeps the index on the child that shifted into this
                    // slot. `remove(i)` takes the int overload and removes by position, which
                    // keeps the id list aligned with the children.
                    if (((DrawerNearbyGuideView) llNearbyGuidesList.getChildAt(i)).getMapId() == removeMapId) {
                        llNearbyGuidesList.removeViewAt(i);
                        nearbyGuideMapIds.remove(i);
                        i--;
                    }
                }
            }

            for (int i = 0; i < nearbyGuideMaps.size(); i++) {
                HubNearbyMap itm = nearbyGuideMaps.get(i);
                // A result without a map id is treated as id 0.
                int mapId = itm.getMapId() != null ? itm.getMapId() : 0;
                // A map already among my guides is not offered as nearby, and no map is shown
                // twice.
                if (!containsMapId(mapId) && !nearbyGuideMapIds.contains(mapId) && llNearbyGuidesList.getChildCount() < mNearbyGuidesVisible) {
                    createNewNearbyGuideView(mapId);
                }
            }
            // The link was hidden above, so once the limit reaches the maximum it stays hidden.
            if (mNearbyGuidesVisible < MAX_NEARBY_GUIDES_VISIBLE) {
                tvMoreNearbyGuides.setVisibility(View.VISIBLE);
            }
        }
        updateBackgroundImage();
    }

    /**
     * No row is created while the fragment has no live activity. Its id is not recorded, so a
     * later rebuild can still add it.
     */
    private void createNewNearbyGuideView(int mapId) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        DrawerNearbyGuideView guideView = new DrawerNearbyGuideView(activity, this, mapId);
        llNearbyGuidesList.addView(guideView);
        nearbyGuideMapIds.add(mapId);
    }


    /**
     * The upsell link needs three things: upselling is possible, the unlock state has limitations,
     * and at least one guide is listed.
     */
    private void updateUpselling() {
        if (isGuideApp) {
            return;
        }

        if (CityMaps2GoApplication.get().isUpsellPossible() && UnlockHelper.getInstance(getActivity()).currentlyHasLimitations() && mapIdsSorted != null && mapIdsSorted.size() > 0) {
            tvUpsell.setVisibility(View.VISIBLE);
        } else {
            tvUpsell.setVisibility(View.GONE);
        }
        updateBackgroundImage();
    }


    /**
     * The plain image is used only in the full app with no guides and no nearby rows. In every
     * other case the blurred image is used.
     */
    private void updateBackgroundImage() {

        if ((mapIdsSorted == null || mapIdsSorted.size() <= 0) && !isGuideApp && (nearbyGuideMapIds == null || nearbyGuideMapIds.size() <= 0)) {
            ivBackground.setImageResource(R.drawable.drawer_background_image);
        } else {
            ivBackground.setImageResource(R.drawable.drawer_background_image_blur);
        }
    }


    // ================================================================================
    // UI Events
    // ================================================================================

    public void onMyGuideClicked(int mapId) {
        // The error mode is set after a download error. Clicking such a guide restarts a full map
        // and wiki download instead of opening the map.
        if (getMapIdSorted(mapId) != null && getMapIdSorted(mapId).viewMode == DrawerMyGuideView.MODE_ERROR) {
            // A restart requests both map and wiki with an empty discover channel.
            sendStartDownloadRequestToService(mapId, true, true, "");
        } else {
            // A map without a downloaded database, for example one still downloading, shows an
            // error instead of opening.
            if (MapProvider.getInstance().existsDownloadedMapDb(mapId)) {
                showMapAndCloseDrawer(mapId);
            } else {
                Logger.d("MyMapsListFragment.onListItemClick", "map " + mapId + " does not exist in the database");
                NotificationHelper.showError(R.string.error_map_not_available, getActivity());
            }
        }
    }

    /**
     * The row leaves the list at once, but the delete request is sent only from `onHide`, after
     * the 5000 ms undo bar closes. The model entry rides along as the undo token. Assumes the id
     * is in the list, since `map.name` is read without a check.
     */
    public void onMyGuideRemoved(final int mapId) {
        MapIdsSorted map = getMapIdSorted(mapId);
        new UndoBar.Builder(getActivity()).setMessage(getString(R.string.drawer_toast_undo_deleted, map.name)).setListener(this).setUndoToken(map).setDuration(5000).show();
        removeGuideFromUI(mapId);
        if (mSelectedMapId == mapId) {

            //find first map that's not currently in downloading process
            for (int i =0; i < mapIdsSorted.size(); i++) {
                // Picks the first remaining guide in name order that has a downloaded database and
                // loads it behind the drawer.
                if(MapProvider.getInstance().existsDownloadedMapDb(mapIdsSorted.get(i).id))
                {
                    showMapInBackground(mapIdsSorted.get(i).id);
                    break;
                }
            }
        }

    }

    /**
     * The entry is removed before the rebuild, so its row is dropped from the end of the pool. In
     * the guide app, removing the last guide clears the loading flag and shows the startup dialog.
     */
    private void removeGuideFromUI(int mapId) {
        removeGuide(mapId);
        updateMyGuidesViews();

        if (mapIdsSorted.size() == 0) {
            llMyGuides.setVisibility(View.GONE);

            if (isGuideApp) {
                PreferenceHelper.getInstance(getActivity()).removeMapLoadingInProgress();
                getMapActivity().showGuideAppWithoutMapStartupDialog();
            }
        }
    }

    /**
     * The download adds the guide to my guides first. The nearby row is then dropped in place
     * without clearing the others.
     */
    public void onNearbyGuideClicked(int mapId) {
        Logger.i("DrawerFragment", "onNearbyGuideClicked-mapId: " + mapId);
        startGuideDownload(mapId, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_NEARBY_MAPS);
        updateNearbyGuidesViews(false, mapId);
    }

    private void onShowMoreNearbyGuidesClicked() {
        Logger.i("DrawerFragment", "onShowMoreNearbyGuidesClicked");
        // The list is not cleared, so the shown rows stay and more are appended, up to 25.
        mNearbyGuidesVisible = MAX_NEARBY_GUIDES_VISIBLE;
        updateNearbyGuidesViews(false, -1);
    }

    /**
     * When the replacement differs and both maps are available, the user must confirm first. If
     * either map is unavailable, nothing happens. When the ids are the same, the download step
     * runs at once.
     */
    public void onMyGuideRefreshed(final int mapId, final int replacementMapId, final boolean loadMap, final boolean loadWiki, final boolean sizeExceedsThreshold) {

        // If both parts are requested and the size exceeds the threshold, the user chooses between
        // map and wiki or map only. When the ids differ, the old guide is deleted and removed from
        // the list before the new download is requested.
        Runnable downloadWithSizeDialog = new Runnable () {
            @Override
            public void run() {
                if (loadMap && loadWiki && sizeExceedsThreshold) {

                    DeviceHelper.showChooseMapAndWikiDialog(getActivity(), replacementMapId, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Position 0 of the single-choice list requests map and wiki. Any
                            // other position requests the map only.
                            int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                            if (selectedPosition == 0) {
                                if (mapId != replacementMapId) {
                                    sendDeleteMapRequestToService(mapId);
                                    removeGuideFromUI(mapId);
                                }
                                sendStartDownloadRequestToService(replacementMapId, true, true, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_CONTEXTUAL_MENU);
                            } else {
                                if (mapId != replacementMapId) {
                                    sendDeleteMapRequestToService(mapId);
                                    removeGuideFromUI(mapId);
                                }
                                sendStartDownloadRequestToService(replacementMapId, true, false, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_CONTEXTUAL_MENU);
                            }
                        }

                    });

                } else {
                    // Without the size dialog, the requested parts are passed straight through.
                    if (mapId != replacementMapId) {
                        sendDeleteMapRequestToService(mapId);
                        removeGuideFromUI(mapId);
                    }
                    sendStartDownloadRequestToService(replacementMapId, loadMap, loadWiki, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_CONTEXTUAL_MENU);
                }
            }
        };

        if (mapId != replacementMapId) {
            MapProvider mapProvider = MapProvider.getInstance();
            AvailableMap oldMap = null, newMap = null;
            try {
                oldMap = mapProvider.getAvailableMap(mapId);
            } catch(NotAvailableException e) {}
            try {
                newMap = mapProvider.getAvailableMap(replacementMapId);
            } catch(NotAvailableException e) {}

            if (oldMap != null && newMap != null) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setMessage(getResources().getString(R.string.do_you_want_update_to_replacing_guide, oldMap.getIName(), newMap.getIName()))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                downloadWithSizeDialog.run();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create();

                dialog.show();
            }
        } else {
            downloadWithSizeDialog.run();
        }
    }

    /**
     * The row changes only when the service answers with a canceled broadcast.
     */
    public void onMyGuideDownloadCanceled(int mapId) {
        sendCancelDownloadRequestToService(mapId);
    }

    /**
     * Requests only the wiki part for `mapId`.
     */
    public void onMyGuideDownloadArticles(int mapId, int replacementMapId) {
        sendStartDownloadRequestToService(mapId, false, true, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_CONTEXTUAL_MENU);
    }

    private void sendCancelDownloadRequestToService(int mapId) {
        Intent intent = new Intent(Const.BROADCAST_CANCEL_DOWNLOAD);
        intent.putExtra(Const.EXTRA_MAP_ID, mapId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Removes only the first matching entry. Rows are not touched, so callers must rebuild them
     * afterwards.
     */
    private void removeGuide(int mapId) {

        for (int i = 0; i < mapIdsSorted.size(); i++) {
            if (mapIdsSorted.get(i).id == mapId) {
                mapIdsSorted.remove(i);
                break;
            }
        }
    }


    /**
     * The loop relies on row i showing entry i, as left by `updateMyGuidesViews`. The title is
     * updated only for an available map; otherwise only the highlight changes.
     */
    public void setSelectedGuide(int mapId) {
        mSelectedMapId = mapId;

        Logger.i("DrawerFragment.setSelectedMap", "mapid: " + mapId);
        int i = 0;
        for (MapIdsSorted s : mapIdsSorted) {
            if (s.id == mSelectedMapId) {
                myGuideViews.get(i).setSelected(true);
            } else {
                myGuideViews.get(i).setSelected(false);
            }
            i++;
        }

        try {
            String name = MapProvider.getInstance().getAvailableMap(mapId).getIName();
            getMapActivity().updateActionBarTitle(name);
        } catch (NotAvailableException e) {
            Logger.i("DrawerFragment.setSelectedMap()", "NotAvailableException: " + mapId);
            return;
        }
    }


    /**
     * If the list is empty when the bar hides and the host is a `MapActivity`, the activity is
     * told that the last map was deleted. The delete request is sent in every case.
     */
    @Override
    public void onHide(Parcelable token) {
        int mapId = ((MapIdsSorted) token).id;
        if (mapIdsSorted.isEmpty()) {
            Activity activity = getActivity();
            if (activity instanceof MapActivity) {
                getMapActivity().onLastMapDeleted();
            }
        }
        sendDeleteMapRequestToService(mapId);
    }

    /**
     * The entry is rebuilt through the available-map lookup, so a map that is no longer available
     * is not restored.
     */
    @Override
    public void onUndo(Parcelable token) {
        if (token != null) {
            int mapId = ((MapIdsSorted) token).id;
            // Re-adds the entry by looking the map up again. Its view mode starts from normal
            // rather than from the value it had before removal.
            getMyGuideViewOrCreate(mapId);
            updateMyGuidesViews();
        }
    }

    private void sendDeleteMapRequestToService(int mapId) {
        Logger.i("DrawerFragment", "removeMap()");
        Intent intent = new Intent(Const.BROADCAST_DELETE_MAP);
        intent.putExtra(Const.EXTRA_MAP_ID, mapId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }


    /**
     * Closes the drawer and hands the id to the activity, which opens the map.
     */
    private void showMapAndCloseDrawer(int mapId) {
        Logger.v("MyMapsListFragment.showMap", "map:" + mapId);

        getMapActivity().closeDrawer();
        getMapActivity().setMapIdToOpen(mapId);
    }

    /**
     * Loads the map through the activity without closing the drawer.
     */
    private void showMapInBackground(int mapId) {
        Logger.v("MyMapsListFragment.showMapInBackground", "map:" + mapId);
        //show map, but do not close drawer
        getMapActivity().loadMap(mapId);
    }


    /**
     * Opens the country list with the country-list discover channel.
     */
    private void startBrowseByCountryActivity() {
        Intent intent = new Intent(getActivity(), AllMapsActivity.class);
        intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_COUNTRY_LIST);
        // Started through the activity, so the result is delivered to the activity, not to this
        // fragment.
        getActivity().startActivityForResult(intent, MapActivity.REQUEST_BROWSE_BY_COUNTRY);
    }


    /**
     * Opens the same screen in search mode with an empty query. It uses the same request code as
     * the country browser.
     */
    public void startSearchActivity() {
        Intent intent = new Intent(getActivity(), AllMapsActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.ACTION_KEY, Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, "");
        intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_SEARCH_MAP_NAME);
        getActivity().startActivityForResult(intent, MapActivity.REQUEST_BROWSE_BY_COUNTRY);
    }


    /**
     * Enqueues map ids 1 through 15, each with the fake discover channel.
     */
    private void startFakeMapDownload() {
        startGuideDownload(1, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(2, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(3, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(4, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(5, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(6, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(7, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(8, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(9, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(10, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(11, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(12, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(13, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(14, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
        startGuideDownload(15, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE);
    }


    /**
     * Same as the two-argument form, but with the not-filled discover channel.
     */
    @Deprecated
    public void startGuideDownload(int mapId) {
        startGuideDownload(mapId, true, !PreferenceHelper.getInstance(getActivity()).isDownloadMapOnlyEnabled(), Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_NOT_FILLED);
    }


    /**
     * Always requests the map. The wiki is included unless the "download map only" preference is
     * enabled.
     */
    public void startGuideDownload(int mapId, String mapDiscoverChannel) {
        startGuideDownload(mapId, true, !PreferenceHelper.getInstance(getActivity()).isDownloadMapOnlyEnabled(), mapDiscoverChannel);
    }


    /**
     * A map already in the list only logs: no new request and no scrolling. Otherwise the entry is
     * added, the rows are rebuilt and the request is sent. Any exception from those steps is
     * swallowed.
     */
    public void startGuideDownload(int mapId, boolean loadMap, boolean loadWiki, String mapDiscoverChannel) {

        if (containsMapId(mapId)) {
            Logger.i("DrawerFragment", "startGuideDownload: mapid already existing!");
        } else {

            try {
                mapIdsSorted.add(new MapIdsSorted(mapId, MapProvider.getInstance().getAvailableMap(mapId).getIName()));
                updateMyGuidesViews();
                sendStartDownloadRequestToService(mapId, loadMap, loadWiki, mapDiscoverChannel);
            } catch (Exception e) {
            }

            // Scrolls to the guide's view, creating it if missing, even when the request above
            // threw; a map that is not available has no view.
            DrawerMyGuideView v = getMyGuideViewOrCreate(mapId);
            if (v != null) {
                svContainer.scrollToDeepChild(v);
            }
        }

    }

    /**
     * When offline, only a toast is shown and no mode changes. When online, the row is set to
     * starting before the broadcast goes out.
     */
    private void sendStartDownloadRequestToService(int mapId, boolean loadMap, boolean loadWiki, String mapDiscoverChannel) {
        if (!DeviceHelper.isOnline(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.error_no_connection_toast), Toast.LENGTH_SHORT).show();
            return;
        }

        Logger.i("DrawerFragment", "startMapDownload()");
        addStartingGuideView(mapId);

        Intent intent = new Intent(Const.BROADCAST_DOWNLOAD_MAP);
        intent.putExtra(Const.EXTRA_MAP_ID, mapId);
        intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_MAP, loadMap);
        intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_WIKI, loadWiki);
        intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, mapDiscoverChannel);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }


    public void addStartingGuideView(int mapId) {
        // The starting mode is set here before the download request goes out, and again for ids
        // the service reports as downloading.
        updateMyGuideViewMode(mapId, DrawerMyGuideView.MODE_STARTING);
    }


    /**
     * Model entry for one guide. It is `Parcelable` so that it can serve as the undo bar token.
     */
    public class MapIdsSorted implements Comparable<MapIdsSorted>, Parcelable {

        public int id;
        public String name;
        public int viewMode = DrawerMyGuideView.MODE_NORMAL;

        public MapIdsSorted(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setViewMode(int mode) {
            this.viewMode = mode;
        }


        @Override
        public int compareTo(@NonNull MapIdsSorted o) {
            // Case-insensitive: "berlin" sorts before "Copenhagen".
            return name.compareToIgnoreCase(o.name);
        }

        // =======================================================================
        // Parcelable
        // =======================================================================
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only id and name go into the Parcel. viewMode is not written, so a copy read back
            // from a Parcel is in normal mode.
            dest.writeInt(this.id);
            dest.writeString(this.name);
        }

        /**
         * Entries read from a `Parcel` keep the field's initial normal mode.
         */
        protected MapIdsSorted(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
        }

        public final Creator<MapIdsSorted> CREATOR = new Creator<MapIdsSorted>() {
            @Override
            public MapIdsSorted createFromParcel(Parcel source) {
                return new MapIdsSorted(source);
            }

            @Override
            public MapIdsSorted[] newArray(int size) {
                return new MapIdsSorted[size];
            }
        };

        // =======================================================================
        // Parcelable END
        // =======================================================================

    }


    // ================================================================================
    // House Keeping
    // ================================================================================

    private void updateMyGuideViewMode(int mapId, int mode) {
        // Adds a row if needed and does nothing for a map that is not available. The mode is
        // written to both the row and the model, so later rebinds keep it.
        DrawerMyGuideView v = getMyGuideViewOrCreate(mapId);
        if (v == null) {
            return;
        }
        v.setMode(mode);
        getMapIdSorted(mapId).setViewMode(mode);

    }


    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id. The upsell path casts the host to `InAppPurchaseActivity`.
        if (v.getId() == R.id.drawer_tv_upsell) {
            ((InAppPurchaseActivity) getActivity()).showBuyDialogWithUpgradeFallback(R.string.buy_plus_banner_text);

        } else if (v.getId() == R.id.drawer_single_guide_tv_update_now || v.getId()==R.id.drawer_single_guide_iv_app_icon){
            DeviceHelper.startGuideToCmtgUpsell(getActivity());
        }
        else if (v.getId() == R.id.drawer_tv_redeem) {
            showRedeemDialog();
        } else if (v.getId() == R.id.drawer_tv_more_nearby_guides) {
            onShowMoreNearbyGuidesClicked();
        }
    }

    /**
     * Returns null while the fragment is detached. Callers that check for null rely on this.
     */
    private MapActivity getMapActivity() {
        return (MapActivity) getActivity();
    }

    /**
     * The click listener is reattached on every refresh. The redeem link and its title are shown
     * only while the unlock state has limitations.
     */
    private void updateRedeemView() {
        if (tvRedeem != null) {
            tvRedeem.setOnClickListener(this);
            int visibility = UnlockHelper.getInstance(getActivity()).currentlyHasLimitations() ? View.VISIBLE : View.GONE;
            tvRedeem.setVisibility(visibility);
            tvRedeemTitle.setVisibility(visibility);
        }
    }


    /**
     * Pro and guide apps leave the banner as it is. Otherwise it is shown only when the
     * `getPt0Status` value for now is at least 2 and the value for the first app start is at least
     * 1.
     */
    private void updateTyfBannerVisibility() {
        CityMaps2GoApplication app = CityMaps2GoApplication.get();
        if (app.isProApp() || app.isGuideApp()) {
            return;
        }
        Calendar currentTime = new GregorianCalendar();
        Calendar installTime = new GregorianCalendar ();
        installTime.setTimeInMillis(PreferenceHelper.getInstance(app).getFirstAppstart());

        if (PromotionHelper.getPt0Status(currentTime) >= 2 && PromotionHelper.getPt0Status(installTime) >= 1) {
            llTyfBanner.setVisibility(View.VISIBLE);
        } else {
            llTyfBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is shown while no `MapActivity` is attached. The OK button passes the entered code
     * to `PromotionHelper` and then shows the activity's progress dialog.
     */
    private void showRedeemDialog() {
        final MapActivity activity = getMapActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.redeem);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_redeem, null);
            final EditText et = v.findViewById(R.id.et);
            builder.setView(v);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    String code = et.getText().toString();
                    PromotionHelper.redeemCode(activity, activity, code);
                    activity.showRedeemProgressDialog();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


}
