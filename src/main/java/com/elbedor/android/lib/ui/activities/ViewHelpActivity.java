/*
 * Loads one help page from the app's assets into the layout's WebView, with an up button in the
 * action bar.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Shows a help page (the "helpfile" extra) of the help shipped in assets/help/&lt;language&gt;/.
 */
public class ViewHelpActivity extends ElbedorActivity {

    public static final String EXTRA_HELPFILE = "helpfile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = (WebView) findViewById(R.id.view_help_web);
        // The top padding is the activity's tint manager's top inset, so the start of the page
        // sits below the area that inset covers.
        webView.setPadding(0, tintManager.getConfig().getPixelInsetTop(true), 0, 0);
        webView.loadUrl(getHelpUrl(getIntent().getStringExtra(EXTRA_HELPFILE)));
    }

    static String getHelpUrl(String helpfile) {
        return "file:///android_asset/" + ListHelpActivity.getHelpDirectory() + helpfile;
    }
}
