/*
 * Starts the app from its launcher in several situations and checks which guide the map screen
 * shows and what title it carries. The situations are a fresh start with no guides, a start with
 * one downloaded guide, and starts from an intent with a map_id extra, including one for a guide
 * deleted in the meantime. tapNotification repeats the launcher step while the map screen keeps
 * running, handing the launcher's intent to that same screen.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppScreens {

    @Test
    public void theFullAppStartsOnAnEmptyMapWithTheDrawerOpen() throws Exception {
        MapActivity map = startApp();
        assertTrue(isDrawerOpen());
        assertEquals(map.getString(R.string.app_name), title().toString());
        // With no guide downloaded, no map is displayed.
        assertFalse(map.getMapFragment().isMapBeingDisplayed());
        // the first start synced with the hub, which made the anonymous account
        await(() -> ElbedorHub.getInstance().getAccount() != null);
    }

    @Test
    public void aDownloadedGuideOpensWithItsNameAsTitle() throws Exception {
        startService();
        download(1101, true, false);
        MapActivity map = startApp();
        // With a single downloaded guide, the map opens on it and the drawer stays closed.
        assertEquals(1101, map.getMapFragment().getCenterMapId());
        assertEquals("Vienna", title().toString());
        assertFalse(isDrawerOpen());
    }

    @Test
    public void aDownloadNotificationOpensItsGuide() throws Exception {
        startService();
        download(1101, true, false);
        download(1103, true, false);
        // The map_id extra chooses guide 1103 over the other downloaded guide, 1101.
        MapActivity map = startApp(new Intent().putExtra("map_id", 1103));
        assertEquals(1103, map.getMapFragment().getCenterMapId());
        assertEquals("Berlin", title().toString());

        // with the map screen running, another guide's notification selects that guide
        tapNotification(1101);
        assertEquals(1101, map.getMapFragment().getCenterMapId());
        assertEquals("Vienna", title().toString());

        // a deleted guide's notification leaves the shown guide's title
        send("delete_map", 1103, null, null);
        // The deletion is asked for by a message and finishes later, so the test waits until the
        // guide is gone before tapping its notification.
        await(() -> !MapProvider.getInstance().isMapDownloaded(1103));
        tapNotification(1103);
        assertEquals("Vienna", title().toString());
    }

    /**
     * Builds a fresh launcher with the map_id extra and passes the intent it started to the
     * running map screen instead of building a new one.
     */
    private void tapNotification(int mapId) {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class, new Intent().putExtra("map_id", mapId)).setup().get();
        toMapScreen(shadowOf(launcher).getNextStartedActivity());
    }
}
