/*
 * Shows downloaded maps in a GL map view and connects that view to the location engine, the pins
 * layer and a small detail panel for one selected place. The activity's intent action decides what
 * showMap does: focus one map object, show a given map, or fall back to the current, guide or
 * first downloaded map. After that, drawPinsOverlay draws search results and saves. Two fields are
 * shared state: locationLock drives the button icon, camera following and location handling, and
 * poiOverlayBundle is redrawn on every zoom change. Lifecycle order matters: onAttach creates the
 * pins layer and registers with the location engine before any view exists, onResume wires the map
 * listeners and starts the engine, and onPause stores the camera and stops the engine.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.JNICallback;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PinsLayer;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.interfaces.OverlayDisplay;
import com.elbedor.android.lib.ui.views.MapObjectSmallDetailView;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.GeoPoint;
import com.elbedor.android.maprenderergl.entities.Overlay;
import com.elbedor.android.maprenderergl.entities.TouchableItem;
import com.elbedor.android.maprenderergl.exceptions.NotInitializedException;
import com.elbedor.android.maprenderergl.interfaces.LocationLockBrokenListener;
import com.elbedor.android.maprenderergl.interfaces.NewUserPinListener;
import com.elbedor.android.maprenderergl.interfaces.TouchNotifiable;
import com.elbedor.android.maprenderergl.interfaces.TouchableItemTouchListener;
import com.elbedor.android.maprenderergl.interfaces.ZoomListener;
import com.elbedor.android.maprenderergl.views.GLMapView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Displays a map and POIs.
 */
public class ElbedorMapFragment extends UlmFragment implements OverlayDisplay, LocationLockBrokenListener,
        NewUserPinListener, TouchableItemTouchListener, ZoomListener, TouchNotifiable,
        LocationEngine.LocationStatusListener, LocationEngine.LocationUpdateListener, View.OnClickListener {

    /**
     * Intent actions read by showMap and onResume; showMap rewrites them once handled, so a later
     * showMap does not repeat the focus.
     */
    private static final String ACTION_PREFIX = "com.elbedor.";
    public static final String ACTION_VIEWMAP = ACTION_PREFIX + "viewmap";
    public static final String ACTION_FOCUS_MAP_OBJECT = ACTION_PREFIX + "focus_mapobject";
    /**
     * Intent extras; EXTRA_LOCATIONLOCK also serves as the saved-state key for the lock mode.
     */
    public static final String EXTRA_LISTPOIS = "listpois";
    public static final String EXTRA_LISTPOIS_SHOULD_ZOOMOUT = "listpoisshouldzoomout";
    public static final String EXTRA_LOCATIONLOCK = "locationlock";
    public static final String EXTRA_SELECTED_MAP_OBJECT = "extra_selected_map_object";

    private ImageView ivLocationButton;
    private RelativeLayout rlControlElements;
    /**
     * Lock mode: 0 none, 1 follow location, 2 follow location and rotation. Written only through
     * setLocationLock so the icon and the map view stay in step.
     */
    private int locationLock = 0;
    private MapObjectSmallDetailView smallDetailView;
    private PinsLayer pinsLayer;
    private GLMapView mapView;
    private LocationEngine locationEngine;
    private ViewGroup rootView;
    /**
     * Last search-result bundle drawn by drawPinsOverlay; onChangedZoomlevel redraws it, and
     * clearPinsOverlay sets it back to null.
     */
    private Bundle poiOverlayBundle;
    /**
     * Created lazily by getVibrator, because getActivity is only usable once the fragment is
     * attached.
     */
    private Vibrator vib;

    /**
     * Passed to setUserLocation as the completion callback while a lock is on. It records the map
     * now under the camera as the activity's selected map, which can change as the camera follows
     * the user across maps.
     */
    private Runnable locationUpdateFinished = new Runnable() {

        public void run() {
            Activity current = getActivity();
            // the renderer may finish after the fragment has left its activity
            if (current == null) {
                return;
            }
            current.runOnUiThread(new Runnable() {
                public void run() {
                    // getActivity is read again on the UI thread, because the fragment may detach
                    // between posting and running.
                    MapActivity activity = (MapActivity) getActivity();
                    if (activity != null && mapView != null) {
                        activity.setSelectedMapId(mapView.getCenterMapID());
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Logger.d("ElbedorMapFragment.onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.d("ElbedorMapFragment.onStart");
        super.onStop();

        // The engine is also stopped in onPause; stopping here again covers a stop that arrives
        // without a matching pause.
        locationEngine.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.d("ElbedorMapFragment.onCreateView", "inflating R.layout.viewmap");
        // Only views are looked up here; pinsLayer and locationEngine already exist from onAttach,
        // which runs before this.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ulmonmap, container, false);

        mapView = rootView.findViewById(R.id.view_map_map);

        ivLocationButton = rootView.findViewById(R.id.ivLocationButton);

        ivLocationButton.setOnClickListener(this);

        rlControlElements = rootView.findViewById(R.id.rlControlElements);
        smallDetailView = rootView.findViewById(R.id.smallDetailView);
        // Both listeners are this fragment, and onClick tells them apart by comparing the view
        // with smallDetailView and by the llBtnSave id.
        smallDetailView.setOnDetailClickListener(this);
        smallDetailView.setOnHideClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("ElbedorMapFragment.onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the mode saved under the same EXTRA_LOCATIONLOCK key in onSaveInstanceState.
            // A fresh start always begins with no lock.
            setLocationLock(savedInstanceState.getInt(EXTRA_LOCATIONLOCK, 0));
            // A stored query is put back into the activity intent, where list mode and
            // drawPinsOverlay read search state.
            String queryExtra = savedInstanceState.getString(SearchManager.QUERY);
            if (queryExtra != null) {
                getActivity().getIntent().putExtra(SearchManager.QUERY, queryExtra);
            }
            // A selected place saved by onSaveInstanceState is shown again, both as the panel and
            // as its pin.
            if (savedInstanceState.containsKey(EXTRA_SELECTED_MAP_OBJECT)) {
                MapObject mapObject = savedInstanceState.getParcelable(EXTRA_SELECTED_MAP_OBJECT);
                showMapObjectInfo(mapObject);
            }
        } else {
            setLocationLock(0);
        }

        // Bottom padding keeps the control elements clear of the bottom inset reported by the tint
        // manager configuration.
        rlControlElements.setPadding(0, 0, 0, getTintManager().getConfig().getPixelInsetBottom());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Uses the application context, so the pins layer does not hold on to the activity; it is
        // destroyed in onDetach.
        pinsLayer = new PinsLayer(activity.getApplicationContext(), this);
        locationEngine = LocationEngine.getInstance(activity);
        locationEngine.registerLocationStatusListener(this);
        locationEngine.registerLocationUpdateListener(this);
    }

    @Override
    public void onDetach() {
        Activity activity = getActivity();
        if (activity != null && pinsLayer != null) {
            pinsLayer.destroy();
        }
        // Unregistering pairs with the registration in onAttach, so engine callbacks stop reaching
        // a detached fragment.
        locationEngine.unregisterLocationStatusListener(this);
        locationEngine.unregisterLocationUpdateListener(this);

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.d("ElbedorMapFragment.onSaveInstanceState");

        savedInstanceState.putInt(EXTRA_LOCATIONLOCK, locationLock);

        Intent intent = getActivity().getIntent();

        // The query is saved only while list mode is on, matching the restore step in
        // onActivityCreated.
        if (intent.getBooleanExtra(EXTRA_LISTPOIS, false)) {
            savedInstanceState.putString(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY));
        }

        // Only a selected place is stored; with nothing selected the key is absent, and the
        // restore step skips it.
        if (smallDetailView.getSelectedMapObject() != null) {
            savedInstanceState.putParcelable(EXTRA_SELECTED_MAP_OBJECT, smallDetailView.getSelectedMapObject());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivLocationButton) {
            // toggleLocationLock returns the previous mode, so 0 here means the lock has just been
            // switched on. Only then is the user asked to enable GPS if it exists but is off.
            // Example: mode 0 becomes 1, returns 0, and the dialog appears if GPS is disabled.
            if (toggleLocationLock() == 0) {
                if (locationEngine.isGpsAvailableButDisabled()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    DialogInterface.OnClickListener clickAction = new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // The positive button opens the system location settings screen; the
                            // negative button only cancels the dialog.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    };
                    final String appName = CityMaps2GoApplication.get().getAppName();
                    String msg = getResources().getString(R.string.please_enable_location, appName);
                    builder.setMessage(msg).setCancelable(false)
                            .setPositiveButton(R.string.please_enable_location_enable, clickAction)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        } else if (v == smallDetailView) {
            // A tap on the panel opens the full detail screen for the selected place, within the
            // map now at the centre.
            FrameworkHelper.startViewPoiDetailActivity(getActivity(), getCenterMapId(),
                    smallDetailView.getSelectedMapObject(), Const.LOCALYTICS_EVENT_PARAM_FROM_MAP);
        } else if (v.getId() == R.id.llBtnSave) {
            // The save button hides the panel and redraws saves for the centre map, forcing the
            // refresh with true.
            hideMapObjectInfo();
            // the unsaved place leaves the saves, and its pin with them
            pinsLayer.showSavesIfEnabled(getCenterMapId(), true);
        }
    }

    /**
     * Panel and pin are always hidden and shown together, so the highlighted pin matches what the
     * panel shows.
     */
    public void hideMapObjectInfo() {
        smallDetailView.hideMapObjectInfo();
        pinsLayer.hideSelectedMapObject();
    }

    public void showMapObjectInfo(MapObject mapObject) {
        smallDetailView.showMapObjectInfo(mapObject);
        pinsLayer.showSelectedMapObject(mapObject);
    }

    private void reloadMapObjectByPoiId() {
        smallDetailView.reloadMapObjectByPoiId();
    }

    /**
     * Returns true, consuming the back press, only when the detail panel is visible and has just
     * been hidden. Otherwise it returns false so the activity handles back.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (smallDetailView.getVisibility() == View.VISIBLE) {
            hideMapObjectInfo();
            handled = true;
        }
        return handled;
    }

    /**
     * Icon choice per mode: 1 and 2 show the searching icon until the engine reports STATUS_FIX.
     * With a fix, mode 1 shows the active icon and mode 2 its own drawable. Any other value shows
     * the found icon.
     */
    public void updateLocationIcon() {
        // Only the FIX status counts as having a fix, here and in setLocationLock.
        boolean hasFix = locationEngine.getStatus() == LocationEngine.STATUS_FIX;
        int locationIcon;
        switch (locationLock) {
        case 1:
            if (!hasFix) {
                locationIcon = R.drawable.ic_action_location_searching;
            } else {
                locationIcon = R.drawable.ic_action_location_active;
            }
            break;
        case 2:
            if (!hasFix) {
                locationIcon = R.drawable.ic_action_location_searching;
            } else {
                locationIcon = R.drawable.avatar_109;
            }
            break;
        default:
            locationIcon = R.drawable.ic_action_location_found;
            break;
        }
        ivLocationButton.setImageResource(locationIcon);

        // The button is hidden unless a map is centred and the engine is running, so it is
        // unavailable on an empty map.
        if (isMapBeingDisplayed() && locationEngine.isStarted()) {
            ivLocationButton.setVisibility(View.VISIBLE);
        } else {
            ivLocationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the map view reports a nonzero centre map id. Without a map view the id is
     * 0, so the result is false.
     */
    public boolean isMapBeingDisplayed() {
        return getCenterMapId() != 0;
    }

    /**
     * Entry point called from outside this class. mapId stays 0 in the focus branch, because
     * focusMapObject moves the camera itself. The other branches feed mapId into focusMap before
     * the pins are drawn.
     */
    public void showMap() {
        Logger.d("ElbedorMapFragment.showMap");

        int mapId = 0;

        Intent intent = getActivity().getIntent();

        // Focus branch: records the target map as selected and animates to the object, then shows
        // its panel when the animation ends.
        if (ACTION_FOCUS_MAP_OBJECT.equals(intent.getAction())) {
            int focusMapId = intent.getExtras().getInt(MapActivity.EXTRA_FOCUS_MAP_ID, 0);
            MapObject focusMapObject = intent.getExtras().getParcelable(MapActivity.EXTRA_MAP_OBJECT);
            focusMapObject(focusMapId, focusMapObject);
            // to disable focusMapObject action, at least for next map
            // activity start, set action to "viewmap"
            intent.setAction(ACTION_VIEWMAP);
        } else if (ACTION_VIEWMAP.equals(intent.getAction())) {
            // View branch: an extra id of 0 or below means keep the current map. Switching to a
            // different map drops the selected place and the lock, which belong to the old map.
            mapId = intent.getExtras().getInt(MapActivity.EXTRA_FOCUS_MAP_ID, 0);
            int currentMapID = 0;
            if (mapView != null) {
                currentMapID = mapView.getCenterMapID();
            }
            if (mapId <= 0) {
                mapId = currentMapID;
            }
            if (mapId != currentMapID) {
                hideMapObjectInfo();
                setLocationLock(0);
            }
            // to disable focusMapObject action, at least for next
            // map activity start, set action to "android.intent.action.VIEW"
            if (intent.getExtras() != null) {
                intent.getExtras().remove(MapActivity.EXTRA_FOCUS_MAP_ID);
            }
            intent.setAction(Intent.ACTION_VIEW);
        } else {
            // Fallback branch: keep the centred map; otherwise use the guide app's map or the
            // first downloaded one.
            if (mapView != null) {
                mapId = mapView.getCenterMapID();
            }
            Logger.d("ElbedorMapFragment.showMap", "centerMap:" + mapId);
            if (mapId == 0) {

                // With no downloaded maps nothing is focused and no pins are drawn.
                if (!MapProvider.getInstance().hasDownloadedMaps()) {
                    return;
                }

                CityMaps2GoApplication app = CityMaps2GoApplication.get();
                // in case of guide app, map id is known
                if (app.isGuideApp()) {
                    mapId = app.getGuideAppMapId();
                } else {
                    // or else, just take first map
                    try {
                        // If looking up the first map throws, mapId stays 0; the id is still
                        // passed to setSelectedMapId, and focusMap is skipped.
                        mapId = MapProvider.getInstance().getFirstDownloadedMap().getId();
                    } catch (Exception e) {
                        Logger.d("ElbedorMapFragment.showMap", e);
                    }
                }
            }
            ((MapActivity) getActivity()).setSelectedMapId(mapId);
        }

        if (mapId != 0) {
            focusMap(mapId);
        }

        // Runs in every branch that gets this far; drawPinsOverlay itself hides the pins when no
        // map is centred.
        drawPinsOverlay();
    }

    /**
     * Restores the camera stored for the map: position, zoom, azimuth and elevation. Ids of 0 or
     * below and a missing map view do nothing. A missing map database shows an error instead. Any
     * exception is reported and logged, not thrown.
     */
    public void focusMap(int mapID) {
        if (mapID > 0 && mapView != null) {
            Logger.v("ElbedorMapFragment.focusMap", "showing map " + mapID);

            try {
                if (!MapProvider.getInstance().existsDownloadedMapDb(mapID)) {
                    Logger.e("ElbedorMapFragment.focusMap", "db not existing for map:" + mapID);
                    NotificationHelper.showError(R.string.error_map_not_available, getActivity());
                } else {

                    DownloadedMap map = MapProvider.getInstance().getDownloadedMap(mapID);
                    Logger.d("ElbedorMapFragment.focusMap", "centering " + map.last_lat + "/" + map.last_long
                            + " zoomlevel " + map.last_zoom + " azimuth " + map.last_azimuth + " elevation "
                            + map.last_elevation);
                    mapView.setCam(new CamProperties(map.last_lat, map.last_long, (float) map.last_zoom,
                            (float) map.last_azimuth, (float) map.last_elevation));
                    GoogleAnalyticsTracking.event("log", "focusMap", map.getName(), map.getId());
                }
            } catch (Exception ex) {
                GoogleAnalyticsTracking.exception(ex, false);
                Logger.e("focusMap", ex);
            }
        }
    }

    /**
     * Dereferences mo at once, so mo must be non-null. Without a map view the camera does not move
     * and the panel is never shown, because only the animation callback shows it.
     */
    public void focusMapObject(int mapId, final MapObject mo) {
        Logger.d("ElbedorMapFragment.focusMapObject", "center mapObject: " + mo.getContentUri() + " on map: " + mapId);

        ((MapActivity) getActivity()).setSelectedMapId(mapId);

        JNICallback toRun = new JNICallback() {

            @Override
            public void run() {
                Runnable toRunOnUIThread = new Runnable() {

                    @Override
                    public void run() {
                        Logger.d("ElbedorMapFragment.focusMapObject.toRun.run.toRunOnUiThread.run()",
                                "showing mapObject details");
                        showMapObjectInfo(mo);
                        Logger.d("ElbedorMapFragment.focusMapObject.toRun.run.toRunOnUiThread.run()",
                                "showing mapObject details done");
                    }
                };
                Logger.d("ElbedorMapFragment.focusMapObject.toRun.run()", "callingRunOnUiThread");
                // The completion callback is not assumed to run on the UI thread, so the view
                // update is posted there, unless the fragment has left its activity meanwhile.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(toRunOnUIThread);
                Logger.d("ElbedorMapFragment.focusMapObject.toRun.run()", "callingRunOnUiThread done");
            }
        };

        if (mapView != null) {
            // The fixed value 18.0F is passed to animateCam together with the object's
            // coordinates; toRun fires when the animation completes.
            mapView.animateCam(mo.getLatitude(), mo.getLongitude(), 18.0F, toRun);
        }
    }

    /**
     * 0 stands for no map, both when no map is centred and when the view is missing; callers treat
     * 0 as nothing displayed.
     */
    public int getCenterMapId() {
        return mapView != null ? mapView.getCenterMapID() : 0;
    }

    public void setMapViewCamProperties(CamProperties camProps) {
        if (mapView != null) {
            mapView.setCam(camProps);
        }
    }

    /**
     * Returns null when the view is missing, so callers must handle null.
     */
    public CamProperties getMapViewCamProperties() {
        return mapView != null ? mapView.getCam() : null;
    }

    @Override
    public void onDestroy() {
        Logger.v("ElbedorMapFragment.destroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.v("ElbedorMapFragment.onPause");

        if (mapView != null) {
            int mapID = mapView.getCenterMapID();

            // The camera is stored only for a real map (nonzero id). Storage errors are reported
            // and swallowed, so pausing continues.
            if (mapID != 0) {
                CamProperties camProperties = mapView.getCam();

                try {
                    Logger.d("ElbedorMapFragment.onPause", "storing map state");
                    MapProvider.getInstance().storeMapState(mapID, camProperties);
                } catch (Exception e) {
                    GoogleAnalyticsTracking.exception(e, false);
                    Logger.d("ElbedorMapFragment.onPause", "don't store map state");
                }
            }
        }

        Activity activity = getActivity();
        if (this.mapView != null && activity != null) {
            // The map view is paused only while an activity is present, since onPause takes the
            // activity.
            this.mapView.onPause(activity);
        }

        // Stopping the engine is balanced by start in onResume.
        locationEngine.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.v("ElbedorMapFragment.onResume");

        super.onResume();

        // Refreshes the panel's place from its stored POI id, so changes made while paused show
        // up.
        reloadMapObjectByPoiId();

        final Activity activity = getActivity();
        if (this.mapView != null && activity != null) {
            // The listeners are set again on every resume, after the view has been resumed.
            this.mapView.onResume(activity);
            this.mapView.setZoomListener(this);
            this.mapView.setLocationLockBrokenListener(this);
            this.mapView.setNewUserPinListener(this);
            this.mapView.setTouchableItemTouchListener(this);
            this.mapView.setTouchNotifiable(this);
        }

        locationEngine.start();

        // Dereferences activity without the null check used above, so an attached activity is
        // required here. A pending focus action turns the lock off, so following the user does not
        // pull the camera away from the object.
        if (ACTION_FOCUS_MAP_OBJECT.equals(activity.getIntent().getAction())) {
            setLocationLock(0);
        }

        if (this.mapView != null) {
            this.mapView.setVisibility(View.VISIBLE);
        }

    }

    private MapActivity getMapActivity() {
        return (MapActivity) getActivity();
    }

    @SuppressWarnings("unused")
    private DrawerFragment getDrawerFragment() {
        return getMapActivity().getDrawerFragment();
    }

    private boolean isAppInstalled(final String packageName) {
        boolean isInstalled = false;
        try {
            getActivity().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (Throwable e) {
            ;
        }
        return isInstalled;
    }

    /**
     * Sets the state of the location lock.
     * 
     * @param locationLock
     *            0 for none, 1 for location, 2 for location and rotation
     */
    public void setLocationLock(int locationLock) {

        // The mode is stored before acting, so onLocationUpdate and updateLocationIcon, called
        // below, see the new value. Any int is accepted; values other than 0, 1 and 2 only change
        // the icon.
        this.locationLock = locationLock;

        boolean hasFix = locationEngine.getStatus() == LocationEngine.STATUS_FIX;
        switch (locationLock) {
        case 0:
            if (this.mapView != null) {
                this.mapView.disableLocationLock();
            }
            break;
        case 1:
            // Mode 1 shows a waiting toast when there is no fix and getRecentLocation, given 30 *
            // 1000, returns null. The fall-through then gives modes 1 and 2 the same centring
            // step.
            if (!hasFix && locationEngine.getRecentLocation(30 * 1000) == null) {
                Toast.makeText(getActivity().getApplicationContext(),
                        getActivity().getString(R.string.waiting_for_location) + "…", Toast.LENGTH_LONG).show();
            }
            // fall through
        case 2:
            if (hasFix) {
                if (this.mapView != null) {
                    Location loc = locationEngine.getLastLocation();
                    // With a fix, a location update is run at once, so the camera jumps to the
                    // user without waiting for the next update. onLocationUpdate may itself reset
                    // the lock to 0 if the point lies outside every downloaded map.
                    onLocationUpdate(new GeoPoint(loc.getLatitude(), loc.getLongitude()), loc.getAccuracy());
                }
            }
            break;
        default:
            break;
        }
        updateLocationIcon();
    }

    /**
     * Cycles 0 to 1 and 1 to 0 and returns the mode held before the call. A mode of 2 is left
     * unchanged and returned as 2.
     */
    public int toggleLocationLock() {
        int oldLocationLock = locationLock;
        switch (this.locationLock) {
        case 0:
            setLocationLock(1);

            break;
        case 1:
            setLocationLock(0);
            break;
        }
        return oldLocationLock;
    }

    public void drawPinsOverlay() {
        Logger.d("ElbedorMapFragment.drawPinsOverlay");

        Intent intent = getActivity().getIntent();

        if (mapView != null) {

            int mapID = mapView.getCenterMapID();

            if (mapID != 0) {
                // Search results are drawn only in list mode with a non-empty stored search query.
                // The intent's whole extras bundle is kept for later zoom redraws.
                if (intent.getBooleanExtra(EXTRA_LISTPOIS, false)
                        && !"".equals(PreferenceHelper.getInstance(getActivity()).getMostRecentInGuideSearchQuery())) {
                    Logger.d("ElbedorMapFragment.drawPinsOverlay", "LISTPOIS");
                    Bundle bundle = intent.getExtras();

                    this.poiOverlayBundle = bundle;

                    // The zoom-out request draws with zoom 0 and accuracy -1, then clears the flag
                    // so it happens only once. Later draws use the current zoom and accuracy.
                    if (intent.getBooleanExtra(EXTRA_LISTPOIS_SHOULD_ZOOMOUT, false)) {
                        pinsLayer.showPoiOverlay(bundle, 0, -1, mapID);
                        intent.putExtra(EXTRA_LISTPOIS_SHOULD_ZOOMOUT, false);
                    } else {
                        double accuracy = mapView.getAccuracy();
                        pinsLayer.showPoiOverlay(bundle, (int) mapView.getCam().getZoom(), accuracy, mapID);
                    }
                }

                // Saves are drawn for the centred map whether or not list mode is on; the early
                // return skips the hide step below.
                pinsLayer.showSavesIfEnabled(mapID, true);

                return;
            }
        }
        // Reached when there is no map view or no centred map, so stale pins are removed.
        pinsLayer.hideSavesAndPois();
    }

    /**
     * Unlike drawPinsOverlay, this checks pinsLayer for null and also hides the detail panel.
     */
    public void hideSavesAndOverlays() {

        if (pinsLayer != null) {
            pinsLayer.hideSavesAndPois();
        }

        hideMapObjectInfo();
    }

    public void clearPinsOverlay() {
        Logger.v("ElbedorMapFragment.clearPinsOverlay");

        // Turns off list mode and drops the stored bundle and the result pins, so later zoom
        // changes pass a null bundle instead of the old results.
        getActivity().getIntent().putExtra(EXTRA_LISTPOIS, false);
        poiOverlayBundle = null;
        // Uses mapView without a null check, so a map view must exist.
        pinsLayer.showPoiOverlay(null, 0, -1, mapView.getCenterMapID());
        pinsLayer.showSavesIfEnabled(mapView.getCenterMapID(), true);
        ((MapActivity) getActivity()).updateSearchResultsSet();
    }

    /**
     * Turns saves back on and disables every label by updating the label table with no selection.
     * The update also writes the current time as the modify date, then tells the activity to
     * refresh its filter display.
     */
    public void clearLabelFilter() {
        Logger.v("ElbedorMapFragment.clearPinsOverlay");

        PreferenceHelper.getInstance(getActivity()).setShowSavesOnMap(true);
        ContentValues cv = new ContentValues();
        cv.put(HubDescriptor.Label.Cols.ENABLED, 0);
        cv.put(HubDescriptor.Label.Cols.MODIFY_DATE, System.currentTimeMillis());
        getActivity().getContentResolver().update(HubDescriptor.Label.CONTENT_URI, cv, null, null);
        ((MapActivity) getActivity()).updateLabelFilterSet();
    }

    /**
     * Hands the overlays straight to the map view; nothing happens without a view.
     */
    @Override
    public void displayOverlays(Collection<Overlay> overlays, boolean moveMapToShowOverlays) {
        if (this.mapView != null) {
            this.mapView.updateOverlays(overlays);
        }
    }

    /**
     * Asks the map view for the camera that fits the box, waiting for the answer. Returns null if
     * there is no view or the renderer is not initialized yet.
     */
    @Override
    public CamProperties getCamPropertiesForRectangle(double minLat, double maxLat, double minLng, double maxLng) {
        if (this.mapView != null) {
            try {
                return this.mapView.getCamPropertiesForRectangleBlocking(minLat, maxLat, minLng, maxLng);
            } catch (NotInitializedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns -1 when no answer is available, the same value drawPinsOverlay passes when it zooms
     * out.
     */
    @Override
    public double getAccuracyForZoomlevel(int zoomlevel) {
        if (this.mapView != null) {
            try {
                return this.mapView.getAccuracyBlocking(zoomlevel);
            } catch (NotInitializedException e) {
                ;
            }
        }
        return -1;
    }

    /**
     * Animates to the given camera with no completion callback.
     */
    @Override
    public void displayMap(CamProperties camProperties) {
        if (this.mapView != null) {
            this.mapView.animateCam(camProperties, null);
        }
    }

    /**
     * The map view reports that the user moved the map by hand, so following stops and the icon
     * updates.
     */
    @Override
    public void onLocationLockBroken() {
        setLocationLock(0);
    }

    /**
     * A new pin is kept only where some downloaded map covers the point; elsewhere the request is
     * ignored.
     */
    @Override
    public void onNewUserPinCreated(final GeoPoint location) {

        Logger.i("onNewUserPinCreated");

        ArrayList<Integer> mapIds = MapProvider.getInstance().getDownloadedMapIdsAt(location.getLat(), location.getLon());

        if (mapIds == null || mapIds.size() == 0) {
            return;
        }

        // Short haptic feedback of 100 milliseconds confirms the new pin.
        getVibrator().vibrate(100);

        // Label filters and search results are cleared first, so saves, the new pin among them,
        // are visible.
        clearLabelFilter();
        clearPinsOverlay();

        // The pin is stored under the map at the screen centre, not a map looked up from the
        // point.
        MapObject userPin = new MapObject(this.mapView.getCenterMapID(), getString(R.string.my_saved_place),
                location.getLat(), location.getLon(), true);

        // After the insert, the row id is read from the last path segment of the returned URI; if
        // the URI is null, the pin keeps its original id.
        Uri uri = HubDb.insertOrUpdateMapObject(getActivity().getContentResolver(), userPin, false);
        if (uri != null) {
            userPin.setId(Long.valueOf(uri.getLastPathSegment()));
        }

        showMapObjectInfo(userPin);

        userPin.tagSaveEvent(Const.LOCALYTICS_EVENT_PARAM_VAL_SAVE_CHANNEL_DROPPED_PIN);

        GoogleAnalyticsTracking.event("save", "poi", "user pin", 0);
    }

    /**
     * The service is looked up once and reused.
     */
    private Vibrator getVibrator() {
        if (vib == null) {
            vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vib;
    }

    /**
     * Resolves a touched map item to a place for the panel. Items with a POI id are looked up in
     * the POI store; items with a pin label go through the pins layer overlay. A stored record for
     * the POI is preferred, otherwise an unsaved one is built from the POI. If no place is found,
     * the panel is hidden.
     */
    @Override
    public void onTouchableItemTouched(TouchableItem item) {

        Logger.i("onTouchableItemTouched: " + item.toString());

        final Activity activity = getActivity();
        // The activity must be an ElbedorActivity; other hosts ignore touches.
        if (activity != null && this.pinsLayer != null && activity instanceof ElbedorActivity) {

            MapObject mapObject = null;
            Poi poi = null;

            if (item.hasID()) {
                try {
                    poi = PoiProvider.getInstance(getActivity()).getPoi(item.getMapID(), item.getId());
                    if (poi != null) {
                        mapObject = HubDb.queryMapObjectByPoiId(getActivity().getContentResolver(), item.getMapID(),
                                poi.getId());
                        if (mapObject == null) {
                            mapObject = new MapObject(item.getMapID(), poi, null, null, false);
                        }
                        Logger.d("onTouchableItemTouched", "Showing POI (hasID) with id " + item.getId() + " and name "
                                + poi.getName());
                    } else {
                        Logger.i("onTouchableItemTouched", "No POI (hasID) found for mapID=" + item.getMapID() + ", id="
                                + item.getId());
                    }
                } catch (NotAvailableException e) {
                    Logger.e("onTouchableItemTouched", e);
                }
            } else if (item.hasPinLabel()) {
                // Unknown labels and overlays that are not clickable end the handling early,
                // leaving the panel as it was.
                final Overlay overlay = this.pinsLayer.getOverlay(item.getPinLabel());
                if (overlay == null || !overlay.isClickable()) {
                    return;
                }

                Logger.i("onTouchableItemTouched(hasPinLabel): " + overlay.toString());

                // User pins and saves are read by their own row id. Search POI pins go through the
                // POI store, as touched POIs do.
                switch (overlay.getType()) {
                case USERPIN:
                    mapObject = HubDb.queryMapObjectById(getActivity().getContentResolver(), overlay.getMapID(),
                            overlay.getId());

                    Logger.d("onTouchableItemTouched",
                            "Showing UserPin with id: " + overlay.getId() + " and name: " + overlay.getName());
                    break;
                case POIPIN:

                    try {
                        poi = PoiProvider.getInstance(getActivity()).getPoi(overlay.getMapID(), overlay.getId());
                        if (poi != null) {
                            mapObject = HubDb.queryMapObjectByPoiId(getActivity().getContentResolver(),
                                    overlay.getMapID(), poi.getId());
                            if (mapObject == null) {
                                mapObject = new MapObject(overlay.getMapID(), poi, null, null, false);
                            }
                        }
                        Logger.d("onTouchableItemTouched",
                                "Showing SearchPoi with id: " + overlay.getId() + " and name: "
                                        + (mapObject == null ? "null" : mapObject.getName()));
                    } catch (NotAvailableException e) {
                        Logger.e("onTouchableItemTouched", e);
                    }
                    break;
                case POISAVE_CAT_01:
                case POISAVE_CAT_02:
                case POISAVE_CAT_03:
                case POISAVE_CAT_04:
                case POISAVE_CAT_05:
                case POISAVE_CAT_06:
                case POISAVE_CAT_07:
                case POISAVE_CAT_08:
                case POISAVE_CAT_09:
                case POISAVE_CAT_10:
                case POISAVE_CAT_14:

                    mapObject = HubDb.queryMapObjectById(getActivity().getContentResolver(), overlay.getMapID(),
                            overlay.getId());

                    Logger.d("onTouchableItemTouched",
                            "Showing Save(Poi) with id: " + overlay.getId() + " and name: "
                                    + (mapObject == null ? "null" : mapObject.getName()));

                    break;
                // Overlay types not listed above throw, so a new overlay type must get a case
                // here.
                default:
                    throw new RuntimeException("Unimplemented overlay type not handled in switch! - "
                            + overlay.getType());
                }
            }

            // Also reached when a lookup fails or throws NotAvailableException, which clears the
            // panel instead of showing stale data.
            if (mapObject == null) {
                hideMapObjectInfo();
            } else {
                showMapObjectInfo(mapObject);
            }
        }
    }

    @Override
    public void onChangedZoomlevel(final int zoomlevel, final double accuracy) {
        // The zoom callback is not assumed to arrive on the UI thread. The search overlay is
        // redrawn there with the new zoom and accuracy, unless the fragment has left its activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Logger.i("onChangedZoomlevel(" + zoomlevel + ")");
                if (mapView != null) {
                    // Redraws with the stored bundle, which is null after clearPinsOverlay, at the
                    // new zoom and accuracy.
                    pinsLayer.showPoiOverlay(poiOverlayBundle, zoomlevel, accuracy, mapView.getCenterMapID());
                }
            }
        });
    }

    @Override
    public void notifyOnTouch() {
        // not yet implemented or needed
    }

    /**
     * Only the icon depends on the engine status here; the lock mode is unchanged.
     */
    public void onLocationStatusChanged(final int status) {
        updateLocationIcon();
    }

    /**
     * Called by the engine and by setLocationLock. Every update triggers the activity's usage
     * report, and nothing happens without an attached activity.
     */
    public void onLocationUpdate(final GeoPoint location, final float accuracy) {

        final MapActivity activity = (MapActivity) getActivity();

        if (activity != null) {
            activity.runReportUserUsageTask();

            if (this.mapView != null) {

                // While locked, a position outside every downloaded map shows an error dialog on
                // the UI thread and turns the lock off. Guide apps show a different message.
                if (this.locationLock != 0) {
                    ArrayList<Integer> mapIdsForLocation = MapProvider.getInstance().getDownloadedMapIdsAt(
                            location.getLat(), location.getLon());

                    if (mapIdsForLocation == null || mapIdsForLocation.size() == 0) {

                        final String appName = CityMaps2GoApplication.get().getAppName();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                NotificationHelper.getErrorDialog(
                                        CityMaps2GoApplication.get().isGuideApp() ? activity
                                                .getString(R.string.error_location_not_in_map) : activity.getString(
                                                R.string.location_outside_maps, appName), activity).show();
                            }
                        });

                        setLocationLock(0);
                    }
                }

                // locationLock is read after the possible reset above. Example: mode 1 outside all
                // maps becomes 0, so the view gets lock 0 and no completion callback.
                this.mapView.setUserLocation(location.getLat(), location.getLon(), accuracy, this.locationLock,
                        this.locationLock != 0 ? this.locationUpdateFinished : null);
            }
        }
    }

    /**
     * Heading updates go straight to the map view; a missing view ignores them.
     */
    public void onCompassUpdate(final float heading) {
        if (this.mapView != null) {
            this.mapView.setUserHeading(heading);
        }
    }

    /**
     * Clears the user's position and heading markers when the engine withdraws them.
     */
    public void onLocationClear() {
        if (this.mapView != null) {
            this.mapView.clearUserLocation();
        }
    }

    public void onCompassClear() {
        if (this.mapView != null) {
            this.mapView.clearUserHeading();
        }
    }

}
