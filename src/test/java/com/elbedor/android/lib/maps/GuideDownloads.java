/*
 * Gives map tests a base that talks to MapManageService only through local broadcasts: send posts
 * a command intent with a map id and load choices, and a receiver registered in startService
 * records every status broadcast in arrival order. lastBroadcast and download read that shared
 * list; download waits for the done or error broadcast of the map it asked for and returns the
 * last recorded intent. startService has to run before download, or no status broadcast is
 * recorded for the wait to find.
 */
package com.elbedor.android.lib.maps;

import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elbedor.android.lib.AppTestCase;
import com.elbedor.android.lib.service.MapManageService;

import com.elbedor.standin.HostServices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives guide downloads through the app's map service and records its local broadcasts.
 */
public abstract class GuideDownloads extends AppTestCase {

    /**
     * The receiver appends while tests read, so a copy-on-write list is used and each for-each
     * loop walks a snapshot.
     */
    protected final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    /**
     * Starts the map service as the app does, so that the app's later starts reach the same one.
     */
    protected void startService() {
        app().startService(new Intent(app(), MapManageService.class));
        HostServices.startRequested();
        // Only the five status actions are recorded; the command intents posted by send are not.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"download_map.progress_update", "download_map.start_unzip", "download_map.download_done",
                "download_map.error", "download_map.canceled"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    protected static void send(String action, int mapId, Boolean loadMap, Boolean loadWiki) {
        Intent intent = new Intent(action);
        intent.putExtra("map_id", mapId);
        // The two load flags are put only when loadMap is non-null, so callers pass both or
        // neither; cancel and delete pass null and send just the map id.
        if (loadMap != null) {
            intent.putExtra("download_map.load_map", loadMap);
            intent.putExtra("download_map.load_wiki", loadWiki);
        }
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
    }

    /**
     * Scans the whole list and keeps the latest match, or null if none; an intent without a map id
     * reads as 0.
     */
    protected Intent lastBroadcast(String action, int mapId) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action) && intent.getIntExtra("map_id", 0) == mapId) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Downloads a guide and waits for the service to finish (done or error).
     */
    protected Intent download(final int mapId, boolean loadMap, boolean loadWiki) throws Exception {
        // Only broadcasts after this index count, so a done or error left by an earlier download
        // of the same map does not end the wait.
        final int before = broadcasts.size();
        send("download_map", mapId, loadMap, loadWiki);
        await(() -> {
            for (Intent intent : broadcasts.subList(before, broadcasts.size())) {
                if (intent.getIntExtra("map_id", 0) == mapId && (intent.getAction().equals("download_map.download_done")
                        || intent.getAction().equals("download_map.error"))) {
                    return true;
                }
            }
            return false;
        });
        // the task ends (and sets the map up) after its broadcast
        Thread.sleep(100);
        idle();
        // Returns the last recorded broadcast, not a searched match; after the wait and idle that
        // is this download's done or error.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertNotNull(result);
        return result;
    }
}
