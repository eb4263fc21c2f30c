/*
 * Stores and reads app settings in the default SharedPreferences file through one shared instance
 * that holds the application context. On creation it runs a versioned migration, moving or
 * removing old keys and handing ad-free state to UnlockHelper, and then stamps the current
 * version. Most members are getter/setter pairs over one key each, with a default used when the
 * key is absent. Some keys are built from a template plus an id, and the wiki-download popup
 * schedule is a time plus a backoff that doubles each time it is scheduled.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elbedor.android.lib.Const;

public class PreferenceHelper {

	private static final String PREF_TRACKING = "userconsent";

	private static final String PREF_IS_METRIC_UNITS = "is_metric_unit";

	private static final String PREF_SHOW_SAVES_ON_MAP = "show_saves_on_map";

	private static final String PREF_IAP_PRICE_TEMPLATE = "iap_price_%1$s";

	private static final String PREF_MOST_RECENT_IN_GUIDE_SEARCH = "inguide_search_history";

	private static final String PREF_USER_USAGE_EVENT_LOCATION_TIME = "userusageevent_location_time";

	private static final String PREF_SIM_PROMOTION_DONE = "sim_promotion_done";

	private static final String PREF_CAMPAIGN_REDEEM_CODE = "campaign_reddem_code";

	private static final String PREF_REDEEM_TEMPLATE = "redeem_%1$s";

	private static final String PREF_FIRST_APPSTART = "firstappstart";

	private static final String PREF_NUM_APPSTARTS = "appstarts";

	private static final String PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS = "show_next_wiki_download_popup";

	private static final String PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS = "next_wiki_download_popup_backoff";

	private static final String PREF_MAP_LOADING_IN_PROGRESS_ID = "map_loading_in_progress_id";

	private static final String PREF_SHAREDPREFERENCE_VERSION = "sharedpreference_version";

	private static final String PREF_DOWNLOAD_MAP_ONLY = "download_map_only";

	private static final int DEFAULT_NUM_APPSTARTS = 0;

    /**
     * Evaluated once, when the class is loaded, so it holds the load time of this process, not the
     * time of any later call.
     */
    private static final long DEFAULT_FIRST_APPSTART = System.currentTimeMillis();

	private static final String DEFAULT_IAP_PRICE = "€3.99";

	private static final long DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS = 0;

	/**
	 * 8 hours in milliseconds: 8 * 3600 * 1000 = 28,800,000.
	 */
	private static final long DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS = 8 * 3600 * 1000;

	/**
	 * Written after every migration run; raising it and adding a matching "storedPrefVersion < N"
	 * block makes that block run once on existing installs.
	 */
	private static final int SHAREDPREFERENCE_VERSION = 5;

	private static PreferenceHelper instance = null;

	/**
	 * Only the first call uses ctx; later calls return the same instance whatever context they
	 * pass.
	 */
	public static PreferenceHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new PreferenceHelper(ctx);
		}
		return instance;
	}

	private final Context ctx;

	private final SharedPreferences prefs;

	private PreferenceHelper(Context ctx) {
		// important: we must use the application context, not the activity
		// context
		this.ctx = ctx.getApplicationContext();
		// The instance's reads and writes all go through this default preferences file.
		prefs = PreferenceManager.getDefaultSharedPreferences(this.ctx);
		upgradePreferences();
		updateTimedPreferences();
	}

	private void upgradePreferences() {
		// A store that has never been migrated reads as 0, so every block below runs for it; for
		// example, a stored 3 runs only the "< 4" and "< 5" blocks.
		final int storedPrefVersion = prefs.getInt(PREF_SHAREDPREFERENCE_VERSION, 0);
		if (storedPrefVersion < 1) {
			if (prefs.contains("pluscount")) {
				// Copies the old count to its new key and drops the old key in a single edit.
				prefs.edit().putInt("wikicount", prefs.getInt("pluscount", -1)).remove("pluscount").apply();
			}
			if (prefs.contains("pro")) {
				if (prefs.getBoolean("pro", false)) {
					prefs.edit().putBoolean("showads", false).putInt("maxmaps", -1).putInt("maxwiki", -1)
							.remove("pro").apply();
				} else {
					prefs.edit().remove("pro").apply();
				}
			}
		}

		if (storedPrefVersion < 2) {
			// remove obsolete preferences
			prefs.edit().remove("maxmaps").remove("mapcount").remove("maxwiki").remove("wikicount").apply();
		}

		// "showads" defaults to true, so a missing key counts as ads on and nothing is migrated.
		if (storedPrefVersion < 3) {
			// migrate the old show/hide ads switch to the unlock helper
			if (!prefs.getBoolean("showads", true)) {
				// ads off  => check if we have until date
				if (prefs.contains("noadsuntil")) {
					long until = prefs.getLong("noadsuntil", 0);
					// The stored value is divided by 1000 with integer truncation, so 1,500,999 is
					// passed as 1500.
					UnlockHelper.getInstance(ctx).setAdFreeUntil(until/1000, false);

				} else {
					// => permanently ad free
					UnlockHelper.getInstance(ctx).setPermanentlyAdFree();
				}
			}
			// Both legacy ad keys are removed whether or not ads were off.
			prefs.edit().remove("showads").remove("noadsuntil").apply();
		}

		if (storedPrefVersion < 4) {
			// an empty promoJson entry is removed and the sim promotion marked as done
			if (prefs.contains("promoJson")) {
				// The entry is removed and the promotion marked done only when getString yields
				// null; a non-null stored string is left alone.
				final String promoJson = prefs.getString("promoJson", null);
				if (promoJson == null) {
					prefs.edit().remove("promoJson").putBoolean(PREF_SIM_PROMOTION_DONE, true).apply();
				}
			}
		}

        if (storedPrefVersion < 5) {
            // reset an existing download preference to download map only
            if (prefs.contains(PREF_DOWNLOAD_MAP_ONLY)) {
                // Only an existing value is forced to true; a missing key stays missing and the
                // getter already defaults to true.
                prefs.edit()
                    .putBoolean(PREF_DOWNLOAD_MAP_ONLY, true)
                    .apply();
            }
        }

		prefs.edit().putInt(PREF_SHAREDPREFERENCE_VERSION, SHAREDPREFERENCE_VERSION).apply();
	}

	public void updateTimedPreferences() {
	}

	public boolean isUserTrackingEnabled() {
		// An absent key defaults to the yes value, so tracking reads as enabled until it is set
		// off.
		return (prefs.getInt(PREF_TRACKING, Const.PREF_VALUE_YES) == Const.PREF_VALUE_YES);
	}

	public void setUserTracking(boolean trackUser) {
		prefs.edit().putInt(PREF_TRACKING, trackUser ? Const.PREF_VALUE_YES : Const.PREF_VALUE_NO).apply();
	}

	public boolean isDownloadMapOnlyEnabled() {
		return prefs.getBoolean(PREF_DOWNLOAD_MAP_ONLY, true);
	}

	public void setDownloadMapOnly(boolean downloadMapOnly) {
		prefs.edit().putBoolean(PREF_DOWNLOAD_MAP_ONLY, downloadMapOnly).apply();
	}

	public boolean isMetricUnit() {
		return prefs.getBoolean(PREF_IS_METRIC_UNITS, true);
	}

	public void setIsMetricUnit(boolean isMetricUnit) {
		prefs.edit().putBoolean(PREF_IS_METRIC_UNITS, isMetricUnit).apply();
	}
	
	public boolean isShowSavesOnMap() {
		return prefs.getBoolean(PREF_SHOW_SAVES_ON_MAP, true);
	}
	
	public void setShowSavesOnMap(boolean isShowOnMap) {
		prefs.edit().putBoolean(PREF_SHOW_SAVES_ON_MAP, isShowOnMap).apply();
	}

	/**
	 * Static so it can run without the singleton; it writes to the same default file for the given
	 * context, under a key such as "iap_price_" plus the product id.
	 */
	public static void setIapPrice(final Context context, final String productId, String localizedPrice) {
		if (context == null || productId == null) {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(String.format(PREF_IAP_PRICE_TEMPLATE, productId), localizedPrice).apply();
	}

	public static String getIapPrice(final Context context, final String productId) {
		if (context == null) {
			return DEFAULT_IAP_PRICE;
		}
		if (productId == null) {
			return DEFAULT_IAP_PRICE;
		}
		// Falls back to the fixed default price when nothing has been stored for this product.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(String.format(PREF_IAP_PRICE_TEMPLATE, productId),
				DEFAULT_IAP_PRICE);
	}

	public String getMostRecentInGuideSearchQuery() {
		return prefs.getString(PREF_MOST_RECENT_IN_GUIDE_SEARCH, "");
	}

	public void setMostRecentInGuideSearchQuery(final String query) {
		prefs.edit().putString(PREF_MOST_RECENT_IN_GUIDE_SEARCH, query).apply();
	}

	public long getLastUserUsageEventLocationTime() {
		return prefs.getLong(PREF_USER_USAGE_EVENT_LOCATION_TIME, 0);
	}

	public void setLastUserUsageEventLocationTime(final long dateTime) {
		prefs.edit().putLong(PREF_USER_USAGE_EVENT_LOCATION_TIME, dateTime).apply();
	}
	
	public boolean wasCodeRedeemed(final String code) {
	    // The key is the code appended to "redeem_"; an unknown code reads as not redeemed.
	    return prefs.getBoolean(String.format(PREF_REDEEM_TEMPLATE, code), false);
	}
	
	public void rememberRedeemedCode(final String code) {
        prefs.edit().putBoolean(String.format(PREF_REDEEM_TEMPLATE, code), true).apply();
	}

	public String getCampaignRedeemCode() {
	    return prefs.getString(PREF_CAMPAIGN_REDEEM_CODE, null);
	}

	public void removeCampaignRedeemCode() {
        prefs.edit().remove(PREF_CAMPAIGN_REDEEM_CODE).apply();
	}

	public void setCampaignRedeemCode(final String code) {
        prefs.edit().putString(PREF_CAMPAIGN_REDEEM_CODE, code).apply();
	}
	
	public void setSimPromotionDone(boolean done) {
		prefs.edit().putBoolean(PREF_SIM_PROMOTION_DONE, done).apply();
	}
	
	public boolean isSimPromotionDone() {
		return prefs.getBoolean(PREF_SIM_PROMOTION_DONE, false);
	}
	
	public void setFirstAppstart(long firstAppstart) {
		prefs.edit().putLong(PREF_FIRST_APPSTART, firstAppstart).apply();
	}
	
	public void recordFirstAppstart() {
		if (!prefs.contains(PREF_FIRST_APPSTART)) {
			// Writes only when no first start has been stored, so later calls keep the first
			// recorded value.
			prefs.edit().putLong(PREF_FIRST_APPSTART, DEFAULT_FIRST_APPSTART).apply();
		}
	}
	
	public long getFirstAppstart() {
		// With no stored value this returns the class-load time, so it changes from one process to
		// the next until the value is recorded.
		return prefs.getLong(PREF_FIRST_APPSTART, DEFAULT_FIRST_APPSTART);
	}
	
	public void setNumAppstarts(int numAppstarts) {
		prefs.edit().putInt(PREF_NUM_APPSTARTS, numAppstarts).apply();
	}
	
	public int getNumAppstarts() {
		return prefs.getInt(PREF_NUM_APPSTARTS, DEFAULT_NUM_APPSTARTS);
	}
	
	/**
	 * Reads, adds one and stores; for example, a stored 2 becomes 3 and 3 is returned, and with no
	 * stored value the result is 1.
	 */
	public int incrementNumAppstarts() {
		int numAppstarts = prefs.getInt(PREF_NUM_APPSTARTS, DEFAULT_NUM_APPSTARTS);
		numAppstarts++;
		prefs.edit().putInt(PREF_NUM_APPSTARTS, numAppstarts).apply();
		return numAppstarts;
	}
	
	public long getGuidesNextWikiDownloadPopupMillis() {
		return prefs.getLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS,
				DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS);
	}

	public void setGuidesNextWikiDownloadPopupMillis(long guidesNextWikiDownloadPopupMillis) {
		prefs.edit().putLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_MILLIS, guidesNextWikiDownloadPopupMillis)
				.apply();
	}

	public long getGuidesNextWikiDownloadPopupBackoffMillis() {
		return prefs.getLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS,
				DEFAULT_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS);
	}

	public void setGuidesNextWikiDownloadPopupBackoffMillis(long guidesNextWikiDownloadPopupBackoffMillis) {
		prefs.edit()
				.putLong(PREF_GUIDES_NEXT_WIKI_DOWNLOAD_POPUP_BACKOFF_MILLIS, guidesNextWikiDownloadPopupBackoffMillis)
				.apply();
	}
	
	/**
	 * With the default backoff, the first call sets the next popup to now plus 8 hours and stores
	 * 16 hours as the backoff; the next call uses 16 hours and stores 32.
	 */
	public void scheduleNextWikiDownloadPopup() {
		final long nextPopupBackoffMillis = getGuidesNextWikiDownloadPopupBackoffMillis();
		final long nextPopupMillis = System.currentTimeMillis() + nextPopupBackoffMillis;
		setGuidesNextWikiDownloadPopupMillis(nextPopupMillis);
		// The doubled value is stored after the popup time has been computed from the old backoff,
		// so each call waits twice as long as the one before.
		setGuidesNextWikiDownloadPopupBackoffMillis(2 * nextPopupBackoffMillis);	
	}

	/**
	 * Only one map id is kept; a new call replaces any id stored before.
	 */
	public void setMapLoadingInProgress(int mapId) {
		prefs.edit().putInt(PREF_MAP_LOADING_IN_PROGRESS_ID, mapId).apply();
	}
	
	public void removeMapLoadingInProgress() {
		prefs.edit().remove(PREF_MAP_LOADING_IN_PROGRESS_ID).apply();
	}
	
	public boolean isMapLoadingInProgress(int mapId) {
		// With nothing stored the lookup gives -1, so any real map id compares as not loading.
		return mapId == prefs.getInt(PREF_MAP_LOADING_IN_PROGRESS_ID, -1);
	}
}
