/*
 * Exercises the map screen of a downloaded guide through Robolectric: the location button, tapped
 * and long-pressed pins, the filter and search-result notices, the menu, and release of listeners
 * on destroy. Before each test, startWithVienna enables network location, starts the service and
 * downloads guide 1101. Each test then calls startApp, which must come before any helper that
 * reads the map field. Results are checked through views, HubDb rows, dialogs, toasts and the
 * intents the activity starts.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.activities.ListHelpActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.views.MapObjectSmallDetailView;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.views.GLMapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class MapScreenTest extends AppScreens {

    /**
     * Map screen from startApp; every helper here reads it, so each test assigns it first.
     */
    private MapActivity map;

    @Before
    public void startWithVienna() throws Exception {
        enableNetworkLocation();
        startService();
        download(1101, true, false);
    }

    /**
     * Returns the resource id the location button's drawable was created from, which is how the
     * tests tell the searching, active and found icons apart.
     */
    private int locationIcon() {
        ImageView button = (ImageView) map.findViewById(R.id.ivLocationButton);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theLocationButtonLocksOnTheUserAndLetsGoOutsideTheGuides() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is off while network location stays on, so the first click waits for a fix and
        // prompts the user to open the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map = startApp();
        assertEquals(View.VISIBLE, map.findViewById(R.id.ivLocationButton).getVisibility());

        click(map, R.id.ivLocationButton);
        assertEquals(R.drawable.ic_action_location_searching, locationIcon());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(map.getString(R.string.waiting_for_location)));
        AlertDialog gpsPrompt = (AlertDialog) latestDialog();
        // Accepting the prompt and then idling the main looper lets the settings intent be started
        // before it is read.
        gpsPrompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());

        // A fix inside the guide turns the icon active and moves the camera to the fix latitude,
        // within 1e-6.
        locate(48.2090, 16.3700);
        assertEquals(R.drawable.ic_action_location_active, locationIcon());
        assertEquals(48.2090, map.getMapFragment().getMapViewCamProperties().getLat(), 1e-6);

        // A fix far outside the guide shows the location-outside-maps dialog and sets the icon
        // back to found.
        locate(48.8566, 2.3522);
        assertEquals(map.getString(R.string.location_outside_maps, map.getString(R.string.app_name)),
                shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        assertEquals(R.drawable.ic_action_location_found, locationIcon());

        // Two clicks while the user is outside the guide leave the icon at found.
        click(map, R.id.ivLocationButton);
        click(map, R.id.ivLocationButton);
        assertEquals(R.drawable.ic_action_location_found, locationIcon());
    }

    @Test
    public void aTappedPinShowsItsPlaceWhichOpensItsDetail() throws Exception {
        // Saving Café Central before the start puts its pin on the map, so the small detail later
        // offers remove-save.
        MapObject cafe = new MapObject(1101, PoiProvider.getInstance().getPoi(1101, 11013), null, null, true);
        HubDb.insertOrUpdateMapObject(app().getContentResolver(), cafe, false);
        map = startApp();
        locate(48.2085, 16.3731);

        touchMapCentre(48.2104, 16.3655, false);
        assertEquals(View.VISIBLE, smallDetail().getVisibility());
        assertEquals("Café Central", ((TextView) map.findViewById(R.id.tvMapObjectTitle)).getText().toString());
        // 602 m is the distance from the located point 48.2085, 16.3731 to the café, followed by
        // its type.
        assertEquals("602 m - Café", ((TextView) map.findViewById(R.id.tvMapObjectSub)).getText().toString());
        assertEquals(map.getString(R.string.remove_save), ((TextView) map.findViewById(R.id.tvBtnSaveTitle)).getText().toString());

        smallDetail().performClick();
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is started for a result under REQUEST_POI_DETAIL and receives poi
        // 11013.
        assertEquals(MapActivity.REQUEST_POI_DETAIL, shadowOf(map).getNextStartedActivityForResult().requestCode);
        assertEquals(11013, ((MapObject) detail.getParcelableExtra("EXTRA_MAP_OBJECT")).getPoiId());

        // Back first closes the small detail instead of finishing the map screen.
        map.onBackPressed();
        assertEquals(View.GONE, smallDetail().getVisibility());
        assertFalse(map.isFinishing());
    }

    @Test
    public void aLongPressDropsASavedPinThatUnsavingHides() throws Exception {
        map = startApp();
        // A long press inside the guide stores exactly one save named My saved place at the
        // touched point, within 1e-4 degrees.
        touchMapCentre(48.2000, 16.3500, true);
        List<MapObject> saves = HubDb.querySaves(app().getContentResolver(), 1101);
        assertEquals(1, saves.size());
        assertEquals("My saved place", saves.get(0).getName());
        assertEquals(48.2000, saves.get(0).getLatitude(), 1e-4);
        assertEquals(View.VISIBLE, smallDetail().getVisibility());
        assertEquals(map.getString(R.string.saved_place), ((TextView) map.findViewById(R.id.tvMapObjectSub)).getText().toString());

        // shown again, the screen has the pin among the saves, and a tap on it selects it
        mapScreen.pause().resume();
        touchMapCentre(48.2000, 16.3500, false);
        // Save on a selected saved pin removes the save and hides the small detail; a later tap at
        // that point then finds no pin.
        click(map, R.id.llBtnSave);
        assertTrue(HubDb.querySaves(app().getContentResolver(), 1101).isEmpty());
        assertEquals(View.GONE, smallDetail().getVisibility());
        // the pin has gone with the save
        touchMapCentre(48.2000, 16.3500, false);
        assertEquals(View.GONE, smallDetail().getVisibility());

        // no pin where no guide is
        touchMapCentre(40.0, 10.0, true);
        // A long press at 40, 10, outside the guide, must leave the saves empty.
        assertTrue(HubDb.querySaves(app().getContentResolver(), 1101).isEmpty());
    }

    @Test
    public void theFilterAndSearchResultNoticesClearWhatTheyTellOf() throws Exception {
        // With saves hidden on the map the filter notice shows; tapping it turns showing saves
        // back on and hides the notice.
        PreferenceHelper.getInstance(app()).setShowSavesOnMap(false);
        map = startApp();
        TextView labelFilter = (TextView) map.findViewById(R.id.tvLabelFilterSet);
        assertEquals(View.VISIBLE, labelFilter.getVisibility());
        labelFilter.performClick();
        assertEquals(View.GONE, labelFilter.getVisibility());
        assertTrue(PreferenceHelper.getInstance(app()).isShowSavesOnMap());

        // the in-guide search shows its results on the map
        Intent results = new Intent(map, MapActivity.class).putExtra("listpois", true);
        // The listpois extra is what the search screen's show-on-map sends; tapping the notice
        // sets it to false on the activity's intent, read with true as default so a missing extra
        // fails.
        toMapScreen(results);
        TextView searchResults = (TextView) map.findViewById(R.id.tvSearchResultsSet);
        assertEquals(View.VISIBLE, searchResults.getVisibility());
        searchResults.performClick();
        assertEquals(View.GONE, searchResults.getVisibility());
        assertFalse(map.getIntent().getBooleanExtra("listpois", true));
    }

    @Test
    public void aClosedMapScreenLetsGoOfTheRendererAndTheLocationUpdates() throws Exception {
        map = startApp();
        GLMapView mapView = (GLMapView) map.findViewById(R.id.view_map_map);
        // The screen goes through pause, stop and destroy before the renderer is moved.
        mapScreen.pause().stop().destroy();
        mapScreen = null;
        // the renderer reaches a new zoom level after the screen has closed
        mapView.setCam(new CamProperties(48.2, 16.37, 5, 0, 0));
        // Moving the camera after destroy and idling the main looper must not reach the closed
        // screen; any callback that throws fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads LocalBroadcastManager's private receiver map by reflection, as it has no public
        // accessor, to prove that no receiver declared inside MapObjectSmallDetailView is still
        // registered.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        for (Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app()))).keySet()) {
            assertNotEquals(MapObjectSmallDetailView.class, receiver.getClass().getEnclosingClass());
        }
    }

    @Test
    public void theMenuOpensSearchSavesSettingsAndHelp() throws Exception {
        map = startApp();
        int[] items = {R.id.menu_search, R.id.menu_bookmarks, R.id.menu_settings, R.id.menu_help};
        Class<?>[] screens = {InGuideSearchActivity.class, SavesActivity.class, SettingsActivity.class, ListHelpActivity.class};
        // items and screens are parallel arrays; only the first two, search and saves, must carry
        // EXTRA_MAP_ID 1101.
        for (int i = 0; i < items.length; i++) {
            shadowOf(map).clickMenuItem(items[i]);
            Intent opened = shadowOf(map).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            if (i < 2) {
                assertEquals(1101, opened.getIntExtra("EXTRA_MAP_ID", 0));
            }
        }
    }
}
