/*
 * Checks the place detail screen for places of downloaded guides: facts and links, pictures,
 * advice, booking, labels and saving, renaming a dropped pin, addresses, and articles fetched on
 * demand. Each test first downloads a guide, through vienna or download. It then calls open, which
 * builds PoiDetailActivity from an intent carrying the place and fills the detail field that the
 * text, labels and picturesShown helpers read. Actions are checked through started intents,
 * dialogs and HubDb rows. Asynchronous work, such as hub pictures or article downloads, is awaited
 * before assertions.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.ViewRatingsActivity;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;
import com.elbedor.android.lib.ui.views.FloatingLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class PoiDetailTest extends AppScreens {

    private PoiDetailActivity detail;

    /**
     * Uses the place's first map id as the current map and marks the screen as opened from the
     * map; the activity is stored in detail as well as returned.
     */
    private PoiDetailActivity open(MapObject place) throws Exception {
        Intent intent = new Intent(app(), PoiDetailActivity.class).putExtra("EXTRA_CURRENT_MAP_ID", place.getMapIds().get(0))
                .putExtra("EXTRA_MAP_OBJECT", place).putExtra("EXTRA_CAME_FROM", "map");
        ActivityController<PoiDetailActivity> screen = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup();
        detail = screen.get();
        idle();
        return detail;
    }

    /**
     * Wraps a poi of guide 1101 in an unsaved MapObject for open.
     */
    private MapObject place(long poiId) throws Exception {
        return new MapObject(1101, PoiProvider.getInstance().getPoi(1101, poiId), null, null, false);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Whether the pager shows the place's pictures instead of its category image.
     */
    private boolean picturesShown() {
        return detail.findViewById(R.id.rl_poi_detail_pager).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.iv_poi_detail_image_default).getVisibility() == View.GONE;
    }

    /**
     * Starts the service and downloads guide 1101; articles decides whether its articles come too,
     * and the on-demand article test passes false.
     */
    private void vienna(boolean articles) throws Exception {
        startService();
        download(1101, true, articles);
    }

    @Test
    public void aPlaceShowsItsFactsAdviceAndLinks() throws Exception {
        vienna(false);
        installBrowser();
        open(place(11013));
        assertEquals("Café Central", text(R.id.poi_detail_tv_poi_name));
        assertEquals("Café", text(R.id.poi_detail_tv_poi_type));
        assertEquals("Innere Stadt", text(R.id.poi_detail_tv_address_value));
        ViewGroup information = (ViewGroup) detail.findViewById(R.id.poi_detail_ll_information);
        assertEquals(View.VISIBLE, information.getVisibility());
        StringBuilder facts = new StringBuilder();
        View website = null;
        // Row 0 is skipped; each later row adds its sub text and a bar, and the ternary keeps the
        // first such row, the website, for the click below.
        for (int i = 1; i < information.getChildCount(); i++) {
            View row = information.getChildAt(i);
            facts.append(((TextView) row.findViewById(R.id.view_poi_information_tv_sub)).getText()).append('|');
            website = website == null ? row : website;
        }
        assertEquals("www.cafecentral.example|+43 1 5333763|Mo-Sa 07:30-22:00|Viennese|", facts.toString());
        // Clicking the website row opens the shown address with http added in front.
        website.performClick();
        assertEquals("http://www.cafecentral.example", shadowOf(detail).getNextStartedActivity().getDataString());

        // one piece of advice, no article
        assertEquals(View.GONE, detail.findViewById(R.id.poi_detail_tv_traveler_advice_view_more).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.poi_detail_ll_guide).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.poi_detail_ll_rooms).getVisibility());
        // no pictures: the category image stays
        assertFalse(picturesShown());
    }

    @Test
    public void theHubsPicturesFillThePagerAndAllAdviceIsListed() throws Exception {
        vienna(false);
        open(place(11011));
        // Hub pictures arrive asynchronously; once the pager replaces the category image, the
        // counter reads 1/2 for the first of two pictures.
        await(() -> text(R.id.poi_detail_tv_indicator_image_count).equals("1/2") && picturesShown());
        assertEquals("The mother church of Vienna, with its roof of coloured tiles.", text(R.id.poi_detail_tv_guide_summary_small));

        // There are two pieces of advice, so view more is shown, and the ratings list it opens
        // holds both users.
        detail.findViewById(R.id.poi_detail_tv_traveler_advice_view_more).performClick();
        Intent ratings = shadowOf(detail).getNextStartedActivity();
        assertEquals(ViewRatingsActivity.class.getName(), ratings.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(ViewRatingsActivity.class, ratings).setup().get();
        assertEquals(2, ((ViewGroup) list.findViewById(R.id.viewratings_fragment_users)).getChildCount());
    }

    @Test
    public void aBookableHotelShowsItsRoomsAndBookingPictures() throws Exception {
        vienna(false);
        installBrowser();
        open(place(11012));
        await(() -> text(R.id.poi_detail_tv_indicator_image_count).equals("1/1") && picturesShown());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.poi_detail_ll_rooms).getVisibility());
        // Book now opens the hotel's page on the booking site.
        detail.findViewById(R.id.poi_detail_btn_book_now).performClick();
        String booking = shadowOf(detail).getNextStartedActivity().getDataString();
        assertTrue(booking, booking.contains("booking.com/hotel/at/sacher-wien.html"));
    }

    private FloatingLayout labels() {
        return (FloatingLayout) detail.findViewById(R.id.poi_detail_floating_layout);
    }

    /**
     * "Create new label" at the end of the labels, with the names typed into its dialog.
     */
    private void createLabels(String names) {
        // The last child of the floating layout is the add-label footer; the names go into the
        // dialog's EditText and are confirmed with the positive button.
        labels().getChildAt(labels().getChildCount() - 1).performClick();
        AlertDialog add = (AlertDialog) latestDialog();
        ((EditText) add.findViewById(R.id.et)).setText(names);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tickingALabelSavesThePlaceAndNewLabelsAreLinked() throws Exception {
        vienna(false);
        // The label's row id comes back as the last path segment of the insert uri.
        long coffee = Long.parseLong(HubDb.insertOrUpdateLabel(app().getContentResolver(), new Label("Coffee", false), false).getLastPathSegment());
        open(place(11013));
        // header "Save", one label, footer "add label"
        assertEquals(3, labels().getChildCount());
        // Ticking child 1, the Coffee label, saves the place and links that label to it.
        labels().getChildAt(1).performClick();
        MapObject saved = HubDb.queryMapObjectByPoiId(app().getContentResolver(), 1101, 11013);
        assertTrue(saved.isSaved());
        assertTrue(HubDb.isMapObjectLabelActive(app().getContentResolver(), saved.getId(), coffee));

        // The two comma-separated names add two labels beside Coffee, three in all, and all three
        // must be linked to the saved place.
        createLabels("Vienna, Cake ");
        List<Label> all = HubDb.queryLabels(app().getContentResolver());
        assertEquals(3, all.size());
        for (Label label : all) {
            assertTrue(label.getName(), HubDb.isMapObjectLabelActive(app().getContentResolver(), saved.getId(), label.getId()));
        }

        // Unticking Coffee unlinks only that label; child 0, the Save header, then unsaves the
        // place.
        labels().getChildAt(1).performClick();
        assertFalse(HubDb.isMapObjectLabelActive(app().getContentResolver(), saved.getId(), coffee));
        // unsaving the place
        labels().getChildAt(0).performClick();
        assertFalse(HubDb.queryMapObjectByPoiId(app().getContentResolver(), 1101, 11013).isSaved());

        // a new label on a place that is not saved saves it
        open(place(11015));
        // On an unsaved place, new labels save it, and only Baroque and Must see are linked to it,
        // not the labels of the earlier place.
        createLabels("Baroque, Must see");
        MapObject market = HubDb.queryMapObjectByPoiId(app().getContentResolver(), 1101, 11015);
        assertTrue(market.isSaved());
        for (Label label : HubDb.queryLabels(app().getContentResolver())) {
            assertEquals(label.getName(), label.getName().equals("Baroque") || label.getName().equals("Must see"),
                    HubDb.isMapObjectLabelActive(app().getContentResolver(), market.getId(), label.getId()));
        }
    }

    @Test
    public void aDroppedPinIsRenamedAndUnsavingItClosesTheScreen() throws Exception {
        vienna(false);
        MapObject pin = new MapObject(1101, "My saved place", 48.2, 16.36, true);
        // The insert returns the new row id in its uri; setting it on the pin lets the screen and
        // the later query reach the same row.
        pin.setId(Long.parseLong(HubDb.insertOrUpdateMapObject(app().getContentResolver(), pin, false).getLastPathSegment()));
        open(pin);
        assertEquals(detail.getString(R.string.saved_place), text(R.id.poi_detail_tv_poi_type));
        // A dropped pin has no poi, so its type shows the saved-place text and its address reads
        // Vienna.
        assertEquals("Vienna", text(R.id.poi_detail_tv_address_value));

        // Renaming needs the edit menu item first and then the save item, after which the database
        // holds the new name.
        shadowOf(detail).clickMenuItem(R.id.menu_poi_edit);
        ((EditText) detail.findViewById(R.id.poi_detail_et_poi_name)).setText("Our flat");
        shadowOf(detail).clickMenuItem(R.id.menu_poi_save);
        assertEquals("Our flat", HubDb.queryMapObjectById(app().getContentResolver(), 1101, pin.getId()).getName());

        // Unsaving a dropped pin finishes the screen with result code 223.
        detail.findViewById(R.id.poi_detail_btn_save).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(223, shadowOf(detail).getResultCode());
    }

    @Test
    public void anAddressHasNoSaveButton() throws Exception {
        startService();
        download(1102, true, false);
        Poi street = PoiProvider.getInstance().getPoi(1102, 11023);
        // An address of guide 1102 is built from street poi 11023; for such a place the save
        // button is hidden.
        open(new MapObject(1102, street, PoiProvider.getInstance().getAddress(1102, street, 2), null, false));
        assertEquals(View.GONE, detail.findViewById(R.id.poi_detail_btn_save).getVisibility());
    }

    @Test
    public void missingArticlesAreDownloadedOnDemandAndThenRead() throws Exception {
        vienna(false);
        open(place(11011));
        // The guide was downloaded without articles, so reading opens the big guide block and asks
        // to download them; the positive button starts the download.
        detail.findViewById(R.id.poi_detail_tv_guide_action_small).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.poi_detail_ll_guide_big).getVisibility());
        detail.findViewById(R.id.poi_detail_tv_guide_action_big).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done once the download-done broadcast for 1101 has been sent and the action text reads
        // read more.
        await(() -> lastBroadcast("download_map.download_done", 1101) != null && text(R.id.poi_detail_tv_guide_action_big).equals(detail.getString(R.string.poi_read_more)));
        assertTrue(MapProvider.getInstance().isWikiAvailable(1101));

        // With the articles now present, the same button opens ViewWikiActivity with the place
        // attached.
        detail.findViewById(R.id.poi_detail_tv_guide_action_big).performClick();
        Intent article = shadowOf(detail).getNextStartedActivity();
        assertEquals(ViewWikiActivity.class.getName(), article.getComponent().getClassName());
        assertNotNull(article.getParcelableExtra(ViewWikiActivity.EXTRA_MAP_OBJECT));
    }
}
