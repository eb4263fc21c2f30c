package com.elbedor.android.lib.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.exceptions.ElbedorException;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.model.WikipediaEntry;
import com.elbedor.android.lib.ui.activities.ViewWikiActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ViewWikiFragment extends UlmFragment {
    private static final String ARG_MAP_OBJECT = "ARG_MAP_OBJECT";
    private static final String ARG_CURRENT_MAP_ID = "ARG_CURRENT_MAP_ID";
    private int currentMapId;
    private MapObject mapObject;
    private WebView webView;
    private static final String WIKI_IMAGE_DIR = "/images/";
    // written by the page script's thread, read on the main thread
    private volatile String tocHtml;
    private String baseUrl = null;

    /**
     * The values go into the argument Bundle so they survive recreation of the fragment;
     * onCreateView reads them back from there.
     */
    public static ViewWikiFragment newInstance(int currentMapId, MapObject wikiEntry) {
        ViewWikiFragment frag = new ViewWikiFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_MAP_ID, currentMapId);
        args.putParcelable(ARG_MAP_OBJECT, wikiEntry);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("ViewWikiFragment.onCreateView");
        final View result = inflater.inflate(R.layout.viewwiki_fragment, container, false);
        // Top padding equal to the status-bar inset reported by the tint manager keeps the page
        // below the bar.
        result.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, 0);

        // Falls back to map id 0 when no id was passed.
        currentMapId = getArguments().getInt(ARG_CURRENT_MAP_ID, 0);
        mapObject = getArguments().getParcelable(ARG_MAP_OBJECT);

        webView = result.findViewById(R.id.fragment_viewwiki_web);
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(false);

        settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);

        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        // JavaScript must be on for the "javascript:" call in onPageFinished, and the interface
        // name "TocProcessor" must match window.TocProcessor used in that script.
        webView.getSettings().setJavaScriptEnabled(true);

        WebViewClient wvClient = new Client();

        webView.addJavascriptInterface(new TocProcessor(), "TocProcessor");

        webView.setWebViewClient(wvClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        try {
            String wikiDirName = MapProvider.getInstance().getLocalizedWikiDirectoryName(mapObject.getBestMatchingMapId());
            baseUrl = getUrlPrefix() + wikiDirName + "/";
        } catch (NotAvailableException e) {
            e.printStackTrace();
        }
        webView.loadUrl(baseUrl + mapObject.getWikipediaEntryUri());
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("ViewWikiFragment.onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * True only once the script run in onPageFinished has delivered a non-empty table of contents;
     * onPageStarted clears it again for every new page.
     */
    public boolean hasToc() {
        return StringHelper.isNotEmpty(tocHtml);
    }

    public String getTocHtml() {
        return tocHtml;
    }

    public MapObject getMapObject() {
        return mapObject;
    }

    private String getUrlPrefix() {
        Logger.d("ViewWikiFragment.getUrlPrefix");
        String tmpUrl;
        try {
            tmpUrl = "file://" + MapProvider.getInstance().getLocalWikiDirectoryPath() + "/";
        } catch (NotAvailableException e) {
            GoogleAnalyticsTracking.exception(e,false);
            Logger.e("ViewWikiFragment.getUrlPrefix", e);
            tmpUrl = "";
        }
        return tmpUrl;
    }

    /**
     * Sets "#anchor" as the current URL's anchor, in place of one it has. For example, anchor
     * "History" on "page.html#History" skips the reload.
     */
    public void loadAnchor(final String anchor) {
        Logger.v("ViewWikiFragment.loadAnchor", "loading anchor:" + anchor + " current url:"+webView.getUrl());
        String url = webView.getUrl();
        if(StringHelper.isNotEmpty(url) && url.contains("#"+anchor)) {
            Logger.d("ViewWikiFragment.loadAnchor", "anchor already set, skipping.");
        } else {
            // replaceFirst("#.*", "") cuts everything from the first '#', so "page.html#Intro"
            // with anchor "History" becomes "page.html#History".
            webView.loadUrl(url.replaceFirst("#.*", "") + "#" + anchor);
        }
    }

    /**
     * Back navigation follows the WebView's own history, so the activity can step back through
     * visited wiki pages before leaving.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }
    
    public void goBack(){
        Logger.d("ViewWikiFragment.goBack");
        webView.goBack();
    }

    public class TocProcessor {
        @JavascriptInterface
        public void process(String html) {
            tocHtml = html;

        }
    }

    private class Client extends WebViewClient {

    	@SuppressWarnings("deprecation")
		private WebResourceResponse myShouldInterceptRequest(String url) {
            if(url.contains(WIKI_IMAGE_DIR)) {
                String file = url.substring(url.indexOf(WIKI_IMAGE_DIR) + WIKI_IMAGE_DIR.length());
                file = StringHelper.decodeWebViewUrl(file);
                if(StringHelper.isNotEmpty(file)) {
                    String newFile = StringHelper.getWikiFileName(file, false);
                    if(!file.equals(newFile)) {
                        Logger.d("ViewWikiFragment.myShouldInterceptRequest", "new:" + newFile + ", old:" + file + ", url:" +url);
                        try {
                            String filepath = MapProvider.getInstance().getLocalLocalizedWikiDirectoryPath(mapObject.getBestMatchingMapId()) + "/" + WIKI_IMAGE_DIR + "/" + newFile;
                            String ext = URLConnection.guessContentTypeFromName(url);
                            InputStream imgInput = new FileInputStream(filepath);
                            return new WebResourceResponse(ext, null, imgInput);
                        } catch (Exception e) {
                            GoogleAnalyticsTracking.exception(e,false);
                            Logger.e("ViewWikiFragment.myShouldInterceptRequest", e);
                        }
                    }
                }
            } else if (url.contains(".html")) {
                try {
                    String fileName = url.substring(url.lastIndexOf("/") +1);
                    fileName = StringHelper.decodeWebViewUrl(fileName);
                    String newFile = StringHelper.getWikiFileName(fileName, false);
                    String newUrl = baseUrl + newFile;
                    URL myurl = new URL(newUrl);

                    URLConnection connection = myurl.openConnection();

                    InputStream input = connection.getInputStream();

                    // The buffer is sized from the reported content length, and the loop repeats
                    // because one read may return fewer bytes; for example, 10000 bytes might
                    // arrive as 8192 and then 1808, and the loop ends early if the stream ends.
                    byte[] buffer = new byte[connection.getContentLength()];
                    int size = 0;
                    int len = buffer.length;
                    while (len > 0) {
                        int readed = input.read(buffer, size, len);
                        if (readed != -1) {
                            size += readed;
                            len -= readed;
                        } else
                            break;
                    }
                    String html = new String(buffer);

                    input.close();

                    // rename srcset so the WebView does not pick alternative image sources
                    html = html.replaceAll("srcset", "sauceset");

                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(html.getBytes()));
                } catch (IOException e) {
                    Logger.e("ViewWikiFragment.WebViewClient.shouldInterceptRequest", e);
                }
            }
            return null;

        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The String overload works only below Lollipop and the WebResourceRequest overload
            // only from Lollipop on, so each request passes through myShouldInterceptRequest once,
            // whichever overload the system calls.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                return myShouldInterceptRequest(url);
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                return myShouldInterceptRequest(request.getUrl().toString());
            }
            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view == null || url == null) {
                return;
            }
            Activity activity = getActivity();
            // Nothing happens unless the host is a ViewWikiActivity that is not finishing, because
            // the code below needs its content resolver and menu.
            if(activity instanceof ViewWikiActivity && !activity.isFinishing()) {
            
            // The file name after the last '/' identifies the POI; for example,
            // ".../wiki/en/Ulm.html" gives "Ulm.html". If a POI matches for currentMapId,
            // mapObject is reloaded from HubDb or built from the POI and its wiki entry, so
            // getMapObject follows in-page navigation.
            String htmlFileName = url.substring(url.lastIndexOf('/') + 1);

            if(htmlFileName.endsWith(".html")) {
                Logger.d("ViewWikiFragment.onPageFinished", "We need to load last POI:" + htmlFileName + ", mapid:" + currentMapId);
                SortedPoi poi = PoiProvider.getInstance(activity).getPoiByFilename(currentMapId, htmlFileName);
                if(null != poi && poi.poi != null) {
                    try {
                        WikipediaEntry wikiEntry = PoiProvider.getInstance(activity).getWikipediaEntry(currentMapId, poi.poi.getId(), null);
                        mapObject = HubDb.queryMapObjectByPoiId(activity.getContentResolver(), currentMapId, poi.poi.getId());
                        if(mapObject == null) {
                            mapObject = new MapObject(currentMapId, poi.poi, null, wikiEntry, false);
                        } else {
                            mapObject.setWiki(wikiEntry.getId(), wikiEntry);
                        }
                    } catch (ElbedorException e) {
                        Logger.w("ViewWikiFragment.MyWebViewClient.onPageFinished", e);
                    }
                    Logger.d("ViewWikiFragment.onPageFinished", "set poi id:" + poi.poi.getId());
                } else {
                    Logger.d("ViewWikiFragment.onPageFinished", "no poi found");
                }
            }
            // The innerHTML of element 'toc' reaches TocProcessor.process asynchronously, so
            // tocHtml is filled only after this call has returned.
            view.loadUrl("javascript:window.TocProcessor.process(document.getElementById('toc').innerHTML);");

            ((ViewWikiActivity)activity).updateOptionsMenu();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Clearing here makes hasToc false for the new page until its own script reports back.
            tocHtml = null;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            // handled here, so the WebView does not load it a second time
            return true;
        }
    }
}
