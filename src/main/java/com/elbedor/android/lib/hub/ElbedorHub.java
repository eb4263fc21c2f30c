/*
 * Gives the app a single shared gateway to the hub: one system account for sync and tokens, two
 * Volley queues, a User-Agent string, and three cached credentials. Access and refresh tokens come
 * from AccountManager, which passes misses to HubAuthenticator. The device token is kept in three
 * places (account user data, the "hub" preferences and a properties file on external storage) and
 * read back by choosing the oldest timestamp. The app-installation token lives only in
 * preferences. Every token getter blocks on a network or AccountManager future, so each throws
 * IllegalStateException when called on the main thread.
 */
package com.elbedor.android.lib.hub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.elbedor.android.lib.BuildConfig;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.hub.requests.AppInstallationTokenRequest;
import com.elbedor.android.lib.hub.requests.DeviceTokenRequest;
import com.elbedor.android.lib.hub.requests.ElbedorHubRequest;
import com.elbedor.android.lib.hub.responses.AppInstallationTokenResponse;
import com.elbedor.android.lib.hub.responses.DeviceTokenResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Lazily built singleton; all state lives in the one instance returned by getInstance().
 */
public class ElbedorHub {

    public static final String KEY_APPINSTALLATIONTOKEN = "appInstallationToken";
    public static final String KEY_DEVICETOKEN = "deviceToken";
    public static final String KEY_DEVICETOKEN_DATE = "deviceTokenDate";
    public static final String KEY_USERID = "userId";
    public static final String KEY_EXPIRESIN = "expiresIn";
    public static final String ELBEDOR_TOKEN_TYPE_ACCESS = "accessToken";
    public static final String ELBEDOR_TOKEN_TYPE_REFRESH = "refreshToken";

    /**
     * Set once by the synchronized getInstance(), so concurrent first calls share a single
     * instance.
     */
    private static ElbedorHub instance = null;

    /**
     * Base URL that getHubUrl() prefixes to every API call path.
     */
    private static final String apiUrl = Const.serverUrl(BuildConfig.ELBEDOR_HUB_BASE_URL);
    private RequestQueue requestQueue = null;
    /**
     * Used only for the blocking device and app-installation token requests, so they do not wait
     * behind requests added through query().
     */
    private RequestQueue secondaryRequestQueue = null;
    private AccountManager accountManager = null;
    private Account account = null;
    private String hubPreferencesName = null;
    /**
     * Cached access token, guarded by this object's monitor together with
     * accessTokenRequestInProgress.
     */
    private String accessToken = null;
    /**
     * True while one thread is fetching an access token; other callers of getAccessToken() wait on
     * this object until it is cleared.
     */
    private boolean accessTokenRequestInProgress = false;
    private String userAgent = null;
    private CityMaps2GoApplication application;
    private File deviceTokenFile;
    private String deviceToken;
    private String appInstallationToken;

    private static final String HUB_PREFERENCES = "hub";

    private ElbedorHub() {
        Logger.v("ElbedorHub.ctor");

        this.application = CityMaps2GoApplication.get();
        this.requestQueue = Volley.newRequestQueue(this.application);
        this.secondaryRequestQueue = Volley.newRequestQueue(this.application);
        this.accountManager = AccountManager.get(this.application);
        this.hubPreferencesName = HUB_PREFERENCES;
        // Whitespace is removed from the name, id and version name so they stay single
        // space-separated tokens; device details are packed inside the parentheses, separated by
        // "|".
        this.userAgent = String.format(Locale.US, "%1$s %2$s %3$s %4$d (%5$d|%6$s|%7$f|%8$dppi|%9$dx%10$d|%11$s|%12$s|%13$s|%14$s|%15$s|%16$s)",
                this.application.getAppNameEnglish().replaceAll("\\s+", ""),
                this.application.getApplicationId().replaceAll("\\s+", ""),
                this.application.getAppVersionName().replaceAll("\\s+", ""),
                this.application.getAppVersionCode(),
                this.application.getDeviceApiLevel(),
                this.application.getDeviceAndroidVersion(),
                this.application.getDeviceDensity(),
                this.application.getDeviceDpi(),
                this.application.getDeviceDisplayWidth(),
                this.application.getDeviceDisplayHeight(),
                this.application.getDeviceManufacturer(),
                this.application.getDeviceBrand(),
                this.application.getDeviceModel(),
                this.application.getDeviceDevice(),
                this.application.getDeviceProduct(),
                this.application.getDeviceBuildId());

        // Can return null when external storage is not available, hence the manual fallback below.
        File baseFolder = this.application.getExternalFilesDir(null);

        String path;
        if (baseFolder != null)
            path = baseFolder.getAbsolutePath();
        else {
            // Rebuilds the usual Android/data/<applicationId>/files layout under the external
            // storage root, or under "/sdcard" if even that is null.
            baseFolder = Environment.getExternalStorageDirectory();
            path = (new File((baseFolder != null ? baseFolder.getAbsolutePath() : "/sdcard"), "Android/data/" + this.application.getApplicationId() + "/files")).getAbsolutePath();
        }
        // Swaps this app's id in the path for com.elbedor.android, so apps with different ids
        // resolve the same device-token file; the id is used as a regular expression here.
        this.deviceTokenFile = new File(path.replaceAll(this.application.getApplicationId(), "com.elbedor.android"), "deviceToken");

        this.deviceToken = null;
        this.appInstallationToken = null;
    }

    public static synchronized ElbedorHub getInstance() {

        if (instance == null) {
            instance = new ElbedorHub();
        }

        return instance;
    }

    /**
     * Asks for an immediate, expedited manual sync of the hub authority on the shared account,
     * bypassing the periodic schedule set up in getAccount().
     */
    public void requestSync() {
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(ElbedorHub.getInstance().getAccount(), HubDescriptor.getAuthority(),
                b);
    }

    public String getHubUrl(String apiCall) {
        return String.format("%1$s%2$s", apiUrl, apiCall);
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    /**
     * Looks the account up once and caches it; later calls return the cached object without
     * touching AccountManager.
     */
    public Account getAccount() {

        if (this.account == null && this.accountManager != null) {

            Account[] accounts = this.accountManager.getAccountsByType(BuildConfig.ELBEDOR_ACCOUNT_TYPE);

            // Uses the first non-null account of the configured type, even if more than one
            // exists.
            for (Account account : accounts) {
                if (account != null) {
                    Logger.i("ElbedorHub.getAccount", "found existing account");
                    this.account = account;
                    break;
                }
            }

            boolean needToCreateAccount = (this.account == null);

            if (needToCreateAccount) {
                Logger.i("ElbedorHub.getAccount", "no existing account, creating one");
                this.account = new Account(BuildConfig.ELBEDOR_ACCOUNT_NAME, BuildConfig.ELBEDOR_ACCOUNT_TYPE);
            }

            // Sync settings are applied every time the account is resolved, whether it was found
            // or just created.
            Logger.i("ElbedorHub.getAccount", "setting sync preferences");
            String authority = HubDescriptor.getAuthority();
            ContentResolver.setSyncAutomatically(account, authority, true);
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, BuildConfig.SYNC_INTERVAL_SECONDS);
            ContentResolver.setIsSyncable(account, authority, 1);

            // The account is registered only after its sync settings are applied; a false result
            // is only logged, and the in-memory Account is still cached and returned.
            if (needToCreateAccount) {
                Logger.i("ElbedorHub.getAccount", "adding new account to accountManager");
                if (!this.accountManager.addAccountExplicitly(this.account, null, null)) {
                    Logger.w("ElbedorHub.getAccount", "addAccountExplicitly returned false");
                }
            }
        }
        return this.account;
    }

    /**
     * Asks AccountManager for the given token type without notifying on auth failure and without a
     * callback, then blocks on the result; a miss in AccountManager's cache runs
     * HubAuthenticator.getAuthToken. Any failure, including a missing account, yields null.
     */
    private String fetchToken(final String tokenType) {
        String ret = null;

        Account account = this.getAccount();
        if (account != null) {
            AccountManagerFuture<Bundle> future = this.accountManager.getAuthToken(account, tokenType, null, false, null, null);
            try {
                Bundle result = future.getResult();
                if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    ret = result.getString(AccountManager.KEY_AUTHTOKEN);
                }
            } catch (Exception e) {
                Logger.e("ElbedorHub.fetchToken", e);
            }
        }

        return ret;
    }

    /**
     * Returns the cached access token, or lets exactly one caller fetch it while others wait and
     * then reuse what it got. A null fetch result is cached as null, so the next caller tries
     * again.
     */
    public String getAccessToken() {
        Logger.v("ElbedorHub.getAccessToken");

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAccessToken must not be called on the main thread");
        }

        // synchronize access to accessToken
        synchronized (this) {
            // wait for others to be finished
            while (this.accessTokenRequestInProgress) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    Logger.e("ElbedorHub.getAccessToken", e);
                    // the caller is cancelled: it stops waiting and keeps its interrupt
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (this.accessToken != null) {
                return this.accessToken;
            }

            // Set while still holding the lock, so no second thread can also decide to fetch
            // between the check and the fetch.
            this.accessTokenRequestInProgress = true;
        }

        // got nothing for now, fetch ourselves
        String retrievedToken = this.fetchToken(ElbedorHub.ELBEDOR_TOKEN_TYPE_ACCESS);

        // synchronize update access and notify others
        synchronized (this) {
            this.accessToken = retrievedToken;
            this.accessTokenRequestInProgress = false;
            // Wakes every waiter; each then rechecks the flag and returns the new token, or starts
            // its own fetch if it is null.
            this.notifyAll();
        }

        return this.accessToken;
    }

    /**
     * Not cached here; every call goes through AccountManager, which serves its own cached value
     * or asks HubAuthenticator.
     */
    public String getRefreshToken() {
        Logger.v("ElbedorHub.getRefreshToken");

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getRefreshToken must not be called on the main thread");
        }

        return this.fetchToken(ElbedorHub.ELBEDOR_TOKEN_TYPE_REFRESH);
    }

    /**
     * Drops the token from AccountManager's cache, so the next getAuthToken reaches
     * HubAuthenticator and a network refresh, and clears the in-memory copy so getAccessToken()
     * fetches again.
     */
    public void invalidateAccessToken() {
        Logger.v("ElbedorHub.invalidateAccessToken");
        this.accountManager.invalidateAuthToken(BuildConfig.ELBEDOR_ACCOUNT_TYPE, this.accessToken);

        // synchronize access to accessToken
        synchronized (this) {
            this.accessToken = null;
        }
    }

    public void query(ElbedorHubRequest request) {
        requestQueue.add(request);
    }

    /**
     * Returns 0 when there is no account, no stored user id, or the stored value is not a number;
     * the id is written by HubAuthenticator after a token response.
     */
    public long peekUserId() {
        long userId = 0;
        Account account = getAccount();
        if (account != null) {
            String userIdString = accountManager.getUserData(account, KEY_USERID);
            if (userIdString != null) {
                try {
                    userId = Long.valueOf(userIdString);
                } catch (NumberFormatException e) {
                    Logger.e("ElbedorHub.peekUserId", "Invalid UserId read from AccountManager", e);
                }
            }
        }

        return userId;
    }

    /**
     * Resolves the device token in order: memory, then the oldest stored copy, then a blocking hub
     * request. The result is cached only when non-null, so a failure means the next call tries
     * again.
     */
    public String getDeviceToken() {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getDeviceToken must not be called on the main thread");
        }

        if (this.deviceToken == null) {

            Logger.v("ElbedorHub.getDeviceToken", "token in memory is null");

            Pair<String, Long> tokenPair = getDeviceTokenPair();

            if (tokenPair.first == null) {

                Logger.v("ElbedorHub.getDeviceToken", "stored token is null");

                RequestFuture<DeviceTokenResponse> future = RequestFuture.newFuture();
                // The same future is passed as success and error listener, so future.get() either
                // returns the response or throws with the request error.
                secondaryRequestQueue.add(new DeviceTokenRequest(future, future));
                try {
                    DeviceTokenResponse response = future.get();
                    if (response != null) {
                        // A token fresh from the hub is stamped with the current time, so any copy
                        // stored later by another path counts as newer and loses in
                        // getDeviceTokenPair().
                        tokenPair = new Pair<>(response.getDeviceToken(), System.currentTimeMillis());
                        Logger.v("ElbedorHub.getDeviceToken", "got token from hub: " + redact(tokenPair.first));
                    }
                } catch (Exception e) {
                    Logger.w("ElbedorHub.getDeviceToken", "failed to retrieve deviceToken from Hub", e);
                }
            }

            if (tokenPair.first != null) {
                // Written back to all three stores even when it was read from one of them, so
                // missing or newer copies are replaced by the chosen one.
                setDeviceTokenPair(tokenPair);
                this.deviceToken = tokenPair.first;
                Logger.v("ElbedorHub.getDeviceToken", "put token to preferences: (" + redact(tokenPair.first) + "|" + String.valueOf(tokenPair.second) + ")");
            }
        }

        Logger.v("ElbedorHub.getDeviceToken", "returning: " + redact(this.deviceToken));
        return this.deviceToken;
    }

    /**
     * Same memory → storage → hub order as getDeviceToken(), but the only storage is the "hub"
     * preferences, with no timestamp.
     */
    public String getAppInstallationToken() {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getAppInstallationToken must not be called on the main thread");
        }

        if (this.appInstallationToken == null) {

            Logger.v("ElbedorHub.getAppInstallationToken", "token in memory is null");

            // MODE_MULTI_PROCESS makes preferences reload from disk, so a token committed by
            // another process is picked up.
            this.appInstallationToken = this.application.getSharedPreferences(this.hubPreferencesName, Context.MODE_MULTI_PROCESS).getString(KEY_APPINSTALLATIONTOKEN, null);
            if (this.appInstallationToken == null) {

                Logger.v("ElbedorHub.getAppInstallationToken", "token in preferences is null");

                RequestFuture<AppInstallationTokenResponse> future = RequestFuture.newFuture();
                secondaryRequestQueue.add(new AppInstallationTokenRequest(future, future));
                try {
                    AppInstallationTokenResponse response = future.get();
                    if (response != null) {
                        this.appInstallationToken = response.getAppInstallationToken();
                        Logger.v("ElbedorHub.getAppInstallationToken", "got token from hub: " + redact(this.appInstallationToken));
                    }
                } catch (Exception e) {
                    Logger.w("ElbedorHub.getAppInstallationToken", "failed to retrieve appInstallationToken from Hub", e);
                }
                if (this.appInstallationToken != null) {
                    // commit() writes synchronously, so the token is on disk before this method
                    // returns it.
                    this.application.getSharedPreferences(this.hubPreferencesName, Context.MODE_MULTI_PROCESS).edit().putString(KEY_APPINSTALLATIONTOKEN, this.appInstallationToken).commit();
                    Logger.v("ElbedorHub.getAppInstallationToken", "put token to preferences: " + redact(this.appInstallationToken));
                }
            }
        }

        Logger.v("ElbedorHub.getAppInstallationToken", "returning: " + redact(this.appInstallationToken));
        return this.appInstallationToken;
    }

    // keeps token values out of the log
    private static String redact(String token) {
        // Logs show only whether a token was present: "***" for any value, null for none.
        return token != null ? "***" : null;
    }

    /**
     * Picks the pair with the smallest timestamp, i.e. the oldest stored token; a missing entry
     * carries Long.MAX_VALUE and so never beats a real one. Example: account 1000, prefs missing,
     * file 900 → account beats prefs, then file's 900 < 1000, so the file's pair is returned.
     */
    private Pair<String, Long> getDeviceTokenPair() {
        Pair<String, Long> tokenAccountPair = getDeviceTokenPair(getAccount());
        Pair<String, Long> tokenPrefsPair = getDeviceTokenPair(this.application.getSharedPreferences(this.hubPreferencesName, Context.MODE_MULTI_PROCESS));
        Pair<String, Long> tokenSDCardPair = getDeviceTokenPair(this.deviceTokenFile);

        Logger.v("ElbedorHub.getDeviceTokenPair", "token from Account: (" + redact(tokenAccountPair.first) + "|" + String.valueOf(tokenAccountPair.second) + ")");
        Logger.v("ElbedorHub.getDeviceTokenPair", "token from Prefs:   (" + redact(tokenPrefsPair.first) + "|" + String.valueOf(tokenPrefsPair.second) + ")");
        Logger.v("ElbedorHub.getDeviceTokenPair", "token from SD Card: (" + redact(tokenSDCardPair.first) + "|" + String.valueOf(tokenSDCardPair.second) + ")");

        // On equal timestamps the account copy wins over preferences, and the file wins only if
        // strictly older.
        Pair<String, Long> best = tokenAccountPair.second <= tokenPrefsPair.second ? tokenAccountPair : tokenPrefsPair;

        if (tokenSDCardPair.second < best.second) {
            best = tokenSDCardPair;
        }

        return best;
    }

    /**
     * Both the token and its date must be present; a missing value or a date that does not parse
     * returns the empty sentinel (null, Long.MAX_VALUE).
     */
    private Pair<String, Long> getDeviceTokenPair(Account account) {

        if (account != null) {
            try {
                String deviceToken = accountManager.getUserData(account, KEY_DEVICETOKEN);
                String deviceTokenTimeString = accountManager.getUserData(account, KEY_DEVICETOKEN_DATE);
                if (deviceToken != null && deviceTokenTimeString != null) {
                    return new Pair<>(deviceToken, Long.valueOf(deviceTokenTimeString));
                }
            } catch (Exception e) {
                Logger.w("ElbedorHub.getDeviceTokenPair", e);
            }
        }
        return new Pair<>(null, Long.MAX_VALUE);
    }

    private Pair<String, Long> getDeviceTokenPair(SharedPreferences preferences) {

        if (preferences != null) {
            try {
                // May return a token without a date (date = Long.MAX_VALUE) or a date without a
                // token; a date stored under another type throws and falls back to the sentinel.
                return new Pair<>(preferences.getString(KEY_DEVICETOKEN, null), preferences.getLong(KEY_DEVICETOKEN_DATE, Long.MAX_VALUE));
            } catch (Exception e) {
                Logger.w("ElbedorHub.getDeviceTokenPair", e);
            }
        }
        return new Pair<>(null, Long.MAX_VALUE);
    }

    /**
     * Reads a Java properties file; a missing file, read error or unparsable date gives the
     * sentinel, and a missing date alone gives Long.MAX_VALUE.
     */
    private Pair<String, Long> getDeviceTokenPair(File propertiesFile) {
        try {
            if (propertiesFile != null && propertiesFile.isFile()) {
                Properties properties = new Properties();
                FileInputStream fis = new FileInputStream(propertiesFile);
                try {
                    properties.load(fis);
                } finally {
                    fis.close();
                }
                return new Pair<>(properties.getProperty(KEY_DEVICETOKEN), Long.valueOf(properties.getProperty(KEY_DEVICETOKEN_DATE,
                        String.valueOf(Long.MAX_VALUE))));
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.getDeviceTokenPair", e);
        }

        return new Pair<>(null, Long.MAX_VALUE);
    }

    /**
     * Writes to all three stores in turn; each writer swallows its own errors, so one failing
     * store does not stop the others.
     */
    private void setDeviceTokenPair(Pair<String, Long> tokenPair) {
        setDeviceTokenPair(getAccount(), tokenPair);
        setDeviceTokenPair(this.application.getSharedPreferences(this.hubPreferencesName, Context.MODE_MULTI_PROCESS), tokenPair);
        setDeviceTokenPair(this.deviceTokenFile, tokenPair);
    }

    /**
     * Does nothing unless the account and both pair values are non-null; the date is stored as a
     * decimal string.
     */
    private void setDeviceTokenPair(Account account, Pair<String, Long> tokenPair) {
        try {
            if (account != null && tokenPair != null && tokenPair.first != null && tokenPair.second != null) {
                accountManager.setUserData(account, KEY_DEVICETOKEN, tokenPair.first);
                accountManager.setUserData(account, KEY_DEVICETOKEN_DATE, tokenPair.second.toString());
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.setDeviceTokenPair", e);
        }
    }

    private void setDeviceTokenPair(SharedPreferences preferences, Pair<String, Long> tokenPair) {
        try {
            if (preferences != null && tokenPair != null && tokenPair.first != null && tokenPair.second != null) {
                preferences.edit()
                        .putString(KEY_DEVICETOKEN, tokenPair.first)
                        .putLong(KEY_DEVICETOKEN_DATE, tokenPair.second)
                        .commit();
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.setDeviceTokenPair", e);
        }
    }

    /**
     * Creates the parent directories if needed and overwrites the file with just the token and its
     * date.
     */
    private void setDeviceTokenPair(File propertiesFile, Pair<String, Long> tokenPair) {
        try {
            if (propertiesFile != null && tokenPair.first != null && tokenPair.second != null) {
                File parent = propertiesFile.getParentFile();
                if (parent.mkdirs() || parent.isDirectory()) {
                    Properties properties = new Properties();
                    properties.setProperty(KEY_DEVICETOKEN, tokenPair.first);
                    properties.setProperty(KEY_DEVICETOKEN_DATE, String.valueOf(tokenPair.second));
                    FileOutputStream fos = new FileOutputStream(propertiesFile);
                    try {
                        properties.store(fos, null);
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (Exception e) {
            Logger.w("ElbedorHub.setDeviceTokenPair", e);
        }
    }
}
