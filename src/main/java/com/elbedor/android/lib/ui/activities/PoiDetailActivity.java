/*
 * Reads the three extras once and keeps them in fields behind public getters, together with
 * pagerPosition, the pager page restored from saved state. The action bar's own title is turned
 * off and replaced by a custom TextView carrying the place's name. Image pages report their first
 * load here, and the call is relayed to the fragment found by FRAGMENT_TAG.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiDetailFragment;

/**
 * Hosts the detail of a place (PoiDetailFragment), given by the extras EXTRA_CURRENT_MAP_ID,
 * EXTRA_MAP_OBJECT and EXTRA_CAME_FROM ("map", "search", "saves"). The action bar shows the
 * place's name in a title view the fragment fades in as the header scrolls away. The image
 * pager's position survives a re-creation.
 */
public class PoiDetailActivity extends ElbedorActivity {

    public static final String FRAGMENT_TAG = "poi_detail";
    private static final String STATE_PAGER_POSITION = "pager_position";

    private int currentMapId;
    private MapObject mapObject;
    private String cameFrom;
    /**
     * 0 on a fresh start; otherwise the page saved by onSaveInstanceState.
     */
    private int pagerPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentMapId = getIntent().getIntExtra("EXTRA_CURRENT_MAP_ID", 0);
        mapObject = getIntent().getParcelableExtra("EXTRA_MAP_OBJECT");
        cameFrom = getIntent().getStringExtra("EXTRA_CAME_FROM");
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_PAGER_POSITION);
        }
        setContentView(R.layout.activity_poi_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        TextView title = new TextView(actionBar.getThemedContext());
        // The view takes the platform's action_bar_title id, looked up by name at run time;
        // getIdentifier gives 0 if no such id exists.
        title.setId(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
        // EXTRA_MAP_OBJECT is required: without it this call fails.
        title.setText(mapObject.getName());
        title.setTextAppearance(actionBar.getThemedContext(), android.R.style.TextAppearance_Medium);
        actionBar.setCustomView(title);
        actionBar.setDisplayShowCustomEnabled(true);

        // After re-creation the fragment manager restores the fragment under FRAGMENT_TAG, so it
        // is added only once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.poi_detail_container, PoiDetailFragment.newInstance(), FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment's current page is saved here and read back into pagerPosition by onCreate.
        outState.putInt(STATE_PAGER_POSITION, getPoiDetailFragment().getPagerPosition());
    }

    private PoiDetailFragment getPoiDetailFragment() {
        return (PoiDetailFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    /**
     * The first picture of the pager is there; the fragment shows the pager.
     */
    public void onFirstImageLoaded() {
        getPoiDetailFragment().onFirstImageLoaded();
    }

    public int getCurrentMapId() {
        return currentMapId;
    }

    public MapObject getMapObject() {
        return mapObject;
    }

    public String getCameFrom() {
        return cameFrom;
    }

    public int getPagerPosition() {
        return pagerPosition;
    }
}
