/*
 * Shows recommendations as one row per entry, grouped by author hub ID. The list is taken from
 * saved instance state in onCreateView, otherwise from the host activity's intent in onResume, and
 * otherwise is empty. Every onResume clears the container and rebuilds all rows. Authors appear in
 * HashMap order, which is not defined, while each author's entries keep their original order.
 */
package com.elbedor.android.lib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.model.Recommendation;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.views.PoiRecommendationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewRatingsFragment extends UlmFragment {
	public static final String EXTRA_RECOMMENDATIONS = "recommendations";

	/**
	 * Stays null until restored from state or the intent; onResume makes it non-null.
	 */
	private ArrayList<Recommendation> ratings = null;
	private LayoutInflater inflater = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d("ViewRatingsFragment.onCreateView");

		View v = inflater.inflate(R.layout.viewratings_fragment, container, false);

		// Saved state wins over the intent because onResume only reads the intent while ratings is
		// still null.
		if (ratings == null && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_RECOMMENDATIONS)) {
			this.ratings = savedInstanceState.getParcelableArrayList(EXTRA_RECOMMENDATIONS);
		}

		this.inflater = inflater;

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is stored when the list was never loaded, so a later restore falls back to the
		// intent.
		if (ratings != null) outState.putParcelableArrayList(EXTRA_RECOMMENDATIONS, ratings);
	}

	@Override
	public void onResume() {
		super.onResume();



		if (ratings == null && this.getActivity().getIntent().hasExtra(EXTRA_RECOMMENDATIONS)) {
			this.ratings = this.getActivity().getIntent().getParcelableArrayListExtra(EXTRA_RECOMMENDATIONS);
		}	
		
    	// With no source at all the screen shows an empty list instead of failing on null.
    	if (ratings ==  null) ratings = new ArrayList<Recommendation>();

		Map<Long, List<Recommendation>> ratingsByUser = new HashMap<Long, List<Recommendation>>();

		// collect all by user
		for (Recommendation rating : ratings) {
			// Example: ratings a and c by author 7 and b by author 9 give the groups 7 → [a, c]
			// and 9 → [b].
			long userId = rating.getAuthor_hub_id();
			if (!ratingsByUser.containsKey(userId)) {
				ratingsByUser.put(userId, new ArrayList<Recommendation>());
			}

			ratingsByUser.get(userId).add(rating);
		}

		// init view
		LinearLayout users = this.getActivity().findViewById(R.id.viewratings_fragment_users);
		// Unlike the settings screens, no extra 16dp is added; the padding is only the bar insets.
		users.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, getTintManager().getConfig().getPixelInsetBottom());
		// Clearing first stops each resume from appending a duplicate set of rows.
		users.removeAllViews();

		for (long userId : ratingsByUser.keySet()) {
			// Each recommendation becomes its own view built from the author's picture, the
			// author's name and the message.
			for (Recommendation r : ratingsByUser.get(userId)) {
				PoiRecommendationView v = new PoiRecommendationView(this.getActivity());
				v.setData(r.getAuthor_picture(), r.getAuthor_name(), r.getMessage());
				users.addView(v);
			}
		}
	}
}
