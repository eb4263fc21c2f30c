/*
 * Drives the map screen's navigation drawer: the list of my guides, download progress, failure and
 * cancellation, each row's options menu, nearby guides from the hub, the catalogue buttons and the
 * redeem dialog. Each test starts the app through AppScreens and keeps the screen in map. myGuides
 * reads the current rows every time it is called, so tests call it again after each change.
 * Downloads and hub calls finish later against the test server, so tests wait for broadcasts or
 * MapProvider state rather than asserting at once.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.views.DrawerMyGuideView;
import com.elbedor.android.lib.ui.views.DrawerNearbyGuideView;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DrawerTest extends AppScreens {

    /**
     * The map screen of the current test, set from startApp.
     */
    private MapActivity map;

    /**
     * Every child of the my-guides layout is cast to DrawerMyGuideView, in layout order.
     */
    private List<DrawerMyGuideView> myGuides() {
        LinearLayout list = (LinearLayout) map.findViewById(R.id.drawer_ll_my_guides_list);
        List<DrawerMyGuideView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((DrawerMyGuideView) list.getChildAt(i));
        }
        return rows;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.drawer_tv_title)).getText().toString();
    }

    private static String status(View row) {
        View status = row.findViewById(R.id.drawer_ll_status);
        // Gives an empty string when the status block is hidden, so a row without a state compares
        // equal to "".
        return status.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.drawer_tv_status)).getText().toString() : "";
    }

    private void openDrawer() {
        map.openDrawer();
        drawerFrames();
    }

    /**
     * Picks an item of a row's options menu.
     */
    private void choose(DrawerMyGuideView row, int item) throws Exception {
        row.findViewById(R.id.drawer_iv_options).performClick();
        // popupMenu is a private field of DrawerMyGuideView and is read by reflection after the
        // click on the options icon.
        Field popup = DrawerMyGuideView.class.getDeclaredField("popupMenu");
        popup.setAccessible(true);
        PopupMenu menu = (PopupMenu) popup.get(row);
        // The item must be visible in the menu, otherwise the test fails before acting.
        assertTrue(menu.getMenu().findItem(item).isVisible());
        // performIdentifierAction runs the item's handler as a tap on it would.
        menu.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void myGuidesAreListedByNameWithTheShownOneSelectedAndOpenAnother() throws Exception {
        startService();
        download(1103, true, false);
        download(1101, true, false);
        map = startApp();
        assertEquals(1101, map.getMapFragment().getCenterMapId());
        openDrawer();
        List<DrawerMyGuideView> rows = myGuides();
        // Rows are listed by name, Berlin before Vienna, whatever the download order.
        assertEquals("Berlin", name(rows.get(0)));
        assertEquals("Vienna", name(rows.get(1)));
        assertTrue(rows.get(1).isSelected());
        assertFalse(rows.get(0).isSelected());

        // Tapping a row starts a map screen intent, which followMapScreen delivers to the running
        // screen.
        rows.get(0).performClick();
        drawerFrames();
        followMapScreen();
        assertEquals(1103, map.getMapFragment().getCenterMapId());
        assertEquals("Berlin", title().toString());
        assertTrue(myGuides().get(0).isSelected());
    }

    @Test
    public void aGuideChosenInTheCatalogueShowsItsDownloadAndOpensWhenDone() throws Exception {
        startService();
        // Each download chunk is delayed by 100 ms, so the downloading state stays long enough to
        // be seen.
        server.setDownloadChunkDelay(100);
        map = startApp();
        click(map, R.id.drawer_tv_browse);
        Intent chosen = new Intent().putExtra("extra_map_id", 1103).putExtra("extra_load_map", true).putExtra("extra_load_wiki", false);
        // Answers the browse request with the result the catalogue would give: guide 1103, with
        // extra_load_map true and extra_load_wiki false.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);
        assertEquals("Berlin", name(myGuides().get(0)));
        await(() -> status(myGuides().get(0)).equals(map.getString(R.string.drawer_item_state_downloading)));
        // while it downloads its options stay hidden, also when the drawer is brought up to date
        map.refreshUI();
        assertEquals(View.GONE, myGuides().get(0).findViewById(R.id.drawer_iv_options).getVisibility());

        await(() -> lastBroadcast("download_map.download_done", 1103) != null);
        // The status clears once the download is done, after which the map screen is moved to the
        // new guide.
        await(() -> status(myGuides().get(0)).isEmpty());
        followMapScreen();
        assertEquals(1103, map.getMapFragment().getCenterMapId());
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndATapRetriesIt() throws Exception {
        startService();
        map = startApp();
        map.getDrawerFragment().startGuideDownload(1106, "country_list");
        // The test server makes guide 1106's download end with an error broadcast.
        await(() -> lastBroadcast("download_map.error", 1106) != null);
        idle();
        assertEquals(map.getString(R.string.drawer_item_state_error), status(myGuides().get(0)));
        // Clearing the broadcasts makes the next wait see only the retry's error.
        broadcasts.clear();
        myGuides().get(0).performClick();
        await(() -> lastBroadcast("download_map.error", 1106) != null);
        // The retry fails in the same way and leaves the guide undownloaded.
        assertFalse(MapProvider.getInstance().isMapDownloaded(1106));
    }

    @Test
    public void aCancelledDownloadLeavesTheListForGood() throws Exception {
        startService();
        // At 300 ms per chunk there is time to cancel once the first progress broadcast has
        // arrived.
        server.setDownloadChunkDelay(300);
        map = startApp();
        map.getDrawerFragment().startGuideDownload(1202, "country_list");
        await(() -> lastBroadcast("download_map.progress_update", 1202) != null);
        myGuides().get(0).findViewById(R.id.drawer_iv_cancel_download).performClick();
        await(() -> lastBroadcast("download_map.canceled", 1202) != null);
        // the download ends at its next chunk, which reports no progress, and drops its partial file
        File zip = new File(MapProvider.getInstance().getLocalMapDirectoryPath(), MapProvider.getInstance().getAvailableMap(1202).getZipFileName());
        // The partial file is removed after the cancel broadcast, so the test waits for it.
        await(() -> !zip.exists());
        idle();
        assertTrue(myGuides().isEmpty());
        // The notification with id 55 now shows the cancel text, and its ongoing flag is cleared,
        // so it can be dismissed.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(55);
        assertEquals(map.getString(R.string.not_download_canceled), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void theRowMenuDownloadsArticlesUpdatesAndDeletesWithUndo() throws Exception {
        startService();
        download(1101, true, false);
        download(1104, true, false);
        map = startApp();
        openDrawer();
        // Rows are by name, so Munich's row comes before Vienna's.
        DrawerMyGuideView munich = myGuides().get(0), vienna = myGuides().get(1);

        choose(vienna, R.id.context_download_articles);
        await(() -> MapProvider.getInstance().isWikiAvailable(1101));

        // Munich's guide is replaced by a newer one: confirm, and the new one replaces the old
        choose(munich, R.id.context_update);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the newer guide 1105 is on the device and the old 1104 is gone.
        await(() -> MapProvider.getInstance().isMapDownloaded(1105) && !MapProvider.getInstance().isMapDownloaded(1104));

        DrawerMyGuideView newMunich = myGuides().get(0);
        assertEquals(1105, newMunich.getMapId());
        choose(newMunich, R.id.context_delete);
        // Delete removes the row at once, and undo brings it back.
        assertEquals(1, myGuides().size());
        undoButton().performClick();
        assertEquals(2, myGuides().size());

        choose(myGuides().get(0), R.id.context_delete);
        // With no undo, six seconds of idling are followed by the actual deletion of 1105, while
        // 1101 stays on the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> !MapProvider.getInstance().isMapDownloaded(1105));
        assertTrue(MapProvider.getInstance().isMapDownloaded(1101));
    }

    /**
     * The undo bar is taken as the last child of the content view and its button as the bar's
     * second child, so this lookup depends on the bar being added last.
     */
    private View undoButton() {
        ViewGroup content = (ViewGroup) map.findViewById(android.R.id.content);
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return bar.getChildAt(1);
    }

    @Test
    public void nearbyGuidesComeFromTheHubShowMoreAndDownload() throws Exception {
        startService();
        download(1101, true, false);
        enableNetworkLocation();
        map = startApp();
        // Places the device near Vienna, whose guide is already downloaded.
        locate(48.2, 16.37);

        openDrawer();
        LinearLayout nearby = (LinearLayout) map.findViewById(R.id.drawer_ll_nearby_guides_list);
        // Three nearby guides appear once the hub has answered.
        await(() -> nearby.getChildCount() == 3);
        // my own guide is not offered
        for (int i = 0; i < nearby.getChildCount(); i++) {
            assertTrue(((DrawerNearbyGuideView) nearby.getChildAt(i)).getMapId() != 1101);
        }
        assertEquals(1102, ((DrawerNearbyGuideView) nearby.getChildAt(0)).getMapId());
        click(map, R.id.drawer_tv_more_nearby_guides);
        // "More" adds a fourth guide and then hides itself.
        assertEquals(4, nearby.getChildCount());
        assertEquals(View.GONE, map.findViewById(R.id.drawer_tv_more_nearby_guides).getVisibility());

        nearby.getChildAt(0).performClick();
        // The tapped guide leaves the nearby list when its download starts; once it is done it is
        // the second of my guides.
        assertEquals(3, nearby.getChildCount());
        await(() -> MapProvider.getInstance().isMapDownloaded(1102));
        assertEquals(2, myGuides().size());

        // the hub knows a guide near Reykjavik that the catalogue lacks: a tap on it adds no guide
        locate(64.14, -21.94);
        // The drawer is closed and opened again after the move before the nearby list is checked
        // anew.
        closeDrawer();
        openDrawer();
        await(() -> nearby.getChildCount() == 1 && ((DrawerNearbyGuideView) nearby.getChildAt(0)).getMapId() == 1301);
        nearby.getChildAt(0).performClick();
        assertEquals(2, myGuides().size());
    }

    @Test
    public void browseAndSearchOpenTheCatalogue() throws Exception {
        map = startApp();
        // the tell-a-friend banner belongs to a promotion that has ended
        assertEquals(View.GONE, map.findViewById(R.id.drawer_ll_tyf_banner).getVisibility());
        click(map, R.id.drawer_tv_browse);
        Intent browse = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(AllMapsActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("country_list", browse.getStringExtra("download_map.discover_channel"));

        click(map, R.id.drawer_btn_search);
        Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // The search button starts an ACTION_SEARCH intent with an empty query.
        assertEquals("", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void aRedeemCodeGoesToTheHubWhichRefusesIt() throws Exception {
        map = startApp();
        // The request count is taken beforehand, so the check afterwards sees exactly one more
        // redeem request.
        int before = server.getRequestCount("POST /api/2/voucher/redeem");
        click(map, R.id.drawer_tv_redeem);
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.et)).setText("SUMMER-2026");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits past the progress dialog to the dialog with the hub's answer.
        await(() -> latestDialog() != dialog && !(latestDialog() instanceof android.app.ProgressDialog));
        assertEquals(before + 1, server.getRequestCount("POST /api/2/voucher/redeem"));
        assertEquals(map.getString(R.string.redeem_invalid), shadowOf((AlertDialog) latestDialog()).getMessage().toString());
    }
}
