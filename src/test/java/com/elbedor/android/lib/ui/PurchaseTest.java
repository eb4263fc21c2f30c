/*
 * Drives the map screen through its paid and unpaid paths. Each test first sets up the store, the
 * sync server or the stored preferences, then starts the map screen with the inherited helpers. It
 * then checks the dialogs, the ad view, the drawer and the unlock state that follow. Store items,
 * downloads and server features are always set before startApp, so the screen finds them when it
 * comes up.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.billing.util.IabHelper;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;

import org.junit.Test;

public class PurchaseTest extends AppScreens {

    private MapActivity map;

    @Test
    public void theUnpaidAppShowsAdsAndItsBuyBannerEndsUnpaid() throws Exception {
        startService();
        download(1101, true, false);
        map = startApp();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_adView).getVisibility());

        map.openDrawer();
        click(map, R.id.drawer_tv_upsell);
        AlertDialog buy = (AlertDialog) latestDialog();
        assertEquals(map.getString(R.string.buy_plus_banner_text), shadowOf(buy).getMessage().toString());
        // The buy banner is confirmed with no store item set, so nothing may unlock: full unlock
        // stays off and the ad view stays visible.
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the checks below see its outcome and not the state
        // before it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UnlockHelper.getInstance(map).isFullUnlock());
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_adView).getVisibility());
    }

    @Test
    public void aPurchaseTheStoreHoldsUnlocksAndRemovesAdsAndBanner() throws Exception {
        // The store is told it holds the plus item as owned before the service or the screen
        // starts. The unlock then arrives asynchronously, hence the await before checking that
        // both the ad view and the drawer's upsell entry are gone.
        IabHelper.setStoreItemForTest(Const.IAP_ITEM_ID_DICTIONARY_PLAY.get("plus"), "€4.99", true);
        startService();
        download(1101, true, false);
        map = startApp();
        await(() -> UnlockHelper.getInstance(map).isFullUnlock());
        assertEquals(View.GONE, map.findViewById(R.id.map_adView).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.drawer_tv_upsell).getVisibility());
    }

    @Test
    public void unsupportedGuidesAreToldOfAtStartWithTheDrawerOpen() throws Exception {
        startService();
        download(1107, true, false);
        map = startApp();
        // With map 1107 downloaded, the first dialog on start carries the not-supported message,
        // and the drawer is left open.
        assertEquals(map.getString(R.string.dialog_not_supported_maps_installed), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        assertTrue(isDrawerOpen());
    }

    @Test
    public void aPushPopupInTheLaunchIntentIsShown() throws Exception {
        // No service or download is started here: the popup comes from the launch intent's extras
        // alone, and its message becomes the dialog's text.
        map = startApp(new Intent().putExtra("popup_show", "1").putExtra("popup_msg", "New guides for Austria!")
                .putExtra("popup_pos_btn", "Show").putExtra("popup_pos_url", "http://127.0.0.1/news"));
        AlertDialog popup = (AlertDialog) latestDialog();
        assertEquals("New guides for Austria!", shadowOf(popup).getMessage().toString());
    }

    @Test
    public void aWithdrawnTemporaryUnlockLeavesItsPageToShowOnce() throws Exception {
        startService();
        download(1101, true, false);
        map = startApp();
        // Three syncs frame the feature's life: one before the user id is read, one after the
        // grant with its page address, and one after the revocation. After the last one the screen
        // opens that page.
        sync();
        long user = ElbedorHub.getInstance().peekUserId();
        server.grantFeature(user, Const.FEATURE_TUI_TEMP_FULL_UNLOCK, server.getBaseUrl() + "/offer-ended.html");
        sync();
        server.revokeFeature(user, Const.FEATURE_TUI_TEMP_FULL_UNLOCK);
        sync();
        // The page starts asynchronously, so peek waits without consuming it, and
        // getNextStartedActivity then takes it off the queue.
        await(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/offer-ended.html", page.getStringExtra(Const.EXTRA_WEBVIEW_URL));
        // shown once: the stored popup is gone
        assertFalse(UserFeatureHelper.getInstance(map).has(Const.FEATURE_SHOW_WEBVIEW_POPUP));
    }

    @Test
    public void aLongTimeUserIsAskedForARating() throws Exception {
        // Twelve starts and a first start 30 days back are stored with commit, which writes
        // synchronously, before the screen starts. The 30L keeps the product a long: 30 * 24 *
        // 3600 * 1000 is 2,592,000,000 ms, which would overflow an int past 2,147,483,647.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("appstarts", 12)
                .putLong("firstappstart", System.currentTimeMillis() - 30L * 24 * 3600 * 1000).commit();
        map = startApp();
        assertEquals(map.getString(R.string.rating_q1, map.getString(R.string.app_name)), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
    }
}
