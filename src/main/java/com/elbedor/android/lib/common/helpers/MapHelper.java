/*
 * Brackets a map update. notifyUpdateStart releases the map's database through PoiProvider and
 * removes its binary file from the renderer; notifyUpdateDone runs after unpacking. The two must
 * be called in that order around writing the files.
 */
package com.elbedor.android.lib.common.helpers;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.maprenderergl.MapRendererGL;

import java.io.File;

/**
 * Keeps a map's files free while an update unpacks over them.
 */
public class MapHelper {

    /**
     * The map's database and its renderer registration are closed before its files are replaced.
     */
    public static void notifyUpdateStart(int mapId) {
        PoiProvider.getInstance().closeMap(mapId);
        MapRendererGL renderer = MapRendererGL.getInstance();
        // Without a renderer instance nothing can be registered with it, so closing the database
        // was all that was needed.
        if (renderer == null) {
            return;
        }
        try {
            DownloadedMap map = MapProvider.getInstance().getDownloadedMap(mapId);
            renderer.removeMap(new File(MapProvider.getInstance().getLocalMapDirectoryPath(), map.getBinFileName()));
        } catch (NotAvailableException e) {
            Logger.d("MapHelper.notifyUpdateStart", "map " + mapId + " is new, nothing to close");
        }
    }

    /**
     * The unpacked files are in place: the map's database opens again on demand. The renderer gets
     * the map once it is set up (MapProvider.onMapSetupSuccess).
     */
    public static void notifyUpdateDone(int mapId) {
        PoiProvider.getInstance().closeMap(mapId);
    }
}
