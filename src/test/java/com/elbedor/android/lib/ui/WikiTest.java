/*
 * Follows an article screen from a place's detail screen through links, its contents list and a
 * recreation. The WebViewClient is driven by hand: shouldOverrideUrlLoading,
 * shouldInterceptRequest and onPageFinished are called in the order a loading WebView would call
 * them, because Robolectric's WebView runs no pages. The contents list is filled by feeding the
 * page's toc block to the TocProcessor interface. chooseHeading then goes through ViewTocActivity
 * and back as a result the article screen receives.
 */
package com.elbedor.android.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.activities.ViewTocActivity;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;
import com.elbedor.android.lib.ui.fragments.ViewWikiFragment;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class WikiTest extends AppScreens {

    /**
     * Builds the request shouldInterceptRequest receives: a main-frame GET with a gesture, no
     * redirect and null headers, carrying only the given address.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    @Test
    public void anArticleLinksToOthersAndItsContentsJumpToAHeading() throws Exception {
        startService();
        // Unlike the other download calls, this one passes true as its third argument, and the
        // article then loads from the local wiki directory.
        download(1101, true, true);
        MapObject cathedral = new MapObject(1101, PoiProvider.getInstance().getPoi(1101, 11011), null, null, false);
        PoiDetailActivity detail = Robolectric.buildActivity(PoiDetailActivity.class, new Intent(app(), PoiDetailActivity.class)
                .putExtra("EXTRA_CURRENT_MAP_ID", 1101).putExtra("EXTRA_MAP_OBJECT", cathedral)).setup().get();
        // The small guide action on the detail screen starts the article screen; its intent is
        // taken and built.
        detail.findViewById(R.id.poi_detail_tv_guide_action_small).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        ActivityController<ViewWikiActivity> wikiScreen = Robolectric.buildActivity(ViewWikiActivity.class, open).setup();
        ViewWikiActivity wiki = wikiScreen.get();
        // Lets the screen finish its posted work, so the first article has loaded before its
        // address is read.
        idle();
        WebView web = (WebView) wiki.findViewById(R.id.fragment_viewwiki_web);
        // Articles sit in a folder named after the map id plus "_en", under the local wiki
        // directory.
        String dir = "file://" + MapProvider.getInstance().getLocalWikiDirectoryPath() + "/1101_en/";
        assertEquals(dir + "St._Stephen_s_Cathedral.html", shadowOf(web).getLastLoadedUrl());

        // a link to another article is served from the downloaded articles, and the screen follows it
        WebViewClient client = shadowOf(web).getWebViewClient();
        String palace = dir + "Sch_nbrunn_Palace.html";
        // True means the client handled the link itself, by loading the local file into the same
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, palace));
        assertEquals(palace, shadowOf(web).getLastLoadedUrl());
        // The intercepted response is read as UTF-8; it must hold the article's heading and no
        // srcset attribute.
        WebResourceResponse page = client.shouldInterceptRequest(web, request(palace));
        String html = IOUtils.toString(page.getData(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<h1>Schönbrunn Palace</h1>"));
        assertFalse(html.contains("srcset"));
        // After onPageFinished, the fragment's map object is the palace's place, with poi id
        // 11014.
        client.onPageFinished(web, palace);
        ViewWikiFragment article = (ViewWikiFragment) wiki.getFragmentManager().findFragmentById(R.id.viewwiki_container);
        MapObject shown = article.getMapObject();
        assertEquals(11014, shown.getPoiId());

        // the page hands its contents to the screen (the WebView runs the page's script)
        String file = new String(Files.readAllBytes(new File(MapProvider.getInstance().getLocalWikiDirectoryPath() + "/1101_en/Sch_nbrunn_Palace.html").toPath()), StandardCharsets.UTF_8);
        // The offset 14 is the length of the toc's opening div tag, so the substring starts right
        // after that tag and ends at the first closing div that follows it.
        String toc = file.substring(file.indexOf("<div id=\"toc\">") + 14, file.indexOf("</div>", file.indexOf("<div id=\"toc\">")));
        Object processor = shadowOf(web).getJavascriptInterface("TocProcessor");
        // The interface object is typed only as Object here, so process is called through
        // reflection.
        processor.getClass().getMethod("process", String.class).invoke(processor, toc);

        // a WebView's address stays the page's after a script runs; Robolectric's reports the script
        web.loadUrl(palace);
        chooseHeading(wiki, 1, "Architecture");
        assertEquals(palace + "#Architecture", shadowOf(web).getLastLoadedUrl());
        chooseHeading(wiki, 2, "Visiting");
        assertEquals(palace + "#Visiting", shadowOf(web).getLastLoadedUrl());

        // turned, the screen is made anew: it keeps its article, its contents jump and its map
        wiki = wikiScreen.recreate().get();
        web = (WebView) wiki.findViewById(R.id.fragment_viewwiki_web);
        // A contents result carrying only the History anchor goes straight to the new screen,
        // whose WebView address must then end with that anchor.
        shadowOf(wiki).receiveResult(new Intent(wiki, ViewTocActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(ViewWikiActivity.EXTRA_WIKI_ANCHOR, "History"));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("#History"));
        shadowOf(wiki).clickMenuItem(R.id.menu_frag_showmap);
        // The show-map menu item starts the map screen focused on the article's guide, 1101.
        assertEquals(1101, shadowOf(wiki).getNextStartedActivity().getIntExtra("EXTRA_FOCUS_MAP_ID", 0));
    }

    /**
     * Opens the contents screen from the menu, builds it from the started intent and picks one of
     * its three headings. Picking a row finishes the contents screen, and its result code and
     * intent are handed back to the article screen, which then loads the page address plus the
     * heading anchor.
     */
    private static void chooseHeading(ViewWikiActivity wiki, int position, String title) {
        shadowOf(wiki).clickMenuItem(R.id.menu_frag_toc);
        Intent contentsIntent = shadowOf(wiki).getNextStartedActivityForResult().intent;
        assertEquals(ViewTocActivity.class.getName(), contentsIntent.getComponent().getClassName());
        Activity contents = Robolectric.buildActivity(ViewTocActivity.class, contentsIntent).setup().get();
        ListView headings = find(contents.getWindow().getDecorView(), ListView.class);
        // Lays out the rows so getChildAt returns views.
        shadowOf(headings).populateItems();
        assertEquals(3, headings.getChildCount());
        assertEquals(title, find(headings.getChildAt(position), TextView.class).getText().toString());
        headings.performItemClick(headings.getChildAt(position), position, position);
        assertTrue(contents.isFinishing());
        // Robolectric does not pass a finished activity's result back on its own, so it is handed
        // over here.
        shadowOf(wiki).receiveResult(contentsIntent, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
    }
}
