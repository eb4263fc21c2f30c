/*
 * Inflates the ratings layout after the base activity's own creation, then names the screen
 * through the support action bar instead of through setTitle.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * This Activity Class shows the Layout with the User Ratings
 */
public class ViewRatingsActivity extends ElbedorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewratings);


        getSupportActionBar().setTitle(R.string.user_ratings_title);
	}

}
