/*
 * Builds a settings row with an optional icon, title, subtitle and switch, each hidden when given
 * no value. The row registers itself as its own click handler and passes every click on to the
 * listener given at construction, so that listener receives this row as the clicked view.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.elbedor.android.lib.R;

public class SettingsItemView extends LinearLayout implements View.OnClickListener {

	private ImageView ivIcon;
	private TextView tvTitle;
	private TextView tvSub;
	private Switch sw;
	
	private OnClickListener mOnClick;

	public SettingsItemView(Context context, OnClickListener onClick) {
		super(context);
		mOnClick = onClick;
		init();
	}

	private void init() {
		View.inflate(getContext(), R.layout.view_settings_item, this);
		ivIcon = findViewById(R.id.view_settings_time_iv_icon);
		tvTitle = findViewById(R.id.view_settings_time_tv_title);
		tvSub = findViewById(R.id.view_settings_time_tv_sub);
		sw = findViewById(R.id.view_settings_time_sw);
		setOnClickListener(this);
	}

	/**
	 * Resource id 0 means no icon and hides the image view instead of loading it.
	 */
	public void setIcon(int iconRes) {
		if (iconRes != 0) {
			ivIcon.setImageResource(iconRes);
			ivIcon.setVisibility(VISIBLE);
		} else {
			ivIcon.setVisibility(GONE);
		}
	}

	public void setTitle(String title) {
		if (title != null) {
			tvTitle.setText(title);
			tvTitle.setVisibility(VISIBLE);
		} else {
			tvTitle.setVisibility(GONE);
		}
	}

	public void setSubTitle(String subTitle) {
		if (subTitle != null) {
			tvSub.setText(subTitle);
			tvSub.setVisibility(VISIBLE);
		} else {
			tvSub.setVisibility(GONE);
		}
	}

	/**
	 * The boxed Boolean gives three states: null hides the switch, while true or false shows it in
	 * that state.
	 */
	public void setChecked(Boolean checked) {
		if (checked != null) {
			sw.setChecked(checked);
			sw.setVisibility(VISIBLE);
		} else {
			sw.setVisibility(GONE);
		}
	}

	/**
	 * Reads the switch even while it is hidden, so this returns whatever state it last had.
	 */
	public boolean isChecked() {
		return sw.isChecked();
	}

	/** Class Callbacks **/

	@Override
	public void onClick(View v) {
		// With a null listener, clicks on the row do nothing.
		if (mOnClick != null) {
			mOnClick.onClick(v);
		}
	}
}
