/*
 * Checks the MapRendererGL singleton: that it starts sane, that registered maps answer point
 * lookups and removal, and that a pre-initialization listener can stop it. Each map is backed by a
 * one-line bounds file that map writes into the cache dir. Lookups return the id of the map whose
 * bounds hold the point, or 0 when none does. The listener is static, so the stopping test puts
 * the app's own listener back in finally for the tests that follow.
 */
package com.elbedor.android.maprenderergl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentCallbacks2;

import com.elbedor.android.lib.AppTestCase;
import com.elbedor.android.maprenderergl.entities.Map;
import com.elbedor.android.maprenderergl.entities.Stylesheet;
import com.elbedor.android.maprenderergl.exceptions.InitializationError;
import com.elbedor.android.maprenderergl.interfaces.PreInitializationListener;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class MapRendererGLTest extends AppTestCase {

    /**
     * Writes lat, 10.0, lat + 0.5 and 11.0 on one line, so map(3, 3) covers latitude 3.0 to 3.5
     * and longitude 10.0 to 11.0; the map gets the original style.
     */
    private static Map map(int id, double lat) throws Exception {
        File ulmbin = new File(app().getCacheDir(), "map" + id + ".ulmbin");
        try (FileWriter w = new FileWriter(ulmbin)) {
            w.write(lat + " 10.0 " + (lat + 0.5) + " 11.0\n");
        }
        Map m = new Map();
        m.setUlmbin(ulmbin);
        m.setMapID(id);
        m.setStyle(new Stylesheet("original", 0));
        return m;
    }

    @Test
    public void theRendererStartsAndAnswersWhichRegisteredMapHoldsAPoint() throws Exception {
        MapRendererGL renderer = MapRendererGL.getInstance(app());
        assertTrue(renderer.isSane());
        assertEquals("stand-in 1.0", renderer.getVersionName());

        // 150 maps go in three batches (64, 64, 22); every one of them is registered
        List<Map> maps = new ArrayList<>();
        for (int i = 1; i <= 150; i++) {
            maps.add(map(i, i));
        }
        renderer.addMaps(maps);
        // Latitude 1.2 falls only in map 1's band, 64.2 in map 64's, and 150.2 in the last batch's
        // last map. Longitude 12.5 lies outside every map, giving 0.
        assertEquals(1, renderer.getMapIDForLatLng(1.2, 10.5));
        assertEquals(64, renderer.getMapIDForLatLng(64.2, 10.5));
        assertEquals(150, renderer.getMapIDForLatLng(150.2, 10.5));
        assertEquals(0, renderer.getMapIDForLatLng(1.2, 12.5));

        // Maps are removed by their file, after which no map holds map 1's point.
        renderer.removeMap(maps.get(0).getUlmbin());
        assertEquals(0, renderer.getMapIDForLatLng(1.2, 10.5));
        renderer.freeMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // fromInt maps 7 to the count entry itself, and 8 has no entry, giving null.
        assertEquals(MapRendererGL.TrimMemoryVerbosity.NUM_TRIM_MEMORY_VERBOSITIES, MapRendererGL.TrimMemoryVerbosity.fromInt(7));
        assertNull(MapRendererGL.TrimMemoryVerbosity.fromInt(8));
    }

    @Test
    public void theAppMayStopTheInitialization() {
        MapRendererGL.setPreInitializationListener(new PreInitializationListener() {
            @Override
            public boolean beforeNativeInitialization() {
                return false;
            }
        });
        try {
            MapRendererGL.getInstance(app());
            // Reaching this line means the refused initialization did not throw.
            fail();
        } catch (InitializationError expected) {
            // A refused start leaves no instance behind.
            assertNull(MapRendererGL.getInstance());
        } finally {
            MapRendererGL.setPreInitializationListener((PreInitializationListener) app());
        }
    }
}
