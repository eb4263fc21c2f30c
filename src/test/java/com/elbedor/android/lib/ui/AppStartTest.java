package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.ui.activities.MapActivity;

import org.junit.Test;

public class AppStartTest extends AppScreens {

    @Test
    public void theFullAppStartsOnAnEmptyMapWithTheDrawerOpen() throws Exception {
        MapActivity map = startApp();
        assertTrue(isDrawerOpen());
        assertEquals("CityMaps2Go", title().toString());
        assertFalse(map.getMapFragment().isMapBeingDisplayed());
        // the first start synced with the hub, which made the anonymous account
        await(() -> ElbedorHub.getInstance().getAccount() != null);
    }

    @Test
    public void aDownloadedGuideOpensWithItsNameAsTitle() throws Exception {
        startService();
        download(1101, true, false);
        MapActivity map = startApp();
        assertEquals(1101, map.getMapFragment().getCenterMapId());
        assertEquals("Vienna", title().toString());
        assertFalse(isDrawerOpen());
    }

    @Test
    public void aDownloadNotificationOpensItsGuide() throws Exception {
        startService();
        download(1101, true, false);
        download(1103, true, false);
        MapActivity map = startApp(new Intent().putExtra("map_id", 1103));
        assertEquals(1103, map.getMapFragment().getCenterMapId());
        assertEquals("Berlin", title().toString());
    }
}
