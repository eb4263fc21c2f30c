/*
 * Builds the main settings screen, with app name, app version and map renderer version labels
 * above a list of rows; guide apps get the same list without the download-map-only row. The two
 * toggle rows keep their checked state only in the views: onResume loads it from PreferenceHelper
 * and onPause writes it back, so a toggle made in onClick is saved only when the fragment pauses.
 * The distance unit is saved immediately when its dialog is confirmed. Tapping the logo five times
 * in quick succession shows a dialog with the hub user ID.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.manuelpeinado.fadingactionbar.Utils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.ui.activities.SettingsCommunityActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.views.SettingsItemView;
import com.elbedor.android.maprenderergl.MapRendererGL;

public class SettingsFragment extends UlmFragment implements View.OnClickListener {

	/**
	 * Row views are compared by identity in onClick; downloadMapOnly is created even when it is
	 * never added to the list.
	 */
	private SettingsItemView community, rate, userTracking, distanceUnits, copyright, downloadMapOnly;
	private ImageView logo;
	private LinearLayout llContent;
	/**
	 * Length of the current run of quick logo taps; reset whenever a tap comes more than 300ms
	 * after the previous one.
	 */
	private int logoClickCount = 0;
	/**
	 * Time in ms of the previous logo tap; 0 makes the next tap always start a new run.
	 */
	private long lastLogoClick = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.v("SettingsFragment.onCreateView()", "");
		Context ctx = getActivity();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_settings, null);
		llContent = view.findViewById(R.id.llContent);

		((TextView) view.findViewById(R.id.settings_tv_app_name)).setText(CityMaps2GoApplication.get().getAppName());
		((TextView) view.findViewById(R.id.settings_tv_app_version)).setText(getString(R.string.version) + ": " + CityMaps2GoApplication.get().getAppVersionName());
		((TextView) view.findViewById(R.id.settings_tv_map_render_version)).setText(getString(R.string.map_renderer) + ": "
				+ MapRendererGL.getInstance(getActivity()).getVersionName());

		community = new SettingsItemView(ctx, this);
		rate = new SettingsItemView(ctx, this);
		userTracking = new SettingsItemView(ctx, this);
		downloadMapOnly = new SettingsItemView(ctx, this);
		distanceUnits = new SettingsItemView(ctx, this);
		copyright = new SettingsItemView(ctx, this);
		logo = view.findViewById(R.id.settings_iv_ulmonlogo);
		logo.setOnClickListener(this);

		community.setIcon(R.drawable.settingscommunity);
		community.setTitle(getString(R.string.elbedor_community));

		rate.setIcon(R.drawable.settingsrate);
		rate.setTitle(getString(R.string.settings_rate));

		userTracking.setIcon(R.drawable.settingsettingsicon);
		userTracking.setTitle(getString(R.string.user_tracking));

		downloadMapOnly.setIcon(R.drawable.settingsdownloadmap);
		downloadMapOnly.setTitle(getString(R.string.download_map_only));
		
		distanceUnits.setIcon(R.drawable.settingsunits);
		distanceUnits.setTitle(getString(R.string.distance_units));

		copyright.setIcon(R.drawable.settingscopyrighticon);
		copyright.setTitle(getString(R.string.copyright));

		LinearLayout llItems = view.findViewById(R.id.settings_ll_items);

		// Guide apps skip the download-map-only row; the other rows keep the same relative order
		// in both branches.
		if (CityMaps2GoApplication.get().isGuideApp()) {
			llItems.addView(community);
			llItems.addView(rate);
			llItems.addView(userTracking);
			llItems.addView(distanceUnits);
			llItems.addView(copyright);
		} else {
			llItems.addView(community);
			llItems.addView(rate);
			llItems.addView(userTracking);
			llItems.addView(downloadMapOnly);
			llItems.addView(distanceUnits);
			llItems.addView(copyright);
		}

		return view;
	}

	@Override
	public void onResume() {
		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(getActivity());
		// The views are refreshed from preferences on every resume, so changes made elsewhere show
		// up when the screen returns.
		userTracking.setChecked(preferenceHelper.isUserTrackingEnabled());
		downloadMapOnly.setChecked(preferenceHelper.isDownloadMapOnlyEnabled());
		distanceUnits.setSubTitle(preferenceHelper.isMetricUnit() ? getString(R.string.unit_metric) : getString(R.string.unit_imperial));

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(getActivity());
		// Saving here, not in onClick, means a toggle is lost only if the fragment never pauses.
		preferenceHelper.setUserTracking(userTracking.isChecked());
		preferenceHelper.setDownloadMapOnly(downloadMapOnly.isChecked());
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		
        SystemBarTintManager.SystemBarConfig systemBarConfig = getTintManager().getConfig();
        // Same inset padding as the community screen: system bar insets plus 16dp top and bottom.
        llContent.setPadding(0, systemBarConfig.getPixelInsetTop(true) + Utils.dpToPx(16, activity), 0, systemBarConfig.getPixelInsetBottom() + Utils.dpToPx(16, activity));
	 }

	private void showSelectUnitDialog() {
		final CharSequence[] items = { getString(R.string.unit_metric), getString(R.string.unit_imperial) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.distance_units); 
		final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(getActivity());
		
		// Index 0 is metric and 1 is imperial, matching the order of items above.
		int defaultSelection = (preferenceHelper.isMetricUnit()) ? 0 : 1;
		
		// With a null item listener, tapping a choice only moves the check mark; the value is read
		// when OK is pressed.
		builder.setSingleChoiceItems(items, defaultSelection, null)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Any position other than 0, including an unset -1, is treated as imperial.
				int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				if (selectedPosition == 0) distanceUnits.setSubTitle(getString(R.string.unit_metric));
				else distanceUnits.setSubTitle(getString(R.string.unit_imperial));
				// The preference is written at once, unlike the toggles, which wait for onPause.
				preferenceHelper.setIsMetricUnit(selectedPosition == 0);
			}
		})
		.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		Activity act = this.getActivity();
		if (act != null) {
			// Opens the community screen as a separate activity rather than swapping fragments.
			if (community == v) {
				Intent i = new Intent(act, SettingsCommunityActivity.class);
				act.startActivity(i);
			}

			else if (rate == v) {
				// The rate click is recorded as a screen tag and an event before the store page
				// opens.
				Localytics.tagScreen("Rate button clicked");
				LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_RATE_BUTTON_CLICKED);
				DeviceHelper.openStoreForReview(act);
			}

			else if (userTracking == v) {
				// activate / deactivate
				userTracking.setChecked(!userTracking.isChecked());
			} 
			
			else if (downloadMapOnly == v) {
				// activate / deactivate
				downloadMapOnly.setChecked(!downloadMapOnly.isChecked());
			}
				
			else if (distanceUnits == v) {
				// The subtitle updates only through the dialog's OK button; cancelling leaves both
				// view and preference unchanged.
				showSelectUnitDialog();	
			}
			
			else if (copyright == v) {
				FrameworkHelper.startHelpActivity(act, "copyright.html");
			}

			else if (logo == v) {
				long now = System.currentTimeMillis();
				// Example: taps at 1000, 1200, 1450, 1700 and 1950ms have gaps under 300ms and
				// count 1 to 5, showing the dialog; a gap of 301ms resets the count, so that tap
				// counts as 1.
				if (now - lastLogoClick > 300) logoClickCount = 0;

				logoClickCount++;

				if (logoClickCount == 5) {
					// 5 clicks on the logo, fast enough
					new AlertDialog.Builder(this.getActivity()).setMessage("Hub ID: " + ElbedorHub.getInstance().peekUserId())
							.setPositiveButton(R.string.ok, null).create().show();
					// Both counters are cleared so the next tap begins a new run instead of
					// reaching 6.
					logoClickCount = 0;
					lastLogoClick = 0;
				} else {
					// Only taps that did not complete a run move the timestamp forward.
					lastLogoClick = now;
				}
			}
		}
	}
}
