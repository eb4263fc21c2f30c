/*
 * Shows a web page in a WebView and turns links with the "openiap" scheme into a purchase dialog.
 * The URL comes either from the fragment arguments when the view is created or from setUrl, which
 * also stores it in the arguments so a recreated view loads it again. Any other link gets
 * WebViewClient's default handling.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.net.URI;
import java.util.Locale;

public class WebViewFragment extends UlmFragment {
	
	private WebView webView;
	private static final String ARG_URL = "url";
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		final View result = inflater.inflate( R.layout.fragment_web_view, container, false );
		result.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, 0);
		
		webView = result.findViewById(R.id.web_view_fragment_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadWithOverviewMode(true);
        
        webView.setWebViewClient(new InterceptingWebViewClient());
        
        Bundle args = getArguments();
        if (null != args) {
            final String url = args.getString(ARG_URL, null);
            if (null != url) {
            	webView.loadUrl(url);
            }
        }
		return result;
	}

    /**
     * Can be called before the view exists: the URL is kept in the arguments for onCreateView, and
     * it loads at once only when webView is already set.
     */
    public void setUrl(final String url) {
        Bundle args = getArguments();
        if (args == null)
            args = new Bundle();
        args.putString(ARG_URL, url);
        setArguments(args);
        
        if (webView != null && url != null) {
        	webView.loadUrl(url);
        }
    }
    
	private class InterceptingWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final Activity activity = getActivity();
			if (activity != null && url != null) {
				final URI uri;
				try {
					// URI.create throws IllegalArgumentException on malformed text, for example a
					// URL containing a raw space.
					uri = URI.create(url);
				} catch (IllegalArgumentException e) {
					// not a valid URI: the WebView handles it as usual
					return super.shouldOverrideUrlLoading(view, url);
				}
				String schemeLowercased = null;
				// The scheme is lowercased with Locale.US, so "OpenIAP" matches "openiap" whatever
				// the device language.
				final String scheme = (null != uri ? uri.getScheme() : null);
				if (null != scheme) {
					schemeLowercased = scheme.toLowerCase(Locale.US);
				}
				if (null != schemeLowercased) {
					switch (schemeLowercased) {
						case "openiap":
							if (activity instanceof InAppPurchaseActivity) {
								InAppPurchaseActivity iapActivity = (InAppPurchaseActivity) activity;
								iapActivity.showBuyDialogWithUpgradeFallback(R.string.buy_plus_banner_text, uri.getHost());
								return true;
							}
							break;
						default:
					}
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

}
