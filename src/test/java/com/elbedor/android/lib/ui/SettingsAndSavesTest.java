/*
 * Tests the saves, settings, help and web page screens, each reached the way a user would reach
 * it. fromMenu clicks a menu item on the map screen, takes the intent that click started and
 * builds that activity, so every screen runs with the intent the app itself made. Settings rows
 * are found by their child index in the items container, and their subtitles by sub. Distances
 * depend on the fixed location that startLocatedInVienna sets, and the unit chosen in settings is
 * checked later in the saves list.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.ListHelpActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.SavesActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.activities.SettingsCommunityActivity;
import com.elbedor.android.lib.ui.activities.ViewHelpActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class SettingsAndSavesTest extends AppScreens {

    /**
     * Opens the screen the map screen's menu item starts.
     */
    private <T extends Activity> ActivityController<T> fromMenu(MapActivity map, int item, Class<T> type) {
        // The click only records the started intent; no screen runs until that intent is built
        // into an activity below.
        shadowOf(map).clickMenuItem(item);
        Intent intent = shadowOf(map).getNextStartedActivity();
        // Fails early if the menu item started a different screen than the caller asked for.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the built screen has its views laid out and can
        // be clicked.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The settings screen and the community screen both hold their rows in a container with this
     * id, so this helper serves both.
     */
    private static ViewGroup items(Activity settings) {
        return (ViewGroup) settings.findViewById(R.id.settings_ll_items);
    }

    /**
     * Reads a settings row's subtitle; only the units row is read this way.
     */
    private static String sub(ViewGroup item) {
        return ((TextView) item.findViewById(R.id.view_settings_time_tv_sub)).getText().toString();
    }

    @Test
    public void theSavedPlacesOfAGuideListTheirDistanceOpenTheirDetailAndFollowNewSaves() throws Exception {
        MapActivity map = startLocatedInVienna();
        // The saved place is written straight through the content resolver before the saves screen
        // opens, so the list starts with it.
        HubDb.insertOrUpdateMapObject(app().getContentResolver(), new MapObject(1101, PoiProvider.getInstance().getPoi(1101, 11013), null, null, true), false);

        ActivityController<SavesActivity> saves = fromMenu(map, R.id.menu_bookmarks, SavesActivity.class);
        ListView list = (ListView) saves.get().findViewById(R.id.saves_list);
        assertEquals(List.of("Café Central"), texts(list, R.id.item_list_save_tv_title));
        // The distance is measured from the location startLocatedInVienna gives, and the trailing
        // " - " is part of the shown text.
        assertEquals(List.of("602 m - "), texts(list, R.id.item_list_save_tv_distance));

        // A save added while the screen is open must appear without reopening it, so the test
        // waits until the adapter counts two rows.
        HubDb.insertOrUpdateMapObject(app().getContentResolver(), new MapObject(1101, "Our flat", 48.20, 16.36, true), false);
        await(() -> list.getAdapter().getCount() == 2);

        // The list's child views exist only after Robolectric lays out its items; without this,
        // getChildAt(0) would be null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent detail = shadowOf(saves.get()).getNextStartedActivity();
        assertEquals(PoiDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen learns which screen opened it from this extra.
        assertEquals("saves", detail.getStringExtra("EXTRA_CAME_FROM"));
    }

    /**
     * Network location is enabled before anything starts, and the fix 48.2085, 16.3731 is given
     * once the map screen runs.
     */
    private MapActivity startLocatedInVienna() throws Exception {
        enableNetworkLocation();
        startService();
        download(1101, true, false);
        MapActivity map = startApp();
        locate(48.2085, 16.3731);
        return map;
    }

    @Test
    public void settingsChangeUnitsEverywhereKeepTheSwitchesAndShowTheRenderer() throws Exception {
        // The flat is saved before the app starts, so it is the only save, and its distance is
        // read in the new unit at the end.
        HubDb.insertOrUpdateMapObject(app().getContentResolver(), new MapObject(1101, "Our flat", 48.20, 16.36, true), false);
        MapActivity map = startLocatedInVienna();
        ActivityController<SettingsActivity> screen = fromMenu(map, R.id.menu_settings, SettingsActivity.class);
        SettingsActivity settings = screen.get();
        // The renderer version shown in settings must match the version name MapRendererGL
        // reports.
        assertEquals("Map renderer: stand-in 1.0", ((TextView) settings.findViewById(R.id.settings_tv_map_render_version)).getText().toString());

        // community, rate, tracking, map only, units, copyright
        ViewGroup units = (ViewGroup) items(settings).getChildAt(4);
        assertEquals(settings.getString(R.string.unit_metric), sub(units));
        units.performClick();
        AlertDialog choice = (AlertDialog) latestDialog();
        // Checking item 1 and confirming switches metric to imperial; idle lets the change reach
        // the row's subtitle.
        choice.getListView().setItemChecked(1, true);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(settings.getString(R.string.unit_imperial), sub(units));

        // Tracking is read first, so the test holds for either default: one click must flip it.
        boolean tracking = PreferenceHelper.getInstance(settings).isUserTrackingEnabled();
        items(settings).getChildAt(2).performClick();
        items(settings).getChildAt(3).performClick();
        // The preferences are read only after the screen is paused, so the checks cover what the
        // screen has stored by then.
        screen.pause();
        assertEquals(!tracking, PreferenceHelper.getInstance(settings).isUserTrackingEnabled());
        assertFalse(PreferenceHelper.getInstance(settings).isDownloadMapOnlyEnabled());

        ActivityController<SavesActivity> saves = fromMenu(map, R.id.menu_bookmarks, SavesActivity.class);
        // The flat at 48.20, 16.36 lies 0.0085 degrees of latitude (about 945 m) and 0.0131
        // degrees of longitude (about 972 m at this latitude) from the fix. That is some 1.36 km,
        // which shows as 0.8 mi once imperial units are on.
        assertEquals(List.of("0.8 mi - "), texts((ListView) saves.get().findViewById(R.id.saves_list), R.id.item_list_save_tv_distance));
    }

    @Test
    public void settingsLinkToTheStoreCommunityCopyrightAndTheHiddenHubId() throws Exception {
        // A browser is installed first, so the outside links below have an activity to open them.
        installBrowser();
        MapActivity map = startApp();
        SettingsActivity settings = fromMenu(map, R.id.menu_settings, SettingsActivity.class).get();

        items(settings).getChildAt(1).performClick();
        // The rate row opens the store page of the full app's package.
        assertEquals("http://market.android.com/details?id=" + Const.PACKAGENAME_CMTGPLAYFULL,
                shadowOf(settings).getNextStartedActivity().getDataString());

        items(settings).getChildAt(5).performClick();
        Intent copyright = shadowOf(settings).getNextStartedActivity();
        assertEquals(ViewHelpActivity.class.getName(), copyright.getComponent().getClassName());
        ViewHelpActivity page = Robolectric.buildActivity(ViewHelpActivity.class, copyright).setup().get();
        assertEquals("file:///android_asset/help/en/copyright.html", shadowOf((WebView) find(page.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        // The logo is clicked five times; after the fifth click a dialog shows the hub's user id.
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.settings_iv_ulmonlogo).performClick();
        }
        assertEquals("Hub ID: " + ElbedorHub.getInstance().peekUserId(), shadowOf((AlertDialog) latestDialog()).getMessage().toString());

        items(settings).getChildAt(0).performClick();
        Intent communityIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsCommunityActivity.class.getName(), communityIntent.getComponent().getClassName());
        SettingsCommunityActivity community = Robolectric.buildActivity(SettingsCommunityActivity.class, communityIntent).setup().get();
        ViewGroup links = items(community);
        // The community screen lists its links in the same container; its first and second rows
        // open the two social pages.
        links.getChildAt(0).performClick();
        assertEquals("https://www.facebook.com/exampleapp", shadowOf(community).getNextStartedActivity().getDataString());
        links.getChildAt(1).performClick();
        assertEquals("https://mobile.twitter.com/exampleapp", shadowOf(community).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpListsItsTopicsWhichOpenTheirPage() throws Exception {
        MapActivity map = startApp();
        ListHelpActivity help = fromMenu(map, R.id.menu_help, ListHelpActivity.class).get();
        ListView topics = (ListView) help.findViewById(R.id.list_help_list);
        // The topic titles are read from the standard text1 view, in list order.
        assertEquals(List.of("Guides", "The map", "Searching a guide", "Saved places", "Copyright"), texts(topics, android.R.id.text1));
        // Position 1, the second topic, opens the 02_map page, so the list position and the page
        // file's number differ by one.
        topics.performItemClick(topics.getChildAt(1), 1, 1);
        Intent page = shadowOf(help).getNextStartedActivity();
        ViewHelpActivity view = Robolectric.buildActivity(ViewHelpActivity.class, page).setup().get();
        assertEquals("file:///android_asset/help/en/02_map.html", shadowOf((WebView) find(view.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void aWebPageLoadsItsAddressAndItsStoreLinkOpensTheBuyDialog() throws Exception {
        // The page is opened directly with its address and action-bar title, without passing
        // through another screen.
        Intent open = new Intent(app(), WebViewActivity.class).putExtra(Const.EXTRA_WEBVIEW_URL, server.getBaseUrl() + "/offer.html")
                .putExtra(Const.EXTRA_ACTIONBAR_TITLE, "Your offer");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        assertEquals(server.getBaseUrl() + "/offer.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Your offer", page.getTitle().toString());

        // Returning true means the screen takes over the openiap link: instead of loading it, it
        // shows the buy dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "openiap://offer_page"));
        assertEquals(page.getString(R.string.buy_plus_title), shadowOf((AlertDialog) latestDialog()).getTitle().toString());
        // a link that is no valid URI is left to the page
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.getBaseUrl() + "/offer.html?q=a b"));
    }
}
