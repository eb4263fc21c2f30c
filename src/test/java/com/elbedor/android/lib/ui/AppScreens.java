/*
 * Base class for screen tests that run the real launcher under Robolectric and then drive the map
 * screen that the launcher starts. startApp builds AppLaunchActivity, takes the intent it started,
 * builds MapActivity from that intent and keeps its controller in mapScreen. Every instance helper
 * acts on that controller, so startApp must be called first. Helpers advance the main looper by
 * explicit durations so that delayed work and animations run. leaveMapScreen runs after each test
 * and before each start, so only one map screen is live at a time; the static helpers set up
 * device state or search view trees.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.maps.GuideDownloads;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.standin.HostServices;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher and follows the screens it opens, as the system would.
 */
public abstract class AppScreens extends GuideDownloads {

    /**
     * Controller of the running map screen; it is null before startApp and after leaveMapScreen.
     */
    protected ActivityController<MapActivity> mapScreen;

    protected MapActivity startApp() throws Exception {
        // A plain ACTION_MAIN launch with no extras, as from the launcher icon.
        return startApp(new Intent(Intent.ACTION_MAIN));
    }

    protected MapActivity startApp(Intent launch) throws Exception {
        // Any earlier map screen is stopped first, so that two screens' timers never run together
        // within one test.
        leaveMapScreen();
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The launcher must hand off to MapActivity, otherwise the test fails here before any map
        // screen is built.
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        // The map screen is built from the launcher's own intent, so extras such as map_id reach
        // it unchanged.
        mapScreen = Robolectric.buildActivity(MapActivity.class, next).setup();
        HostServices.startRequested();
        // lets the drawer's animation end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return mapScreen.get();
    }

    /**
     * The map screen is left at the end, which stops its timer: it would outlive the test.
     */
    @After
    public void leaveMapScreen() {
        // Only a screen that is still running is paused and stopped; the controller is dropped in
        // either case.
        if (mapScreen != null && !mapScreen.get().isFinishing()) {
            mapScreen.pause().stop();
        }
        mapScreen = null;
    }

    /**
     * The map screen is single-task: a map screen it starts gets the intent itself. Screens it
     * started before are passed over.
     */
    protected void followMapScreen() throws Exception {
        Intent next;
        do {
            // Each call removes the next started intent from the queue, so intents for other
            // screens ahead of the map screen's are consumed and ignored.
            next = shadowOf(mapScreen.get()).getNextStartedActivity();
        } while (!MapActivity.class.getName().equals(next.getComponent().getClassName()));
        toMapScreen(next);
    }

    /**
     * The running map screen gets the intent, as a single-task screen does.
     */
    protected void toMapScreen(Intent intent) {
        // Pausing before newIntent and resuming after it follows the lifecycle that a running
        // single-task activity goes through when it receives a new intent.
        mapScreen.pause().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected boolean isDrawerOpen() {
        return ((DrawerLayout) mapScreen.get().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /**
     * Closes the drawer as a swipe would, and lets its animation end.
     */
    protected void closeDrawer() {
        mapScreen.get().closeDrawer();
        drawerFrames();
    }

    /**
     * Runs a second of frames for the drawer, whose slide advances as it is drawn.
     */
    protected void drawerFrames() {
        DrawerLayout drawer = (DrawerLayout) mapScreen.get().findViewById(R.id.drawer_layout);
        // 60 steps of 17 ms cover about a second (1020 ms), close to 60 frames per second; calling
        // computeScroll after each step advances the drawer's slide.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            drawer.computeScroll();
        }
    }

    /**
     * Touches the middle of the map, a tap or a long press.
     */
    protected void touchMapCentre(double lat, double lon, boolean longPress) {
        // Centring the camera on the point first makes the middle of the view show that point.
        mapScreen.get().getMapFragment().setMapViewCamProperties(new CamProperties(lat, lon, 17, 0, 0));
        View view = mapScreen.get().findViewById(R.id.view_map_map);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the touch for 1000 ms before the up event makes a long press, while 50 ms makes
        // a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(longPress ? 1000 : 50));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Half a second of idling lets the work triggered by the touch run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected View smallDetail() {
        return mapScreen.get().findViewById(R.id.smallDetailView);
    }

    protected CharSequence title() {
        return mapScreen.get().getSupportActionBar().getTitle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The network location provider is on, as on most phones; before the app starts.
     */
    protected static void enableNetworkLocation() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * The device finds itself here, a second after the fix before; returns once the app has it.
     */
    protected static void locate(double lat, double lon) throws Exception {
        // The clock moves a second before the fix is stamped, so each call gives a fix with a
        // later time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(here);
        // Waits until LocationEngine reports exactly these coordinates, so callers can rely on the
        // app knowing the location once this returns.
        await(() -> {
            Location known = LocationEngine.getInstance(app()).getLastLocation();
            return known != null && known.getLatitude() == lat && known.getLongitude() == lon;
        });
    }

    /**
     * The texts of a view in each row of a list that has one.
     */
    protected static List<String> texts(ListView list, int textId) {
        // populateItems turns the adapter's rows into child views; without it the list may have no
        // children to read.
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(textId);
            // Rows without the view, such as header rows, are skipped rather than failing the
            // cast.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * A browser on the device, which opens web links.
     */
    protected static void installBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The activity is registered together with its filter, so that VIEW intents for http and
        // https links resolve to it.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * The first view of the type in the tree.
     */
    protected static <T> T find(View view, Class<T> type) {
        // Searches depth-first, checking a view before its children, and returns null when nothing
        // in the tree matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
