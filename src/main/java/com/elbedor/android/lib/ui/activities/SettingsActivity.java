/*
 * Sets the layout, title and up button; the settings fragment comes from the layout, so no
 * transaction is needed here.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Hosts the settings (SettingsFragment, declared in the layout).
 */
public class SettingsActivity extends ElbedorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The settings screen offers no settings and help items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The superclass is not called, so nothing it would inflate appears; true still lets the
        // empty menu show.
        return true;
    }
}
