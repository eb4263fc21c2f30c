/*
 * Combines two sources: flags and an ad-free end time stored in its own preferences, and feature
 * keys read live through UserFeatureHelper. Nothing is cached, so every check reads both again and
 * reflects hub changes at once. Granting the full version, or extending ad-free time when asked
 * to, broadcasts a lock-state change to the app's own package.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;

/**
 * What the user has unlocked: the full version (bought in app, a redeemed code or a promotion),
 * ad-free time, and the features the hub grants (AD_FREE, AD_FREE_TMP, UNLIMITED_MAPS,
 * T_MOBILE_UNLIMITED_MAPS, TUI_TEMP_FULL_UNLOCK). Its own state is kept in the preferences file
 * "unlock".
 */
public class UnlockHelper {

    /**
     * The kinds of promotion a code or offer may grant.
     */
    public enum PromoType {
        TEMPORARY_AD_REMOVAL
    }

    private static final String PREFS = "unlock";
    private static final String KEY_FULL_UNLOCK = "full_unlock";
    private static final String KEY_PERMANENTLY_AD_FREE = "permanently_ad_free";
    private static final String KEY_AD_FREE_UNTIL = "ad_free_until";

    private static UnlockHelper instance;

    private final Context context;
    private final SharedPreferences prefs;

    public static synchronized UnlockHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to an activity.
            instance = new UnlockHelper(context.getApplicationContext());
        }
        return instance;
    }

    private UnlockHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean hasFeature(String key) {
        return UserFeatureHelper.getInstance(context).has(key);
    }

    public boolean isFullUnlock() {
        // The temporary full-unlock feature counts only while the hub database holds it. The
        // stored flag is never cleared by this class.
        return prefs.getBoolean(KEY_FULL_UNLOCK, false) || hasFeature(Const.FEATURE_TUI_TEMP_FULL_UNLOCK);
    }

    public void fullUnlock() {
        prefs.edit().putBoolean(KEY_FULL_UNLOCK, true).apply();
        sendLockStateChanged();
    }

    public void setPermanentlyAdFree() {
        // Unlike fullUnlock(), this sends no lock-state broadcast.
        prefs.edit().putBoolean(KEY_PERMANENTLY_AD_FREE, true).apply();
    }

    /**
     * No ads until this time (epoch seconds); an earlier end than a present one is ignored.
     */
    public void setAdFreeUntil(long epochSeconds, boolean notifyLockState) {
        // Keeps the later end time. With 2000 stored, passing 1500 changes nothing and passing
        // 2500 replaces it. The broadcast is still sent whenever it is asked for.
        if (epochSeconds > prefs.getLong(KEY_AD_FREE_UNTIL, 0)) {
            prefs.edit().putLong(KEY_AD_FREE_UNTIL, epochSeconds).apply();
        }
        if (notifyLockState) {
            sendLockStateChanged();
        }
    }

    private boolean isAdFreeAt(long epochSeconds) {
        // A stored end equal to the given time still counts as ad-free. With no end stored, the
        // default 0 never covers a real time.
        return isFullUnlock() || prefs.getBoolean(KEY_PERMANENTLY_AD_FREE, false) || prefs.getLong(KEY_AD_FREE_UNTIL, 0) >= epochSeconds
                || hasFeature(Const.FEATURE_AD_FREE) || hasFeature(Const.FEATURE_AD_FREE_TMP);
    }

    /**
     * Ads show where the app version shows them and nothing has removed them.
     */
    public boolean isShowingAds() {
        // Milliseconds are turned into epoch seconds to match the stored end time.
        return CityMaps2GoApplication.get().hasFactoryShowAds() && !isAdFreeAt(System.currentTimeMillis() / 1000);
    }

    /**
     * A promotion is obsolete when the user already has what it grants: a temporary ad removal
     * until this time (epoch seconds) when no ads would show then anyway.
     */
    public boolean isPromoObsolete(PromoType type, long epochSeconds) {
        return isAdFreeAt(epochSeconds);
    }

    /**
     * Limited while ads show or the number of maps is limited (no full version, no pro app, no
     * unlimited-maps feature).
     */
    public boolean currentlyHasLimitations() {
        // The pro app counts as having unlimited maps, but it still counts as limited while ads
        // show.
        boolean unlimitedMaps = isFullUnlock() || CityMaps2GoApplication.get().isProApp() || hasFeature(Const.FEATURE_UNLIMITED_MAPS)
                || hasFeature(Const.FEATURE_T_MOBILE_UNLIMITED_MAPS);
        return isShowingAds() || !unlimitedMaps;
    }

    private void sendLockStateChanged() {
        // setPackage keeps the broadcast within this app's own receivers.
        context.sendBroadcast(new Intent(Const.BROADCAST_LOCKSTATE_CHANGED).setPackage(context.getPackageName()));
    }
}
