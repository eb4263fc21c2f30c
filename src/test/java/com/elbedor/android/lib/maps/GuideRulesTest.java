/*
 * Checks guide rules in MapProvider and the helpers: the support status taken from a downloaded
 * guide's stored format version, the folder and file names guides use, where zipped article files
 * may land, and the free-space check. Zips are built in memory with a single entry holding one
 * byte, so FileHelper.unZip can be fed any entry path.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.common.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FileHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GuideRulesTest extends GuideDownloads {

    @Test
    public void anOlderMapFormatIsNotSupported() throws Exception {
        startService();
        download(1103, true, false);
        MapProvider maps = MapProvider.getInstance();
        assertEquals(Const.MapSupportStatus.MAP_FULLY_SUPPORTED, maps.getDownloadedMap(1103).getSupportStatus());
        ContentValues cv = new ContentValues();
        // Writing a format version one below the minimum into every row of the maps table makes
        // the guide unsupported, which also becomes the worst status and hides any update offer.
        cv.put("FORMAT_VERSION", Const.MAP_FORMAT_VERSION_MIN_SUPPORTED - 1);
        maps.getDownloadedMapsDb().update("maps", cv, null, null);
        assertEquals(Const.MapSupportStatus.MAP_NOT_SUPPORTED, maps.getDownloadedMap(1103).getSupportStatus());
        assertEquals(Const.MapSupportStatus.MAP_NOT_SUPPORTED, maps.getWorstMapSupportStatus());
        assertFalse(maps.isMapUpdateAvailable(1103));
    }

    @Test
    public void pathsAndFileNames() throws Exception {
        MapProvider maps = MapProvider.getInstance();
        assertTrue(maps.getLocalMapDirectoryPath().endsWith("/maps/"));
        assertTrue(maps.getLocalWikiDirectoryPath().endsWith("/wiki/"));
        assertTrue(new File(maps.getLocalMapDirectoryPath()).isDirectory());
        // Article folders and file names join the map id with the language suffix, here en.
        assertEquals(maps.getLocalWikiDirectoryPath() + "1101_en", maps.getLocalLocalizedWikiDirectoryPath(1101));
        assertEquals("wiki_1101_en", MapProvider.getWikiFileName(null, 1101));
        assertEquals("vienna.ulmbin", maps.getAvailableMap(1101).getBinFileName());
        assertTrue(maps.getAvailableMap(1101).getDownloadUrl().startsWith(server.getBaseUrl() + "/v5_android/"));
    }

    private static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write("x".getBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    public void articleZipsMustKeepTheirFilesInsideTheirFolder() throws Exception {
        String dir = MapProvider.getInstance().getLocalWikiDirectoryPath();
        // A top-level entry and one whose path climbs out through .. are both refused with
        // ExternalStorageWriteException; fail is reached only if unZip returns normally.
        for (String bad : new String[]{"article.html", "1101_en/../../escape.html"}) {
            try {
                FileHelper.unZip(new ByteArrayInputStream(zip(bad)), dir, true);
                fail(bad);
            } catch (ExternalStorageWriteException expected) {
                // refused
            }
        }
        assertFalse(new File(dir, "../escape.html").exists());
        // An entry inside a map's article folder is unpacked, with the é and the space each
        // replaced by an underscore, giving Caf__Central.html.
        FileHelper.unZip(new ByteArrayInputStream(zip("1101_en/Caf\u00e9 Central.html")), dir, true);
        assertTrue(new File(dir, "1101_en/Caf__Central.html").exists());
    }

    @Test
    public void aDownloadNeedsRoomForItsUnpackedFiles() {
        // Registers the external files folder as 100 blocks with 10 free and 10 available; the
        // check then reports too small for 20000 and for a very large request, and enough for
        // 1000.
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), 100, 10, 10);
        assertTrue(DeviceHelper.checkIfAvailableMemorySizeIsTooSmall(app(), 20000));
        assertTrue(DeviceHelper.checkIfAvailableMemorySizeIsTooSmall(app(), Long.MAX_VALUE / 4));
        assertFalse(DeviceHelper.checkIfAvailableMemorySizeIsTooSmall(app(), 1000));
    }
}
