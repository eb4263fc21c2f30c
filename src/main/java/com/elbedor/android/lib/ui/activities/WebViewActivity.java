package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;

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

        fragment = new WebViewFragment();

        String url = null;
        String actionBarTitle = null;

        Intent intent = getIntent();
        if(intent != null){
            if(intent.hasExtra("web_view_url")){
                url = intent.getStringExtra("web_view_url");
            }
            if(intent.hasExtra("actionbar_title")){
                actionBarTitle = intent.getStringExtra("actionbar_title");
            }
        }

        if(url != null){
            fragment.setUrl(url);
        }


        if(actionBarTitle != null){
            setTitle(actionBarTitle);
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }


    }

}
