/*
 * Tests the single-guide start. With no guide on the device, the app offers map 1201, titled Goa,
 * downloads the chosen part and centres on it. With the map but no articles, it offers the
 * articles. Its update link opens an outside page. The private shadowOf accepts only an
 * AlertDialog, so the map screen's shadow is reached through the full Robolectric name.
 */
package com.elbedor.android.lib.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.ui.AppScreens;
import com.elbedor.android.lib.ui.activities.MapActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GuideAppStartTest extends AppScreens {

    @Test
    public void theGuideAppOffersItsGuideAndShowsItOnceDownloaded() throws Exception {
        startService();
        startApp();
        assertTrue(isDrawerOpen());
        AlertDialog offer = (AlertDialog) latestDialog();
        assertEquals("Goa", shadowOf(offer).getTitle().toString());
        ((ListView) offer.findViewById(R.id.list)).setItemChecked(1, true);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The download reports completion by broadcast. Once that is seen, idle runs the follow-up
        // work, and followMapScreen takes the screen the app went on to start.
        await(() -> lastBroadcast("download_map.download_done", 1201) != null);
        idle();
        followMapScreen();
        assertEquals(1201, mapScreen.get().getMapFragment().getCenterMapId());
        closeDrawer();
        assertEquals("Goa", title().toString());
        assertFalse(MapProvider.getInstance().isWikiAvailable(1201));

        // having chosen the map alone, the user is not asked for the articles on the next start
        Dialog before = latestDialog();
        startApp();
        // The same dialog object as before the second start means no new dialog was shown.
        assertEquals(before, latestDialog());
    }

    @Test
    public void theGuideWithoutArticlesOffersThemAtStart() throws Exception {
        startService();
        download(1201, true, false);
        MapActivity map = startApp();
        assertEquals("Goa", title().toString());
        AlertDialog offer = (AlertDialog) latestDialog();
        assertTrue(shadowOf(offer).getMessage().toString().startsWith(map.getString(R.string.guide_no_wiki)));
        // Confirming the offer fetches the articles, which arrive asynchronously, hence the await.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> MapProvider.getInstance().isWikiAvailable(1201));
    }

    private static ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }

    @Test
    public void theUpdateLinkUpsellsTheFullAppInTheStore() throws Exception {
        installBrowser();
        MapActivity map = startApp();
        click(map, R.id.drawer_single_guide_tv_update_now);
        assertEquals("https://app.adjust.io/7dfl1p?adgroup=playgoa", org.robolectric.Shadows.shadowOf(map).getNextStartedActivity().getDataString());
    }
}
