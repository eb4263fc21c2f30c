/*
 * Shows a rating badge for a Poi: a one-decimal score with a coloured background and a matching
 * icon, or nothing at all. setData takes the score from the Poi's addon entry when one exists,
 * else from the Poi itself. The view stays GONE unless that score is above 6.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.maps.Poi;

/**
 * presents the poi score
 */
public class PoiScoreView extends LinearLayout {
	private TextView tvTitle;

	private ImageView ivType;

	private Poi poi;

	public PoiScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PoiScoreView(Context context) {
		super(context);
		init();
	}

	/**
	 * Starts hidden, so the view takes no space until setData finds a score worth showing.
	 */
	private void init() {
		inflate(getContext(), R.layout.view_poi_score, this);
		tvTitle = findViewById(R.id.view_poi_score_tv_score);
		ivType = findViewById(R.id.view_poi_score_iv_rating);

		setVisibility(GONE);
		setData(poi);
	}

	public void setData(Poi poi) {
		if (poi != null) {
			// If the child views have not been looked up yet, the Poi is only stored and nothing
			// is drawn.
			if (ivType == null) {
				this.poi = poi;
			} else {
				float rating;
				if(poi.hasAddonEntry()){
					rating = poi.getAddonEntry().getBooking_reviews_score();
				}else{
					rating = poi.getScore();
				}
				
				// Both limits are strict: 6.0 hides the view and 6.1 shows it, 8.5 gets the happy
				// style and 8.0 the ok one. An addon-entry score gets the booking style, unless
				// that user feature is set, in which case it uses the same happy/ok split.
				if (rating > 6) {
					tvTitle.setText(StringHelper.formatToOneDecimalPlace(rating));
					
					if (poi.hasAddonEntry() && !UserFeatureHelper.getInstance(getContext()).has(Const.FEATURE_HIDE_BOOKING_COM)) {
						tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_booking_blue_light));
						ivType.setImageResource(R.drawable.ic_poi_rating_booking);
					} else {
						if (rating > 8) {
							tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_rating_happy));
							ivType.setImageResource(R.drawable.ic_poi_rating_happy);
						} else {
							tvTitle.setBackgroundColor(getResources().getColor(R.color.color_text_rating_ok));
							ivType.setImageResource(R.drawable.ic_poi_rating_ok);
						}
					}
					setVisibility(VISIBLE);
				} else {
					setVisibility(GONE);
				}
			}
		}
	}
}
