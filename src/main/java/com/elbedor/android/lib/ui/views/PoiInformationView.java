/*
 * Shows one point-of-interest detail as an icon, a title and a sub text, inflated from a layout
 * into this row. setData fills the two texts. Its three-argument form also picks the icon for the
 * given Mode. For website entries, and for phone entries on devices that can place calls, it also
 * makes the whole row clickable and shows the sub text in red. A click reads the sub text back and
 * passes it to DeviceHelper as a web page to open or a number to dial.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

public class PoiInformationView extends LinearLayout implements
		View.OnClickListener {

	private ImageView ivIcon;
	private TextView tvTitle;
	private TextView tvSub;
	
	public enum Mode {
		WEBSITE,PHONE,CUISINE,DENOMINATION,OPENING_HOURS,OPERATOR
	}
	
	private Mode mMode = Mode.WEBSITE;

	public PoiInformationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PoiInformationView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Inflates with this view as root, so the child views become children of this LinearLayout;
	 * the three lookups only work after the inflate.
	 */
	private void init() {
		View.inflate(getContext(), R.layout.view_poi_information, this);
		tvTitle = findViewById(R.id.view_poi_information_tv_title);
		tvSub = findViewById(R.id.view_poi_information_tv_sub);
		ivIcon = findViewById(R.id.view_poi_information_iv_icon);
	}

	/**
	 * Use this method to set the Data of the view
	 * 
	 * @param title
	 * @param text
	 */
	public void setData(String title, String text) {
		tvTitle.setText(title);
		tvSub.setText(text);
	}
	
	/**
	 * mMode is stored before the switch because onClick reads it later to decide which intent, if
	 * any, to send.
	 */
	public void setData(String title, String text, Mode mode) {
		setData(title, text);
		mMode = mode;
		switch (mMode) {
		case PHONE:
			// A phone entry becomes clickable and red only when the device can place calls;
			// otherwise it still gets the phone icon but stays plain text.
			if (DeviceHelper.isAbleToMakeCalls(getContext())) {
				setOnClickListener(this);
				tvSub.setTextColor(getResources().getColor(R.color.color_text_red));
			}
			ivIcon.setImageResource(R.drawable.ic_poi_information_phone);
			break;
		case WEBSITE:
			setOnClickListener(this);
			tvSub.setTextColor(getResources().getColor(R.color.color_text_red));
			ivIcon.setImageResource(R.drawable.ic_poi_information_website);
			break;
		case OPENING_HOURS:
			ivIcon.setImageResource(R.drawable.ic_poi_information_opening_hours);
			break;
		case CUISINE:
			ivIcon.setImageResource(R.drawable.ic_poi_information_cuisine);
			break;
		case OPERATOR:
			ivIcon.setImageResource(R.drawable.ic_poi_information_operator);
			break;
		case DENOMINATION:
			ivIcon.setImageResource(R.drawable.ic_poi_information_denomination);
			break;
		default:
			break;
		}
	}

	/** Class Callbacks **/

	@Override
	public void onClick(View v) {
		if (mMode == Mode.WEBSITE) {
			String url = tvSub.getText().toString();
			if(!url.startsWith("http://") && !url.startsWith("https://")){
				url = "http://" + url;
			}
			DeviceHelper.startImplicitIntent(getContext(),
					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		// ACTION_DIAL only fills the dialer with the number, so nothing is called without the
		// user; with text "0123" the Uri is "tel:0123".
		if (mMode == Mode.PHONE) {
			DeviceHelper.startImplicitIntent(
					getContext(),
					new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
							+ tvSub.getText().toString())));
		}
	}
}
