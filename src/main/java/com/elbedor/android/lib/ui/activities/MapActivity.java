/*
 * Runs the main map screen. It hosts a map fragment and a navigation drawer fragment, ties the
 * drawer to the action bar's home button, and shows a MoPub banner whose visibility follows the
 * unlock state. On each resume, onResumeFragments runs a chain of startup dialogs and promotions,
 * using a userMode flag so that a step that takes the user's attention suppresses the later ones.
 * The freshStart flag survives recreation through saved state, so hub sync and the fresh-start
 * dialogs run only once per instance. A Timer-driven task records a coarse location usage event at
 * most once per tracking period. A map id can be queued with setMapIdToOpen and is loaded once the
 * drawer finishes closing.
 */
package com.elbedor.android.lib.ui.activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.redeem.DialogRedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponse;
import com.elbedor.android.lib.common.redeem.RedeemResponseReceiver;
import com.elbedor.android.lib.common.redeem.RedeemResult;
import com.elbedor.android.lib.common.redeem.WebViewRedeemResponse;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.common.util.SocialMedium;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUserFeature;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.DrawerFragment;
import com.elbedor.android.lib.ui.fragments.ElbedorMapFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements RedeemResponseReceiver so that promotion helpers, which are handed this activity, can
 * pass their redeem results back through onRedeemResponseReceived. Implements BannerAdListener so
 * the banner's load, fail and click callbacks drive ad visibility and tracking.
 */
public class MapActivity extends InAppPurchaseActivity implements RedeemResponseReceiver, MoPubView.BannerAdListener {
	/**
	 * These are request codes compared in onActivityResult. RESULT_HIDE_MAP_OBJECT is a result
	 * code, and it is acted on only together with REQUEST_POI_DETAIL.
	 */
	public static final int REQUEST_BROWSE_BY_COUNTRY = 0x6F;
	public static final int REQUEST_POI_DETAIL = 0xDE;
	public static final int RESULT_HIDE_MAP_OBJECT = 0xDF;
	/**
	 * Bundle key under which freshStart is written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	public static final String EXTRA_FRESH_START = "extra_freshstart";
    public static final String EXTRA_FOCUS_MAP_ID = "EXTRA_FOCUS_MAP_ID";
    public static final String EXTRA_MAP_OBJECT = "EXTRA_MAP_OBJECT";
    /**
     * Set by showRedeemProgressDialog. Dismissed and nulled in onRedeemResponseReceived only if it
     * is still showing.
     */
    private ProgressDialog redeemProgressDialog;
	/**
	 * Non-null only between startUserUsageTimer and stopUserUsageTimer. Those two keep at most one
	 * timer alive per activity.
	 */
	private Timer mUserUsageTimer;

	// Adview
	private AdRequest adRequest;
	private MoPubView moPubView;
	/**
	 * Guarded by adViewSync because the banner callbacks read it after an asynchronous load, and
	 * that load may finish after ads were switched off.
	 */
	private boolean shouldAdViewBeShown;
	private final Object adViewSync = new Object();
	/**
	 * Stays true until the first onResumeFragments completes. It is restored from saved state so
	 * that a recreated activity does not repeat hub sync and the fresh-start dialogs.
	 */
	private boolean freshStart = true; 

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerFragment mDrawerFragment;
    /**
     * Looked up lazily by getMapFragment. Use that method rather than this field directly.
     */
    private ElbedorMapFragment mMapFragment;
	// text showing label filter are on
	private TextView tvLabelFilterSet;
	// text showing that search results are shown
    private TextView tvSearchResultsSet;

	/**
	 * The title shown while the drawer is closed. It is updated even while the drawer is open and
	 * applied in onDrawerClosed.
	 */
	private CharSequence mTitle;
	// the title of the navigation drawer (used for shortly after opening)
	private CharSequence mDrawerTitle;

    private MenuItem miSearch;
    private MenuItem miBookmark;
    private MenuItem miAddGuide;

	/**
	 * Kept so that showChooseMapAndWikiDialog does not stack a second copy while one is still
	 * showing.
	 */
	private AlertDialog downloadMapDlg;

	/**
	 * Closes any spinner started by showRedeemProgressDialog before running the response, which
	 * then decides what the user sees. The feature-popup broadcast also calls this directly with
	 * responses built from stored features.
	 */
	@Override
	public void onRedeemResponseReceived(RedeemResponse response) {
		if (redeemProgressDialog != null && redeemProgressDialog.isShowing()) {
			redeemProgressDialog.dismiss();
			redeemProgressDialog = null;
		}

		response.run(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v("MapActivity.onCreate", "creating citymaps2go");
		// A static switch. It turns on debug logging for every FragmentManager in the process, not
		// just this activity's.
		FragmentManager.enableDebugLogging(true);

		setContentView(R.layout.activity_citymaps2go);
		this.tintManager.setStatusBarAlpha(0.9F);

		// set me title
		mTitle = CityMaps2GoApplication.get().getAppName();
		mDrawerTitle = CityMaps2GoApplication.get().getAppName();

		// inflate navigation drawer. NavigationDrawerFragment needs to be inflated before on demand!!
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer fragment is declared in the layout, so it exists once setContentView has run.
		// Its view is pushed down by the status bar inset reported by the tint manager.
		mDrawerFragment = (DrawerFragment) getFragmentManager().findFragmentById(R.id.left_drawer);
        if (mDrawerFragment.getView() != null) {
            mDrawerFragment.getView().setPadding(0, this.tintManager.getConfig().getPixelInsetTop(true), 0, 0);
        }

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// enable ActionBar app icon to behave as action to toggle nav drawer
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions between the sliding drawer and the action bar
		// app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer_white, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			// Invalidating the menu re-runs onPrepareOptionsMenu, which shows the search and
			// bookmark items again. A map queued with setMapIdToOpen is opened only at this point,
			// after the close animation.
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
				// if a map should be opened from external source, open it after drawer has finished closing
				loadMapIfNecessary();
				getSupportActionBar().setTitle(mTitle);
			}

			// Rebuilding the menu here makes onPrepareOptionsMenu refresh nearby guides and report
			// usage immediately.
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The controls overlay gets the same top inset padding as the drawer view, so both start
		// below the status bar.
		final LinearLayout llHideControls = (LinearLayout) findViewById(R.id.llHideControls);
		tvLabelFilterSet = (TextView) findViewById(R.id.tvLabelFilterSet);
		tvSearchResultsSet = (TextView) findViewById(R.id.tvSearchResultsSet);
		tvLabelFilterSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// remove filter
				if (getMapFragment() != null)
					getMapFragment().clearLabelFilter();
			}
		});

		tvSearchResultsSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.v("MapActivity.onClick", "vwSearchResultsSet");
				// remove search results
				if (getMapFragment() != null)
					getMapFragment().clearPinsOverlay();
			}
		});

        llHideControls.setPadding(0, this.tintManager.getConfig().getPixelInsetTop(true), 0, 0);

		// Launches from a notification carry a map id. selectNotificationGuide highlights that
		// guide in the drawer only if its map is already downloaded.
		if (this.getIntent() != null && this.getIntent().getExtras() != null
				&& this.getIntent().getExtras().containsKey(Const.EXTRA_MAP_ID)) {
            int mapId = this.getIntent().getExtras().getInt(Const.EXTRA_MAP_ID);
			Logger.v("MapActivity.getIntent", "load map after notification click - mapId: " + mapId);
			selectNotificationGuide(mapId);
		}
		// The ad unit id comes from the application object. No ad is requested here; loading
		// starts in updateAdViewVisibility, reached through refreshUI in onResumeFragments.
		moPubView = (MoPubView) findViewById(R.id.map_adView);
		moPubView.setAdUnitId(CityMaps2GoApplication.get().getMopubKey());
		moPubView.setBannerAdListener(this);

		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_FRESH_START)) {
			freshStart = savedInstanceState.getBoolean(EXTRA_FRESH_START);
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		// Syncing after onRestoreInstanceState lets the toggle icon match a drawer that was open
		// before recreation.
		super.onPostCreate(savedInstanceState);
		// sync the toggle state after onRestoreInstanceState has occurred
		mDrawerToggle.syncState();
	}

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

	public DrawerFragment getDrawerFragment() {
		return mDrawerFragment;
	}

	/**
	 * The value -1 means nothing is pending. For example, setMapIdToOpen(42) followed by a drawer
	 * close calls loadMap(42) and resets the field to -1, so a later close does nothing.
	 */
	private int mMapIdToOpen = -1;
	public void setMapIdToOpen(final int mapId) {
		mMapIdToOpen  = mapId;
	}
	private void loadMapIfNecessary() {
		if (mMapIdToOpen != -1) {
			// open map
			loadMap(mMapIdToOpen);
			mMapIdToOpen = -1;
		}
	}
	/**
	 * Marks the guide as selected in the drawer, then opens the map by sending an intent to
	 * MapActivity itself. The intent carries ACTION_VIEWMAP and EXTRA_FOCUS_MAP_ID instead of
	 * switching the map fragment directly.
	 */
	public void loadMap(final int mapId) {
	    setSelectedMapId(mapId);

        // delegate to self to launch in new instance
        Intent intent = new Intent(this, MapActivity.class);
        intent.setAction(ElbedorMapFragment.ACTION_VIEWMAP);
        intent.putExtra(MapActivity.EXTRA_FOCUS_MAP_ID, mapId);
        startActivity(intent);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A country browse result must carry a map id. The load-map and load-wiki flags default to
		// true, and the discover channel defaults to the not-filled constant. super is called for
		// every result, including those handled here.
		Logger.v("MapActivity.onActivityResult", "requestCode: " + requestCode + ", resultCode: " + resultCode);
		if (requestCode == REQUEST_BROWSE_BY_COUNTRY && resultCode == RESULT_OK && data != null
				&& data.getExtras() != null && data.getExtras().containsKey(DrawerFragment.EXTRA_MAP_ID)) {

		    mDrawerFragment.startGuideDownload(data.getExtras().getInt(DrawerFragment.EXTRA_MAP_ID),
					data.getExtras().getBoolean(DrawerFragment.EXTRA_LOAD_MAP, true),
					data.getExtras().getBoolean(DrawerFragment.EXTRA_LOAD_WIKI, true),
					data.getExtras().getString(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_NOT_FILLED));
		}
		
        // A detail screen finishing with RESULT_HIDE_MAP_OBJECT closes the map's object info
        // panel.
        if (requestCode == REQUEST_POI_DETAIL && resultCode == RESULT_HIDE_MAP_OBJECT) {
            getMapFragment().hideMapObjectInfo();
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * sets the selected guide in the drawer
	 */
	public void setSelectedMapId(final int selectedMapId) {
		// Does nothing if there is no drawer fragment.
		if (mDrawerFragment != null) mDrawerFragment.setSelectedGuide(selectedMapId);
	}

	/**
	 * If the drawer is open, the new title is stored but not shown; onDrawerClosed applies it
	 * later.
	 */
	public void updateActionBarTitle(final String title) {
		mTitle = title;
		if (!mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			getSupportActionBar().setTitle(mTitle);
		}
	}

	/**
	 * Falls back to the app name under the same drawer rule as updateActionBarTitle. It then
	 * clears saves and overlays from the map, if the map fragment exists.
	 */
	public void onLastMapDeleted() {
		mTitle = CityMaps2GoApplication.get().getAppName();
		if (!mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			getSupportActionBar().setTitle(mTitle);
		}
		// remove all saves from the map
		if (getMapFragment() != null) getMapFragment().hideSavesAndOverlays();
	}

	/**
	 * Stops any earlier timer first, so resuming twice never leaves two timers running. Timer runs
	 * its tasks on its own background thread after the initial delay, then repeatedly with the
	 * given period between runs.
	 */
	private void startUserUsageTimer() {
		stopUserUsageTimer();
		mUserUsageTimer = new Timer();
		mUserUsageTimer.schedule(new ReportUserUsage(), Const.USER_USAGE_TIMER_DELAY, Const.USER_USAGE_TIMER_PERIOD);
	}

	/**
	 * Returns true only if a timer was actually running. cancel stops future runs, and purge drops
	 * the cancelled task from the timer's queue.
	 */
	private boolean stopUserUsageTimer() {
		boolean retVal = false;
		if (mUserUsageTimer != null) {
			mUserUsageTimer.cancel();
			mUserUsageTimer.purge();
			mUserUsageTimer = null;
			retVal = true;
		}
		return retVal;
	}

	@SuppressWarnings("WeakerAccess")
	public void runReportUserUsageTask() {
		new ReportUserUsage().run();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item references are kept for onPrepareOptionsMenu. They stay null until this method
		// has run.
		getMenuInflater().inflate(R.menu.activity_cmtg, menu);
		miAddGuide = menu.findItem(R.id.menu_add_guide);
		miSearch = menu.findItem(R.id.menu_search);
        miBookmark = menu.findItem(R.id.menu_bookmarks);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Logger.v("MapActivity.onPrepareOptionsMenu");
		// Add-guide is offered only outside the guide app, with the drawer open, and when the
		// drawer fragment asks for it. Search and bookmarks appear only while the drawer is
		// closed. Opening the drawer also refreshes nearby guides with a recent fix, which may be
		// null, and reports usage at once.
		boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);

		miAddGuide.setVisible(
				!CityMaps2GoApplication.get().isGuideApp()
						&& isDrawerOpen
						&& mDrawerFragment.getShowAddGuideInActionBar()
		);
		miBookmark.setVisible(!isDrawerOpen);

		miSearch.setVisible(!isDrawerOpen);
		if (isDrawerOpen) {
			// refresh nearby activities
			final Location loc = LocationEngine.getInstance(this).getRecentLocation(Const.NEARBY_GUIDES_MAX_LOCATION_AGE_MS);
			mDrawerFragment.updateNearbyGuides(loc);

			this.runReportUserUsageTask();
		}
		updateLocationIcon();
		return super.onPrepareOptionsMenu(menu);
	}

	public void updateLocationIcon() {
		getMapFragment().updateLocationIcon();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.v("MapActivity.onOptionsItemSelected", "clicked");
		// The drawer toggle gets the home button first. When it consumes the click, no other
		// handling runs.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

        int i = item.getItemId();
        Logger.d("MapActivity.onOptionsItemSelected", "current intent extras: " + this.getIntent().getExtras());
        // Only the search branch returns true directly. Add-guide and bookmarks still fall through
        // to super after starting their screens.
        if (i == R.id.menu_add_guide) {
            mDrawerFragment.startSearchActivity();
        } else if (i == R.id.menu_search) {
            LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_IN_MAPOBJ_SEARCH_OPEN,
                    Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_ID, String.valueOf(getMapFragment().getCenterMapId()));
            FrameworkHelper.startListPoiActivity(this, getMapFragment().getCenterMapId(),
                    getMapFragment().getMapViewCamProperties());
            return true;
        } else if (i == R.id.menu_bookmarks) {
            FrameworkHelper.startListSavesActivity(this, getMapFragment().getCenterMapId());
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onSearchRequested() {
		FrameworkHelper.startListPoiActivity(this, getMapFragment().getCenterMapId(),
				getMapFragment().getMapViewCamProperties());
		return true;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		Logger.v("MapActivity.onSaveInstanceState", "Saving instance state..");
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_FRESH_START, freshStart);

	}

	@Override
	protected void onPause() {
		stopUserUsageTimer();

		// Unregister from event notifications
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

		super.onPause();

	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		updateLabelFilterSet();
		updateSearchResultsSet();

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Const.BROADCAST_CONNECTIVITY_ONLINE);
		intentFilter.addAction(Const.BROADCAST_LOCKSTATE_CHANGED);
		intentFilter.addAction(Const.BROADCAST_CAMPAIGN_REDEEM_CODE_RECEIVED);
		intentFilter.addAction(Const.BROADCAST_FEATURE_POPUP_AVAILABLE);
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

		// The drawer opens when no map is downloaded yet, or when the outdated maps dialog was
		// shown.
		boolean shouldOpenDrawer = !MapProvider.getInstance().hasDownloadedMaps();
		// Counts as a first start only in a fresh instance whose stored app start count is exactly
		// 1. A recreated activity on that same start does not count.
		boolean isFirstAppStart = freshStart && PreferenceHelper.getInstance(this).getNumAppstarts() == 1;
		boolean userMode = false;
		boolean boolShowStartupPromotionHardCoded = false;
		final boolean isGuideApp = CityMaps2GoApplication.get().isGuideApp();

		// The hub sync is requested only on a fresh start, not on every resume.
		if (freshStart) {
			// sync with the Hub
			ElbedorHub.getInstance().requestSync();
		}
		// in the guide app without downloaded maps, ask the user to download the guide's map
		if (isGuideApp) {
			userMode = showGuideAppWithoutMapStartupDialog();
		}

		// Check if the intent contains a pop up.
		if (!userMode) {
			// processIntentPopups reads getIntent(). onNewIntent replaces that intent, so a popup
			// delivered to a running activity is handled on its next resume.
			userMode |= processIntentPopups(getIntent());
		}

		if (freshStart) {
            if (!userMode) {
				boolean outdatedMapsDlgShows = showOutdatedMapsDialog();
				shouldOpenDrawer |= outdatedMapsDlgShows;
                userMode |= outdatedMapsDlgShows;
            }
			if (isGuideApp && !userMode) {
				userMode = showGetWikiDialog();
			}
		}
		
		// pop up stuff logic
		if (!userMode) {
			userMode = processSavedPopups();
			}

		if (!isGuideApp) {
            if (isFirstAppStart && !userMode) {
                boolShowStartupPromotionHardCoded = processHardCodedStartupPromotion();
                userMode |= boolShowStartupPromotionHardCoded;
            }
			// redeem campaign and SIM promotions if available
            if (!userMode) {
				processCampaignPromotion();
                processSimPromotion();
            }
		}

		if (!userMode) {
			FrameworkHelper.askRatingQuestions(this);
		}

		if (shouldOpenDrawer) openDrawer();
		showMap();
        refreshUI();
        if (shouldOpenDrawer) openDrawer();

        // Cleared last, so every step above sees the value from before this resume. Later resumes
        // of the same instance skip sync and the fresh-start dialogs.
        freshStart = false;
	}

	@Override
	protected void onResume() {
		// The usage timer is restarted on every resume and stopped in onPause.
		super.onResume();
		// start user usage timer for location events
		startUserUsageTimer();
		FrameworkHelper.uploadTombstones(getApplicationInfo(), getFilesDir());
	}

	/**
	 * refreshes UI to reflect changes in data background model
	 */
	public void refreshUI() {
		// Ad visibility is re-evaluated first, then the drawer refreshes. A lock state broadcast
		// calls this, so unlocking updates both.
		updateAdViewVisibility();

		if (mDrawerFragment != null) {
			mDrawerFragment.refreshUI();
		}

	}

	/**
	 * Registered through LocalBroadcastManager only between onResumeFragments and onPause. It
	 * therefore hears only in-process broadcasts, and only while the screen is in the foreground.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			final String action = intent.getAction();
			if (action == null) {
				return;
			}

			switch (action) {
			case Const.BROADCAST_CONNECTIVITY_ONLINE: {
				// Online status changed. May need to disable
				// the ad view
				updateAdViewVisibility();
				break;
			}
			case Const.BROADCAST_LOCKSTATE_CHANGED: {
				refreshUI();
				break;
			}
			case Const.BROADCAST_CAMPAIGN_REDEEM_CODE_RECEIVED: {
				processCampaignPromotion();
				break;
			}
            // A stored web view popup is preferred over a dialog popup. Only one is shown per
            // broadcast, and its feature is deleted so it is not shown again. If both are stored,
            // the dialog popup waits for the next broadcast.
            case Const.BROADCAST_FEATURE_POPUP_AVAILABLE: {
                final UserFeatureHelper userFeatureHelper = UserFeatureHelper.getInstance(MapActivity.this);
                RedeemResponse response = null;
                HubUserFeature hubRedeemResponse = userFeatureHelper.get(Const.FEATURE_SHOW_WEBVIEW_POPUP);

                if (hubRedeemResponse != null) {
                    response = new WebViewRedeemResponse(RedeemResult.REDEEM_INVALID_EXPIRED,
                            null, null,
                            getString(R.string.redeem_expired_webview_title),
                            hubRedeemResponse.getStringValue());
                    userFeatureHelper.delete(hubRedeemResponse);
                }

                if (response == null) {
                    hubRedeemResponse = userFeatureHelper.get(Const.FEATURE_SHOW_DIALOG_POPUP);
                    if (hubRedeemResponse != null) {
                        response = new DialogRedeemResponse(RedeemResult.REDEEM_INVALID_EXPIRED,
                                null, null,
                                getString(R.string.redeem_expired_webview_title),
                                hubRedeemResponse.getStringValue(),
                                getString(R.string.ok), null, null, null, null, null);
                        userFeatureHelper.delete(hubRedeemResponse);
                    }
                }

                if (response != null) {
                    onRedeemResponseReceived(response);
                }

                break;
            }
            }
		}
	};

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		Logger.v("MapActivity.onConfigurationChanged");
		// Sync the toggle state after onConfigurationChanged has occurred
		mDrawerToggle.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		setIntent(i);
		selectNotificationGuide(i.getIntExtra(Const.EXTRA_MAP_ID, 0));
	}

	/**
	 * A download notification's guide is selected only while it is downloaded.
	 */
	private void selectNotificationGuide(final int mapId) {
		if (MapProvider.getInstance().isMapDownloaded(mapId)) {
			setSelectedMapId(mapId);
		}
	}

    @Override
    protected void onDestroy() {
        // The banner view is destroyed and nulled. updateAdViewVisibility checks for null, so late
        // calls after destruction do nothing.
        if (moPubView != null) {
            moPubView.destroy();
            moPubView = null;
        }
        super.onDestroy();
    }

	/**
	 *  activates the map to be seen by user
	 */
	@SuppressWarnings("WeakerAccess")
	public void showMap() {
		Logger.d("MapActivity.showMap");

		getMapFragment().showMap();

		updateLocationIcon();
		Logger.d("MapActivity.showMap", "done");
	}

	/**
	 * The lookup is cached after the first non-null result. It can return null if no fragment with
	 * that id is attached; the filter and search banner handlers check for this.
	 */
	public ElbedorMapFragment getMapFragment() {
        if (mMapFragment == null) {
            mMapFragment = (ElbedorMapFragment) getFragmentManager().findFragmentById(R.id.fragment_viewmap);
        }

		return mMapFragment;
	}

	@Override
	public void onBackPressed() {
		// let the map fragment handle back first
		if (!getMapFragment().onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * The label filter banner shows whenever saves are hidden on the map. Tapping it clears the
	 * filter through the handler set in onCreate.
	 */
	public void updateLabelFilterSet() {
		final PreferenceHelper ph = PreferenceHelper.getInstance(this);
		if (ph.isShowSavesOnMap()) {
			// hide filter info
			tvLabelFilterSet.setVisibility(View.GONE);
		} else {
			// show filter info
			tvLabelFilterSet.setVisibility(View.VISIBLE);
		}
	}

	public void updateSearchResultsSet() {

        // Follows the current intent's EXTRA_LISTPOIS flag. Because onNewIntent swaps the intent,
        // the banner reflects the most recent launch.
        if (getIntent().getBooleanExtra(ElbedorMapFragment.EXTRA_LISTPOIS, false)) {
            // show search filter info
            tvSearchResultsSet.setVisibility(View.VISIBLE);
		} else {
            // hide search filter info
            tvSearchResultsSet.setVisibility(View.GONE);
		}

	}
	
	/**
	 * The flag is written under the lock before a load starts, and the banner callbacks read it
	 * under the same lock. For example: ads are on, so loadAd runs; a purchase then sets the flag
	 * false and hides the view; a later onBannerLoaded sees false and keeps the view GONE.
	 */
	public void updateAdViewVisibility() {		
		if (moPubView != null) {
			if (UnlockHelper.getInstance(this).isShowingAds()) {			
				synchronized (adViewSync) {					
					shouldAdViewBeShown = true;
					moPubView.loadAd();
				}				
			} else {
				synchronized (adViewSync) {					
					shouldAdViewBeShown = false;
					adRequest = null;
					moPubView.setVisibility(View.GONE);
				}
			}
		}		
	}

	@Override
	public void onBannerLoaded(MoPubView view) {
        Logger.d("onAdLoaded");
		synchronized (adViewSync) {
			moPubView.setVisibility(shouldAdViewBeShown ? View.VISIBLE : View.GONE);

			if (!shouldAdViewBeShown) {
				adRequest = null;
			}
		}
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Logger.d(String.format("onAdFailedToLoad (%s)", errorCode.toString()));
		synchronized (adViewSync) {
			moPubView.setVisibility(View.GONE);
			adRequest = null;
		}
	}

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        Logger.d("onAdClicked");
		// Tags the click with screen, placement and type parameters. These identify this bottom
		// banner on the map screen.
		LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_AD_CLICK,
                Const.LOCALYTICS_EVENT_PARAM_NAME_AD_CLICK_SCREEN, Const.LOCALYTICS_EVENT_PARAM_VAL_AD_CLICK_SCREEN_MAP,
                Const.LOCALYTICS_EVENT_PARAM_NAME_AD_CLICK_PLACEMENT, Const.LOCALYTICS_EVENT_PARAM_VAL_AD_CLICK_PLACEMENT_BOTTOM,
                Const.LOCALYTICS_EVENT_PARAM_NAME_AD_CLICK_TYPE, Const.LOCALYTICS_EVENT_PARAM_VAL_AD_CLICK_TYPE_BANNER);
	}

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        Logger.d("onAdExpanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        Logger.d("onAdCollapsed");
    }

    /**
     * An already visible spinner is dismissed first, so only one is ever shown. The new
     * indeterminate dialog stays until onRedeemResponseReceived closes it.
     */
    public void showRedeemProgressDialog() {
        if (redeemProgressDialog != null && redeemProgressDialog.isShowing()) {
            redeemProgressDialog.dismiss();
        }
        redeemProgressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
    }

    // periodically reports the user's rounded location as a usage event
	private class ReportUserUsage extends TimerTask {
		@Override
		public void run() {
			final PreferenceHelper ph = PreferenceHelper.getInstance(MapActivity.this);
			long lastSent = ph.getLastUserUsageEventLocationTime();
			long now = Calendar.getInstance().getTimeInMillis();
			long delta = now - lastSent;
			// Reports at most once per USER_USAGE_TRACK_PERIOD. The delta is measured from the
			// stored time of the last successful report.
			boolean checkLocation = delta > Const.USER_USAGE_TRACK_PERIOD;
            Logger.d("ReportUserUsage: "+delta+" checkLocation: "+checkLocation);
			if (checkLocation) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.MILLISECOND,0);
				cal.set(Calendar.SECOND,0);
				cal.set(Calendar.MINUTE,0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				// The maximum fix age is the time elapsed since local midnight, so only a fix from
				// today counts. A run at 09:30 accepts fixes up to 34,200,000 ms old.
				final Location loc = LocationEngine.getInstance(getApplicationContext()).getRecentLocation(System.currentTimeMillis()-cal.getTimeInMillis());
				if (loc != null) {
					final long timeMs = Calendar.getInstance().getTimeInMillis();
					// Coordinates are rounded to one decimal place, e.g. 48.2082 becomes "48.2".
					// The decimal separator is always a point, whatever the device's locale.
					DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));

					String lat = df.format(loc.getLatitude());
					String lon = df.format(loc.getLongitude());
                    Logger.d("ReportUserUsage: lat: "+lat+" lon: "+lon);

					// The key and value arrays are parallel. The time, latitude and longitude
					// values must stay in the same order as their attribute keys.
					HubDb.insertUserUsageEventAsync(getContentResolver(), Const.HUB_USER_USAGE_EVENT_LOCATION,
							new String[]{Const.HUB_USER_USAGE_EVENT_ATTR_TIME,
									Const.HUB_USER_USAGE_EVENT_ATTR_LAT,
									Const.HUB_USER_USAGE_EVENT_ATTR_LON},
							new String[]{String.valueOf(timeMs), lat, lon});
					ph.setLastUserUsageEventLocationTime(now);
				}
			}
			// otherwise, try again next time timer is fired / check is run manually
		}
	}

	/**
	 * Returns at once while the dialog is already showing. If the map is not available, the dialog
	 * still appears, with an empty name and zero sizes. With a 50 MB map and 20 MB of articles,
	 * the choices read 70 MB and 50 MB.
	 */
	private void showChooseMapAndWikiDialog(final int mapId) {
		if (downloadMapDlg == null || (!downloadMapDlg.isShowing())) {
			String iName = "";
            long mapSize = 0L;
            long totalSize = 0L;

			try {
				AvailableMap am = MapProvider.getInstance().getAvailableMap(mapId);	
				iName = am.getIName();
				mapSize = am.getMapSize();
				totalSize = mapSize + am.getWikiSizeLocalized();
				
			} catch (NotAvailableException e) {
				
			}
			
			final CharSequence[] items = new CharSequence[] {
					getString(R.string.search_download_with_articles, StringHelper.formatFileSize(totalSize)),
					getString(R.string.search_download_map_only, StringHelper.formatFileSize(mapSize)) };
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
			builder.setTitle(iName);
			final View view = LayoutInflater.from(MapActivity.this).inflate(R.layout.dlg_download_map_single_guide, null);
			
			final TextView tv = view.findViewById(R.id.tv);
			tv.setText(getString(R.string.guide_no_map, iName));

            final ListView lv = view.findViewById(R.id.list);
            lv.setAdapter(new ArrayAdapter<>(MapActivity.this, android.R.layout.simple_list_item_single_choice, items));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// select the first choice by default
            lv.setItemChecked(0, true);
			builder.setView(view);
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// The drawer gets a placeholder view for the guide before either download
					// starts.
					getDrawerFragment().addStartingGuideView(mapId);
					// Index 0 is map plus articles, and it is pre-checked in the list. Any other
					// checked position means map only.
					int selection = lv.getCheckedItemPosition();
					
					if (selection == 0) { // map and articles
                        DeviceHelper.startMapDownload(MapActivity.this, mapId, true, true, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_GUIDE_STARTUP_DIALOG);
					} else { // map only
						DeviceHelper.startMapDownload(MapActivity.this, mapId, true, false, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_GUIDE_STARTUP_DIALOG);
						// delay in milliseconds until the next wiki prompt
						long nwpDelay = Const.DEFAULT_WIKI_PROMPT_DELAY;
						
						// next wiki prompt happens in nwpDelay milliseconds
						long nwp = System.currentTimeMillis() + nwpDelay;
						// The backoff is stored as the same delay that set the next prompt time.
						PreferenceHelper ph = PreferenceHelper.getInstance(MapActivity.this);
						ph.setGuidesNextWikiDownloadPopupMillis(nwp);
						ph.setGuidesNextWikiDownloadPopupBackoffMillis(nwpDelay);
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// Declining or backing out of the dialog finishes the activity.
					MapActivity.this.finish();
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					MapActivity.this.finish();
				}
			});
			
			AlertDialog dlg = builder.create();
			dlg.show();
			downloadMapDlg = dlg;
        }
	}

	/**
	 * shows start up dialog popup when guide app without downloaded maps is
	 * started
	 * 
	 * @return true, if actually a dialog has been shown
	 */
	public boolean showGuideAppWithoutMapStartupDialog() {
		boolean retVal = false;
		// only do this if we don't have any maps installed
		// if a map download or wiki download is in progress, the activity is obviously the right place to be
        final int guideMapId = CityMaps2GoApplication.get().getGuideAppMapId();

		if (PreferenceHelper.getInstance(this).isMapLoadingInProgress(guideMapId)) {
			retVal = false;
			openDrawer();
		} else if (!MapProvider.getInstance().hasDownloadedMaps()) {

			if (DeviceHelper.isOnline(this)) {

				retVal = true;
				showChooseMapAndWikiDialog(guideMapId);
				openDrawer();
			} else {
				final String appName = CityMaps2GoApplication.get().getAppName();
	
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.guide_no_map_quitting, appName))
						.setCancelable(false)
						.setPositiveButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										dialog.cancel();
										MapActivity.this.finish();
									}
								});
								
				final AlertDialog alert = builder.create();
				alert.show();
				retVal = true;
			}
		}
		return retVal;
	}
	
	private boolean showOutdatedMapsDialog() {
            // Depends on the enum's declaration order: any status declared at or after
            // MAP_PARTIALLY_SUPPORTED triggers the dialog. MAP_NOT_SUPPORTED picks the
            // not-supported text, and every other triggering status gets the partial text.
            // Reordering the enum changes which statuses trigger.
            Const.MapSupportStatus msStatus = MapProvider.getInstance().getWorstMapSupportStatus();
            if (msStatus.ordinal() >= Const.MapSupportStatus.MAP_PARTIALLY_SUPPORTED.ordinal()) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setPositiveButton(R.string.ok, null);
                alertDialogBuilder.setMessage(msStatus == Const.MapSupportStatus.MAP_NOT_SUPPORTED ?
                    R.string.dialog_not_supported_maps_installed :
                    R.string.dialog_partially_supported_maps_installed).create().show();
                return true;
            }
		
		return false;
	}
	
	/**
	 * Offers the wiki only when all of these hold: a guide map id is set, the device is online,
	 * the next-prompt time has passed, the map is known, and its wiki is not yet available.
	 * Choosing yes broadcasts a download with map loading off and wiki loading on.
	 */
	private boolean showGetWikiDialog() {
		final int gamId = CityMaps2GoApplication.get().getGuideAppMapId();
        final PreferenceHelper ph = PreferenceHelper.getInstance(this);
		if ((gamId != 0) && (DeviceHelper.isOnline(this))) {
			if (ph.getGuidesNextWikiDownloadPopupMillis() < System.currentTimeMillis()) {
				MapProvider mapProvider = MapProvider.getInstance();
				AvailableMap m = null;
				try {
					m = mapProvider.getAvailableMap(gamId);
				} catch (NotAvailableException e) {
					Logger.w("MapActivity.onResumeFragments", "couldn't get an AvailableMap for the guideAppMapId="
							+ gamId, e);
				}
				if (m != null && !mapProvider.isWikiAvailable(gamId)) {
					new AlertDialog.Builder(this)
							.setMessage(
									getString(R.string.guide_no_wiki)
											+ "\n\n"
											+ getString(R.string.poi_wiki_download_dialog_message,
                                                m.getIName(),
                                                StringHelper.formatFileSize(m.getWikiSizeLocalized())))
							.setNegativeButton(R.string.maybelater, null)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Const.BROADCAST_DOWNLOAD_MAP);
									intent.putExtra(Const.EXTRA_MAP_ID, gamId);
									intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_MAP, false);
									intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_LOAD_WIKI, true);
									intent.putExtra(Const.EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL, Const.LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_GUIDE_STARTUP_DIALOG);
									LocalBroadcastManager.getInstance(MapActivity.this).sendBroadcast(intent);
									Toast.makeText(MapActivity.this, R.string.poi_wiki_download_toast_downloading, Toast.LENGTH_SHORT).show();
								}
							}).create().show();
					// The next prompt is scheduled whenever the dialog is shown. Answering "maybe
					// later" therefore also defers the next offer.
					ph.scheduleNextWikiDownloadPopup();
					return true;
				}
			}
		}

		return false;
	}
	
	private boolean processIntentPopups(final Intent intent) {
		// A popup is triggered only when the show extra is the string "1".
		if ((intent != null) && "1".equals(intent.getStringExtra(Const.EXTRA_POPUP_SHOW))) {

			final String title = intent.getStringExtra(Const.EXTRA_POPUP_TITLE);
			final String message = intent.getStringExtra(Const.EXTRA_POPUP_MSG);
			final String neg_btn = intent.getStringExtra(Const.EXTRA_POPUP_NEG_BTN);
			final String pos_btn = intent.getStringExtra(Const.EXTRA_POPUP_POS_BTN);
			final String pos_url = intent.getStringExtra(Const.EXTRA_POPUP_POS_URL);
			final String localytics_push_id = intent.getStringExtra(Const.EXTRA_POPUP_LOCALYTICS_PUSH_ID);
			Intent start_intent = null;
			// The link is kept only if some activity resolves it. Otherwise the positive button
			// just dismisses the dialog.
			if (pos_url != null) {
				start_intent = new Intent(Intent.ACTION_VIEW);
				start_intent.setData(Uri.parse(pos_url));
				start_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final ComponentName name = start_intent.resolveActivity(getPackageManager());
				if(name == null) {
					start_intent = null;
				}
			}
			
			final Intent finalIntent = start_intent;

			// prevent this intent from being broadcasted again
			intent.removeExtra(Const.EXTRA_POPUP_SHOW);
			// The dialog appears only if at least one button label was supplied. Shown, positive
			// and negative events are each tagged with the push id.
			if ((pos_btn != null) || (neg_btn != null)) {
				final LocalyticsListener localytics = LocalyticsListener.getInstance();
				final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setTitle(title)
						.setPositiveButton(pos_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								if (finalIntent != null) {
									startActivity(finalIntent);
								}
								dialogInterface.dismiss();
								localytics.tagEvent(Const.LOCALYTICS_EVENT_NAME_PUSH_POPUP_POS_BUTTON, Const.LOCALYTICS_EVENT_PARAM_NAME_PUSH_POPUP_LOCALYTICS_PUSH_ID, localytics_push_id);
							}
						}).setNegativeButton(neg_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								localytics.tagEvent(Const.LOCALYTICS_EVENT_NAME_PUSH_POPUP_NEG_BUTTON, Const.LOCALYTICS_EVENT_PARAM_NAME_PUSH_POPUP_LOCALYTICS_PUSH_ID, localytics_push_id);
					}
						}).create();
				dialog.show();
				localytics.tagEvent(Const.LOCALYTICS_EVENT_NAME_PUSH_POPUP_SHOWN, Const.LOCALYTICS_EVENT_PARAM_NAME_PUSH_POPUP_LOCALYTICS_PUSH_ID, localytics_push_id);
				return true;
			}
		}
		return false;
	}
	
	private boolean processSavedPopups() {
		// stored popups are shown through the feature popup broadcast
		UserFeatureHelper userFeatureHelper = UserFeatureHelper.getInstance(MapActivity.this);
		boolean shownDialog = false;

		// Does not show anything itself. It broadcasts to mBroadcastReceiver, which
		// onResumeFragments registers before reaching this step. It reports true whenever either
		// stored popup exists.
		if (userFeatureHelper.has(Const.FEATURE_SHOW_WEBVIEW_POPUP) || userFeatureHelper.has(Const.FEATURE_SHOW_DIALOG_POPUP)) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(Const.BROADCAST_FEATURE_POPUP_AVAILABLE));
			shownDialog = true;
		}
		
		return shownDialog;
	}
	
    /**
	 * Create tyf intent using available social medias
	 */
	public Intent createTyfIntent(final String price, final SocialMedium[] socialMedia) {

		final String msg_title = getString(R.string.pt0_tyf_share_msg_subject);
		final PackageManager pm = getPackageManager();
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		final List<LabeledIntent> intentList = new LinkedList<LabeledIntent>();
		// Each send-capable activity is paired with every medium whose package name list contains
		// a substring of that activity's package. Each match adds one labeled intent, with a body
		// formatted from the price and the medium's URL, wrapped as HTML when the medium asks for
		// it.
		for (int i = 0; i < resInfo.size(); i++) {

			// Extract the label, append it, and repackage it in a LabeledIntent
			final ResolveInfo ri = resInfo.get(i);
			final String packageName = ri.activityInfo.packageName;
			outerLoop: for (SocialMedium m : socialMedia) {
				boolean packageIn = false;
				searchLoop: for (String sm : m.packagenames) {
					if (packageName.contains(sm)) {
						packageIn = true;
						break searchLoop;
					}
				}
				
				if (packageIn) {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
					intent.setType(m.type);
					intent.putExtra(Intent.EXTRA_SUBJECT, msg_title);
					final String msg_body = getString(m.msg, price, m.url);
					intent.putExtra(Intent.EXTRA_TEXT, m.html ? Html.fromHtml(msg_body) : msg_body);
					intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
				}
			}
		}
		// a single match is used directly, several are offered in a chooser
		Intent intent = null;
		// Returns null if nothing matched. With three matches, entries 0 and 1 become initial
		// intents and entry 2 becomes the chooser's main EXTRA_INTENT.
		final int numIntents = intentList.size();
		if (numIntents == 1) {
			intent = intentList.get(0);
		} else if (numIntents > 1) {
			intent = new Intent(Intent.ACTION_CHOOSER);
			intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pt0_tyf_app_chooser_text));

			// Convert intentList to array
			final LabeledIntent[] extraIntents = intentList.subList(0, numIntents - 1).toArray(
					new LabeledIntent[numIntents - 1]);

			intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
			intent.putExtra(Intent.EXTRA_INTENT, intentList.get(numIntents - 1));
		}
		
		return intent;

	}
	
	/**
	 * Runs only while not fully unlocked. Any promotion level of 1 or more for today's date
	 * unlocks everything before a dialog is shown. Level 2 or more offers sharing; level 1 shows a
	 * thank-you that quotes the price. Returns true whenever an unlock happened.
	 */
	private boolean processHardCodedStartupPromotion() {
		final UnlockHelper uh = UnlockHelper.getInstance(this);
		final GregorianCalendar c = new GregorianCalendar();

        if (!uh.isFullUnlock()) {
			int promotionLevel = PromotionHelper.getPt0Status(c);
			if (promotionLevel >= 1) {
				// The price is read before fullUnlock runs. Both dialogs and the share text use
				// this value.
				final String price = PreferenceHelper.getIapPrice(this, "plus");
				final LocalyticsListener localytics = LocalyticsListener.getInstance();
				uh.fullUnlock();
				if (promotionLevel >= 2) {
                    new AlertDialog.Builder(MapActivity.this)
							.setTitle(R.string.redeem_congrats)
							.setMessage(R.string.pt0_tyf_popup_msg)
							.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									localytics.tagEvent(Const.LOCALYTICS_EVENT_NAME_PT0_POPUP_BUTTON_CLICKED, Const.LOCALYTICS_EVENT_PARAM_NAME_WHICH_BUTTON, Const.LOCALYTICS_EVENT_PARAM_VAL_BUTTON_INVITE);
									// A null result means no installed app matched any medium. In
									// that case nothing is started.
									final Intent chooser = createTyfIntent(price, Const.socialMedia);
									if (chooser != null) {
                                        MapActivity.this.startActivity(chooser);
									}
								}
							}).setNegativeButton(R.string.nothanks, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									localytics.tagEvent(Const.LOCALYTICS_EVENT_NAME_PT0_POPUP_BUTTON_CLICKED, Const.LOCALYTICS_EVENT_PARAM_NAME_WHICH_BUTTON, Const.LOCALYTICS_EVENT_PARAM_VAL_BUTTON_CANCEL);
							}
							}).create().show();
				} else {
                    new AlertDialog.Builder(this).setTitle(R.string.redeem_congrats)
							.setMessage(getString(R.string.redeem_unlock_all_ok, price))
							.setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									localytics.tagEvent(Const.LOCALYTICS_EVENT_NAME_PT0_POPUP_BUTTON_CLICKED, Const.LOCALYTICS_EVENT_PARAM_NAME_WHICH_BUTTON, Const.LOCALYTICS_EVENT_PARAM_VAL_BUTTON_ONLY_UNLOCK_THANKS);
								}
							}).create().show();
				}
				localytics.tagEvent(Const.LOCALYTICS_EVENT_NAME_PT0_POPUP_SHOWN);
				return true;
			}
		}
		return false;
	}

	/**
	 * Skipped in guide apps. A stored campaign code is redeemed with this activity as receiver, so
	 * the result comes back through onRedeemResponseReceived. The campaign code broadcast runs
	 * this too.
	 */
	private void processCampaignPromotion() {
		if (!CityMaps2GoApplication.get().isGuideApp()) {

			String code = PreferenceHelper.getInstance(this).getCampaignRedeemCode();
			if (code != null) {
				PromotionHelper.redeemCode(this, this, false, code);
			}
		}
	}

	/**
	 * Skipped in guide apps. Like campaign codes, the SIM redeem hands this activity in as
	 * receiver for the result.
	 */
	private void processSimPromotion() {
        if (!CityMaps2GoApplication.get().isGuideApp()) {
            PromotionHelper.redeemSim(this, this);
		}
	}
	
}
