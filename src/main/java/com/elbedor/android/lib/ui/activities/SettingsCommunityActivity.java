/*
 * Shows the community settings layout under its own title and leaves out the options menu that the
 * base activity would otherwise build.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class SettingsCommunityActivity extends ElbedorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_settings_community);
        this.setTitle(R.string.elbedor_community);
    }

    /**
     * modifies the default options menu of the ElbedorActivity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Neither calls super nor inflates anything, so none of the ElbedorActivity menu items are
        // added here.
        return true;
    }


}
