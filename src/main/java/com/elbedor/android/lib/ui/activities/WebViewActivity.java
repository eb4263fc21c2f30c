/*
 * Opens a WebViewFragment on a URL and sets a title, both taken from optional intent extras. Each
 * extra is applied only when present, so a missing one leaves the fragment's or activity's default
 * in place. Because it extends InAppPurchaseActivity, it also gets that class's billing setup and
 * result handling.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.InAppPurchaseActivity;
import com.elbedor.android.lib.ui.fragments.WebViewFragment;

/**
 * Activity containing a {@link WebViewFragment}.
 */
public class WebViewActivity extends InAppPurchaseActivity {

    private WebViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // A new fragment object is built on every creation, but it is only added to the container
        // when there is no saved state.
        fragment = new WebViewFragment();

        String url = null;
        String actionBarTitle = null;

        Intent intent = getIntent();
        if(intent != null){
            if(intent.hasExtra(Const.EXTRA_WEBVIEW_URL)){
                url = intent.getStringExtra(Const.EXTRA_WEBVIEW_URL);
            }
            if(intent.hasExtra(Const.EXTRA_ACTIONBAR_TITLE)){
                actionBarTitle = intent.getStringExtra(Const.EXTRA_ACTIONBAR_TITLE);
            }
        }

        // The URL is set on the fragment before the transaction adds it.
        if(url != null){
            fragment.setUrl(url);
        }


        if(actionBarTitle != null){
            setTitle(actionBarTitle);
        }

        // After recreation the FragmentManager restores the earlier fragment, so adding this one
        // as well would put two fragments in R.id.container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }


    }

}
