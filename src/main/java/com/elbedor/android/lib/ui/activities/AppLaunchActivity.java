/*
 * Forwards straight to MapActivity and finishes, so this screen never stays in the back stack.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.ui.fragments.ElbedorMapFragment;

/**
 * The launcher: opens the map screen. Started from a download notification with a map id, it
 * has the map screen show that map; other extras (such as a push popup's) are handed on.
 */
public class AppLaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MapActivity.class);
        // All incoming extras are copied, so the map screen sees what the launcher was given.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        int mapId = getIntent().getIntExtra(Const.EXTRA_MAP_ID, 0);
        // A missing extra reads as 0, so only a positive id sets ACTION_VIEWMAP and
        // EXTRA_FOCUS_MAP_ID.
        if (mapId > 0) {
            intent.setAction(ElbedorMapFragment.ACTION_VIEWMAP);
            intent.putExtra(MapActivity.EXTRA_FOCUS_MAP_ID, mapId);
        }
        startActivity(intent);
        finish();
    }
}
