/*
 * Loads the list at creation and again on every resume. While the activity is resumed, a content
 * observer on the hub's map-object URI reloads it on each change, and a local location broadcast
 * redraws the rows without reloading them. Both are registered in onResume and removed in onPause,
 * so no callback arrives while the screen is paused.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.adapters.SavesListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved places of the guide given by EXTRA_MAP_ID (all saved places for 0), with their
 * distance from the user. The list follows the hub database and the location; a place opens its
 * detail.
 */
public class SavesActivity extends ElbedorActivity implements AdapterView.OnItemClickListener {

    /**
     * 0 means the saved places of all guides.
     */
    private int mapId;
    private SavesListAdapter adapter;

    /**
     * The main-looper handler makes onChange run on the UI thread, where the adapter is touched.
     */
    private final ContentObserver savesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Any change under the URI reloads the whole list from the database.
            adapter.updateSaves(loadSaves());
        }
    };

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws the rows to pick up the new location; the list itself is not reloaded.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saves);
        setTitle(R.string.saved_places);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mapId = getIntent().getIntExtra("EXTRA_MAP_ID", 0);
        ListView list = (ListView) findViewById(R.id.saves_list);
        list.setPadding(0, tintManager.getConfig().getPixelInsetTop(true), 0, 0);
        list.setEmptyView(findViewById(R.id.saves_empty));
        // Initial load so the list has an adapter at once; onResume reloads right after.
        adapter = new SavesListAdapter(this, loadSaves());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    private List<MapObject> loadSaves() {
        List<MapObject> saves = new ArrayList<>();
        for (MapObject save : HubDb.querySaves(getContentResolver(), mapId)) {
            // With mapId 0 every save is kept; otherwise only saves whose map ids contain it. For
            // example, mapId 7 keeps a save with ids [3, 7] and drops one with [3].
            if (mapId == 0 || save.getMapIds().contains(mapId)) {
                saves.add(save);
            }
        }
        return saves;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // true also reports changes to URIs below CONTENT_URI.
        getContentResolver().registerContentObserver(HubDescriptor.MapObject.CONTENT_URI, true, savesObserver);
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter(Const.BROADCAST_LOCATION_UPDATE));
        // Changes made while paused were not observed, so each resume reloads.
        adapter.updateSaves(loadSaves());
    }

    @Override
    protected void onPause() {
        // Pairs each registration made in onResume.
        getContentResolver().unregisterContentObserver(savesObserver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes this screen's mapId, which may be 0, and "saves" as the origin.
        FrameworkHelper.startViewPoiDetailActivity(this, mapId, adapter.getItem(position), "saves");
    }
}
