/*
 * Builds a community screen of four tappable rows (two social pages, a newsletter signup and a
 * support contact), each a SettingsItemView that reports its clicks back to this fragment. onClick
 * tells the rows apart by reference and hands an implicit intent to DeviceHelper to launch.
 * onCreateView must run before onActivityCreated, because the latter pads llContent, which is only
 * assigned during view creation.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.manuelpeinado.fadingactionbar.Utils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;
import com.elbedor.android.lib.ui.views.SettingsItemView;

public class SettingsCommunityFragment extends UlmFragment implements View.OnClickListener {
	private LinearLayout llContent;
	/**
	 * The four rows are kept as fields so onClick can compare the clicked view against each one by
	 * identity.
	 */
	SettingsItemView facebook, twitter, newsletter, support;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.v("SettingsCommunityFragment.onCreateView()", "");
		Context ctx = getActivity();
		// Inflating with a null parent means the layout's root layout_* attributes are not
		// applied, and the inflater passed in is not used; the activity context is.
		View view = LayoutInflater.from(ctx).inflate(R.layout.fragment_settings_community, null);
		
		llContent = view.findViewById(R.id.llContent);

		// Passing this as the listener routes every row's click into onClick below.
		facebook = new SettingsItemView(ctx, this);
		twitter = new SettingsItemView(ctx, this);
		newsletter = new SettingsItemView(ctx, this);
		support = new SettingsItemView(ctx, this);

		// setup items
		facebook.setIcon(R.drawable.socialfacebookicon);
		facebook.setTitle(getString(R.string.likeonfacebook));
		twitter.setIcon(R.drawable.socialtwittericon);
		twitter.setTitle(getString(R.string.followontwitter));
		newsletter.setIcon(R.drawable.socialnewslettericon);
		newsletter.setTitle(getString(R.string.subscribe_to_newsletter));
		support.setIcon(R.drawable.socialemailicon);
		support.setTitle(getString(R.string.contact_elbedor_support));
		
		LinearLayout llItems = view.findViewById(R.id.settings_ll_items);
		// The order of the addView calls is the order in which the rows appear on screen.
		llItems.addView(facebook);
		llItems.addView(twitter);
		llItems.addView(newsletter);
		llItems.addView(support);
		
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		
        SystemBarTintManager.SystemBarConfig systemBarConfig = getTintManager().getConfig();
        // Pads the content below the status and action bars and above the navigation bar, plus
        // 16dp each side; e.g. a top inset of 80px at density 2 gives 80 + 32 = 112px of top
        // padding.
        llContent.setPadding(0, systemBarConfig.getPixelInsetTop(true) + Utils.dpToPx(16, activity), 0, systemBarConfig.getPixelInsetBottom() + Utils.dpToPx(16, activity));
	 }
	
	private void onNewsletterClicked() {
		// The message/rfc822 type narrows the chooser to apps that handle email-style messages;
		// recipient, subject and body come from the extras.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "subscribe@newsletter.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subscribe));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.please_subscribe_newsletter));
		DeviceHelper.startImplicitIntent(getActivity(), emailIntent);
	}
	
	private void onSupportClicked() {
		Activity activity = this.getActivity();
		// The two null arguments leave the optional parts of the support intent unset.
		DeviceHelper.startImplicitIntent(activity, DeviceHelper.getSupportIntent(activity, null, null));
	}
	
	@Override
	public void onClick(View v) {
		Activity act = this.getActivity();
		// getActivity() returns null once the fragment is detached, so a late click is ignored
		// rather than launching without a context.
		if (act != null) {

			// Reference equality: a view that is none of the four rows falls through every branch
			// and does nothing.
			if (facebook == v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://www.facebook.com/exampleapp"));
				DeviceHelper.startImplicitIntent(act, i);
			}

			else if (twitter == v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://mobile.twitter.com/exampleapp"));
				DeviceHelper.startImplicitIntent(act, i);
			}

			else if (newsletter == v) {
				onNewsletterClicked();
			}

			else if (support == v) {
				this.onSupportClicked();
			}
		}
	}
}
