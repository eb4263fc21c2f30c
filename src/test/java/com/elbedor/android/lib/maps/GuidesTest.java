/*
 * Runs whole guide downloads through MapManageService and checks the files, database records,
 * renderer and notification afterwards. setUp starts the service, creates the MapRendererGL
 * instance with the app context, and takes the MapProvider singleton before each test; tests then
 * send command broadcasts and wait for status broadcasts through GuideDownloads. Map ids pick
 * guides from the server's catalogue, and server switches for chunk delay and downtime set up
 * cancellation and failure.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.maprenderergl.MapRendererGL;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.FutureTask;

public class GuidesTest extends GuideDownloads {

    private MapProvider maps;

    @Before
    public void setUp() {
        startService();
        // Created with the app context before any download, since later checks call getInstance()
        // without one.
        MapRendererGL.getInstance(app());
        maps = MapProvider.getInstance();
    }

    /**
     * Lists the .zip files in a folder; none left means the downloaded archives were removed after
     * unpacking.
     */
    private static String[] zipsIn(String dir) {
        return new File(dir).list((d, name) -> name.endsWith(".zip"));
    }

    @Test
    public void aGuideWithArticlesIsDownloadedInstalledAndShownOnTheMap() throws Exception {
        int zipRequests = server.getRequestCount("HEAD /v5_android/vienna.ulmbin.zip");
        Intent done = download(1101, true, true);

        assertEquals("download_map.download_done", done.getAction());
        // One HEAD request on the archive per download.
        assertEquals(zipRequests + 1, server.getRequestCount("HEAD /v5_android/vienna.ulmbin.zip"));
        // The last progress update reaches 100, and the start of unpacking was announced.
        assertEquals(100, lastBroadcast("download_map.progress_update", 1101).getIntExtra("download_map.progress", 0));
        assertNotNull(lastBroadcast("download_map.start_unzip", 1101));
        assertTrue(maps.isMapDownloaded(1101));
        assertTrue(maps.isWikiAvailable(1101));
        assertEquals(0, zipsIn(maps.getLocalMapDirectoryPath()).length);
        assertEquals(0, zipsIn(maps.getLocalWikiDirectoryPath()).length);
        // Once installed, the renderer resolves a point inside the guide to map 1101.
        assertEquals(1101, MapRendererGL.getInstance().getMapIDForLatLng(48.2084, 16.3731));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification opens AppLaunchActivity with the downloaded map's id.
        Notification notification = shadowOf(nm).getNotification(55);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppLaunchActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1101, opens.getIntExtra("map_id", 0));
    }

    @Test
    public void theMapAloneAndTheArticlesLater() throws Exception {
        download(1102, true, false);
        assertTrue(maps.isMapDownloaded(1102));
        assertFalse(maps.isWikiAvailable(1102));

        // loadMap false and loadWiki true fetches only the articles for a map already installed.
        download(1102, false, true);
        assertTrue(maps.isWikiAvailable(1102));
        // the old-format map's article table was brought up to date on set-up
        assertTrue(PoiProvider.getInstance().getPoi(1102, 11021).hasWikiBody());

        // loaded again, the articles replace the old ones, which are not deleted after them
        download(1102, false, true);
        // Queues an empty task on AsyncTask's serial executor and waits for it, so work queued
        // before it has run when the check below runs.
        FutureTask<Void> queued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queued);
        queued.get();
        assertTrue(maps.isWikiAvailable(1102));
    }

    @Test
    public void aCancelledDownloadLeavesNothingBehind() throws Exception {
        // Slowing each download chunk leaves time to cancel between the first progress update and
        // completion.
        server.setDownloadChunkDelay(300);
        send("download_map", 1101, true, false);
        await(() -> lastBroadcast("download_map.progress_update", 1101) != null);
        send("cancel_download", 1101, null, null);
        await(() -> lastBroadcast("download_map.canceled", 1101) != null);
        // The canceled broadcast repeats the load choice of the download it ends.
        assertTrue(lastBroadcast("download_map.canceled", 1101).getBooleanExtra("download_map.load_map", false));
        await(() -> zipsIn(maps.getLocalMapDirectoryPath()).length == 0);
        assertFalse(maps.isMapDownloaded(1101));
    }

    @Test
    public void aServerErrorEndsInTheErrorBroadcastAndTheRetryKeepsTheChoices() throws Exception {
        assertEquals("download_map.error", download(1106, true, true).getAction());

        server.setDown(true);
        assertEquals("download_map.error", download(1101, true, false).getAction());
        server.setDown(false);
        // This request asks for articles only, yet the map is installed and the articles are not:
        // the retry keeps the choices of the failed request.
        assertEquals("download_map.download_done", download(1101, false, true).getAction());
        assertTrue(maps.isMapDownloaded(1101));
        assertFalse(maps.isWikiAvailable(1101));

        // a guide that can't be unpacked, here for a folder where its index goes, is no success
        assertTrue(new File(maps.getLocalMapDirectoryPath(), "berlin.idx").mkdirs());
        assertEquals("download_map.error", download(1103, true, false).getAction());
        assertFalse(maps.isMapDownloaded(1103));
    }

    @Test
    public void aDeletedGuideLosesItsFilesRecordAndRendererRegistration() throws Exception {
        download(1101, true, true);
        send("delete_map", 1101, null, null);
        // Deletion runs in the background, so the test waits for the record and then for the
        // folder to empty; afterwards the renderer returns 0 for the point.
        await(() -> !maps.isMapDownloaded(1101));
        await(() -> new File(maps.getLocalMapDirectoryPath()).list().length == 0);
        assertFalse(maps.isWikiAvailable(1101));
        assertEquals(0, MapRendererGL.getInstance().getMapIDForLatLng(48.2084, 16.3731));
    }

    @Test
    public void aGuideReplacedInTheCatalogueOffersItsUpdate() throws Exception {
        download(1104, true, false);
        // Map 1104 is replaced in the catalogue, so it offers an update and that becomes the worst
        // status across the downloaded maps.
        assertEquals(Const.MapSupportStatus.MAP_UPDATE_AVAILABLE, maps.getDownloadedMap(1104).getSupportStatus());
        assertTrue(maps.isMapUpdateAvailable(1104));
        assertEquals(Const.MapSupportStatus.MAP_UPDATE_AVAILABLE, maps.getWorstMapSupportStatus());

        send("delete_map", 1104, null, null);
        download(1105, true, false);
        await(() -> !maps.isMapDownloaded(1104));
        // Once 1104 is deleted and 1105 is installed, the worst status returns to fully supported.
        assertEquals(Const.MapSupportStatus.MAP_FULLY_SUPPORTED, maps.getWorstMapSupportStatus());
    }
}
