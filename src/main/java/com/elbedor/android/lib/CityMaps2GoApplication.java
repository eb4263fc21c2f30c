/*
 * Serves as the process-wide singleton that gathers app, build and device facts once at startup
 * and exposes them through plain getters. onCreate fills those fields, then sets up Google
 * Analytics, the map renderer's pre-initialization hook, the map and POI providers, and a Volley
 * request queue with an image loader. As the registered activity lifecycle listener, it counts
 * started activities to detect when the app comes to the foreground and when it leaves it, and
 * records both moments through HubDb. It also passes the system's memory warnings on to the map
 * renderer's freeMemory.
 */
package com.elbedor.android.lib;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.WindowManager;

import com.algolia.search.Index;
import com.algolia.search.IndexListener;
import com.algolia.search.SearchQuery;
import com.algolia.search.SearchResult;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.maprenderergl.MapRendererGL;
import com.elbedor.android.maprenderergl.interfaces.PreInitializationListener;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CityMaps2GoApplication extends Application implements PreInitializationListener, Application.ActivityLifecycleCallbacks, IndexListener {

	/**
	 * Set at the very start of onCreate and never cleared, so get() returns null only before the
	 * Application has been created.
	 */
	private static CityMaps2GoApplication mInstance;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	// usage tracking
	private int appUsageActivityCount = 0;
	/**
	 * Works with appUsageActivityCount, the number of activities currently between onStart and
	 * onStop. This field holds the wall-clock millis at which that count last went from 0 to 1.
	 */
	private long appUsageStartTime;

	private String appName;
	private String appNameEnglish;
	private String applicationId;
	private int appVersionCode;
	private String appVersionName;
	private int deviceApiLevel;
	private String deviceAndroidVersion;

	private float deviceDensity;
	private int deviceDpi;
    private int deviceDisplayWidth;
    private int deviceDisplayHeight;

	private String deviceManufacturer;
	private String deviceBrand;
	private String deviceModel;
	private String deviceDevice;
	private String deviceProduct;
	private String deviceBuildId;

    /**
     * These three defaults stay in place if reading the gradle resources in onCreate throws before
     * they are assigned.
     */
    private boolean isProApp = false;
    private boolean factoryShowAds = true;
    private boolean isGuideApp = false;

    /**
     * Each of these strings is null when its resource is missing or holds the literal text "null",
     * so callers test for null rather than for a sentinel string.
     */
    private String iapStore = null;
    private String reviewStore = null;
    private String upsellApplicationId = null;

    private String gcmProjectNumber = null;
    private int guideAppMapId = 0;
    private String mopubKey = null;

    /**
     * Synchronized static access to the instance that onCreate stores. Holding a reference is
     * harmless, because the Application object lives as long as the process.
     */
    public static synchronized CityMaps2GoApplication get() {
		return mInstance;
	}

	public void onCreate() {

		// The instance is published before super.onCreate and before any setup below, so code
		// reached during this method can already call get().
		mInstance = this;
		super.onCreate();

		// Any build type other than release lowers the Logger threshold to VERBOSE, so debug
		// builds print every log level.
		if (!BuildConfig.BUILD_TYPE.equals(Const.BUILD_TYPE_RELEASE)) {
			Logger.severityThreshold = Log.VERBOSE;
			Logger.i("Non-Release Build detected!");
		}

		Logger.d("CityMaps2GoApplication.onCreate");

		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo appInfo = getApplicationInfo();
			this.appName = pm.getApplicationLabel(appInfo).toString();
			this.applicationId   = getPackageName();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			this.appVersionCode = packageInfo.versionCode;
			this.appVersionName = packageInfo.versionName;

			this.deviceApiLevel  = Build.VERSION.SDK_INT;
			this.deviceAndroidVersion = Build.VERSION.RELEASE;

            // From API 17 on, getRealMetrics reports the full physical display, including areas
            // taken by system bars. Older devices fall back to getMetrics, which may report a
            // smaller usable area.
            DisplayMetrics metrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
            } else {
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            }
            this.deviceDensity = metrics.density;
            this.deviceDpi = metrics.densityDpi;
            this.deviceDisplayWidth = metrics.widthPixels;
            this.deviceDisplayHeight = metrics.heightPixels;

			this.deviceManufacturer = Build.MANUFACTURER;
			this.deviceBrand        = Build.BRAND;
			this.deviceModel        = Build.MODEL;
			this.deviceDevice       = Build.DEVICE;
			this.deviceProduct      = Build.PRODUCT;
			this.deviceBuildId      = Build.ID;

		} catch (PackageManager.NameNotFoundException e) {
			// Own-package lookup failing is reported to analytics and logged. Fields not yet
			// assigned keep their defaults of null or 0.
			GoogleAnalyticsTracking.exception(e, false);
			Logger.e("PackageManager couldn't find own PackageName?!", e);
		}

        try {
            Resources resources = getResources();

            // All build-flavour values come from generated resources. An exception anywhere in
            // this block leaves the later fields at their defaults, while fields assigned before
            // the failure keep their values.
            isProApp = resources.getBoolean(R.bool.gradle_is_pro_app);
            factoryShowAds = resources.getBoolean(R.bool.gradle_showads);
            isGuideApp = resources.getBoolean(R.bool.gradle_is_guide_app);

                // The shared configuration is switched to English just long enough to read
                // app_name, then switched back to the saved locale. The second updateConfiguration
                // is what keeps every later resource lookup in the user's language.
                Configuration conf = resources.getConfiguration();
                Locale savedLocale = conf.locale;
                conf.locale = Locale.ENGLISH;
            resources.updateConfiguration(conf, null);
                appNameEnglish = resources.getString(R.string.app_name);
                conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);

            // A resource value of the literal string "null" is turned into Java null. The same
            // rule applies to the iap store, the upsell id, the GCM number and the MoPub key
            // below.
            reviewStore = getResources().getString(R.string.gradle_review_store);
            if ("null".equals(reviewStore)) {
                reviewStore = null;
            }
            iapStore = getResources().getString(R.string.gradle_iap_store);
            if ("null".equals(iapStore)) {
                iapStore = null;
            }
            upsellApplicationId = getString(R.string.gradle_upsell_applicationId);
            if ("null".equals(upsellApplicationId)) {
                upsellApplicationId = null;
            }

            gcmProjectNumber = getString(R.string.gradle_gcm_project_number);
            if ("null".equals(gcmProjectNumber)) {
                gcmProjectNumber = null;
            }

            // The guide map id is read as an integer resource. It stays 0 if an earlier line in
            // this block threw.
            guideAppMapId = resources.getInteger(R.integer.gradle_mapID);

            mopubKey = resources.getString(R.string.gradle_mopub_ad_unit_id);
            if ("null".equals(mopubKey)) {
                mopubKey = null;
            }
        } catch (Exception e) {
            Logger.e("CityMaps2GoApplication.onCreate", e);
        }

		// Lifecycle registration comes after the fields are filled, so the first onActivityStarted
		// already finds the application fully initialised.
		registerActivityLifecycleCallbacks(this);
		setupGoogleAnalytics();

		MapRendererGL.setPreInitializationListener(this);
		MapProvider.init(getApplicationContext());
		PoiProvider.init(getApplicationContext());

		initVolley();
   }

	private void initVolley() {
		// A single queue is built on the application context, so it does not keep any activity
		// alive, and it is shared through getRequestQueue.
		mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		mRequestQueue.start();

		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// LruCache is not given a sizeOf here, so its limit counts entries: at most 5 bitmaps
			// are kept, and the least recently used one is evicted first.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(5);

			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}

			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}
		});
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

    public boolean isProApp() {
        return isProApp;
    }

    // note: this is the base value, not necessarily the actual showAds state
    public boolean hasFactoryShowAds() {
        return factoryShowAds;
    }

    public boolean isGuideApp() {
        return isGuideApp;
    }

    public String getIapStore() {
        return iapStore;
    }

    public String getReviewStore() {
        return reviewStore;
    }

    public String getMopubKey() {
        return mopubKey;
    }

    public String getUpsellApplicationId() {
        return upsellApplicationId;
    }

    /**
     * Upsell is offered when either an in-app purchase store or a separate upsell application is
     * configured. For example, iapStore null with upsellApplicationId set still gives true.
     */
    public boolean isUpsellPossible() {
        return iapStore != null || upsellApplicationId != null;
    }

    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    public int getGuideAppMapId() {
        return guideAppMapId;
    }

    public String getAppName() {
		return appName;
	}

    public String getAppNameEnglish() {
        return appNameEnglish;
    }

    public String getApplicationId() {
		return applicationId;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}

	public String  getAppVersionName() {
		return appVersionName;
	}

	public int getDeviceApiLevel() {
		return deviceApiLevel;
	}

	public String getDeviceAndroidVersion() {
		return deviceAndroidVersion;
	}

	public float getDeviceDensity() {
		return deviceDensity;
	}

	public int getDeviceDpi() {
		return deviceDpi;
	}

    public int getDeviceDisplayWidth() {
        return deviceDisplayWidth;
    }

    public int getDeviceDisplayHeight() {
        return deviceDisplayHeight;
    }

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public String getDeviceBrand() {
		return deviceBrand;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceDevice() {
		return deviceDevice;
	}

	public String getDeviceProduct() {
		return deviceProduct;
	}

	public String getDeviceBuildId() {
		return deviceBuildId;
	}

	private void setupGoogleAnalytics() {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		// The tracker id, dry-run flag and log level all come from resources. App opt-out is the
		// inverse of the user's tracking preference, so with tracking disabled GA sends nothing.
		Tracker tracker = ga.newTracker(getResources().getString(R.string.ga_trackingId));

		ga.setDryRun(getResources().getBoolean(R.bool.ga_isDryRun));
		ga.getLogger().setLogLevel(GoogleAnalyticsTracking.getNamedLoglevel(getResources().getString(R.string.ga_logLevel)));
		ga.setAppOptOut(!PreferenceHelper.getInstance(this).isUserTrackingEnabled());

		// The current default handler is read before it is replaced, so the ExceptionReporter
		// reports the crash to GA and then hands it on to the previous handler.
		ExceptionReporter myHandler = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), this);
		myHandler.setExceptionParser(new GoogleAnalyticsTracking.ElbedorExceptionParser());

		Thread.setDefaultUncaughtExceptionHandler(myHandler);

		// make GA instance and tracker instance available
		GoogleAnalyticsTracking.setGaInstance(ga);
		// Analytics is used through the static GoogleAnalyticsTracking helper, which only works
		// once both the instance and the tracker have been stored here.
		GoogleAnalyticsTracking.setGaTracker(tracker);
	}

	///////////////////////////////////////////////////////////////////////////
	// Activity-Lifecycle Callbacks
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// nothing to do here - yet
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// A count of 0 means no activity was visible, so this start begins a usage session. Its
		// time is saved for onActivityStopped and written as an app-start event.
		if (appUsageActivityCount == 0) {
			//this is the first activity started after the (re)start of the app
			appUsageStartTime = Calendar.getInstance().getTimeInMillis();
			Logger.d("CityMaps2GoApplication.appUsageStarted!");
			HubDb.insertUserUsageEventAsync(getContentResolver(), Const.HUB_USER_USAGE_EVENT_APP_START, new String[] {Const.HUB_USER_USAGE_EVENT_ATTR_TIME}, new String[] {String.valueOf(appUsageStartTime)});
		}
		// The count is incremented after the check, so only the transition from 0 to 1 is treated
		// as an app start. Switching between two activities keeps it at 1 or more.
		appUsageActivityCount++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// nothing to do here - yet
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// nothing to do here - yet
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// When the count returns to 0, every started activity has stopped, which closes the
		// session opened in onActivityStarted.
		appUsageActivityCount--;
		if (appUsageActivityCount == 0) {
			//the last activity has been stopped --> measure and track usageTime
			long appUsageEndTime = Calendar.getInstance().getTimeInMillis();
			long appUsageTime = appUsageEndTime - appUsageStartTime;
			// Each unit is taken modulo the next larger one. For example, 3,725,000 ms gives 3725
			// s: 5 seconds, 62 minutes % 60 = 2, 1 hour, formatted as 01:02:05. Only the part
			// under 24 hours appears in the log text, while the stop event stores the raw end
			// time.
			long seconds = (appUsageTime / 1000) % 60;
			long minutes = (appUsageTime / (1000 * 60)) % 60;
			long hours = (appUsageTime / (1000 * 60 * 60)) % 24;
			String hms = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			Logger.d("CityMaps2GoApplication.appUsageEnded! - appUsageTime: " + hms + " (hh:mm:ss)");

			HubDb.insertUserUsageEventAsync(getContentResolver(), Const.HUB_USER_USAGE_EVENT_APP_STOP, new String[]{Const.HUB_USER_USAGE_EVENT_ATTR_TIME}, new String[]{String.valueOf(appUsageEndTime)});
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// nothing to do here - yet
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// nothing to do here - yet
	}
	///////////////////////////////////////////////////////////////////////////
	// !Activity-Lifecycle Callbacks
	///////////////////////////////////////////////////////////////////////////


	@Override
	public void onLowMemory() {
		Logger.d("CityMaps2GoApplication.onLowMemory");
		super.onLowMemory();

		// The renderer may not exist yet, so the null check is needed. A low-memory signal is
		// forwarded as TRIM_MEMORY_COMPLETE, the strongest trim level.
		MapRendererGL mapRenderer = MapRendererGL.getInstance();
		if (mapRenderer != null) {
			mapRenderer.freeMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		Logger.d("CityMaps2GoApplication.onTrimMemory", "level " + level);
		super.onTrimMemory(level);

		MapRendererGL mapRenderer = MapRendererGL.getInstance();
		if (mapRenderer != null) {
			// The system's trim level is passed through unchanged, so the renderer decides how
			// much memory to free for each level.
			mapRenderer.freeMemory(level);
		}
	}

	@Override
	public boolean beforeNativeInitialization() {
		return true;
	}

	@Override
	public void publishChangesResult(Index index, String objectId, boolean succeeded) {

	}

	@Override
	public void searchResult(Index index, SearchResult searchResult, SearchQuery searchQuery) {

	}

	@Override
	public void batchSearchResults(Index index, List searchResults, List searchQueries) {

	}
}
