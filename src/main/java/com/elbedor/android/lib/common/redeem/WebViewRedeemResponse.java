/*
 * Overrides show() to open WebViewActivity, passing the page address and the action bar title as
 * intent extras. By then the grant action has already run in RedeemResponse.run().
 */
package com.elbedor.android.lib.common.redeem;

import android.app.Activity;
import android.content.Intent;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.common.util.ContextualPredicate;
import com.elbedor.android.lib.common.util.ContextualRunnable;
import com.elbedor.android.lib.ui.activities.WebViewActivity;

/**
 * A redeem answer shown as a web page, titled in the action bar.
 */
public class WebViewRedeemResponse extends RedeemResponse {

    private final String title;
    private final String url;

    public WebViewRedeemResponse(RedeemResult result, ContextualRunnable action, ContextualPredicate isObsolete, String title, String url) {
        super(result, action, isObsolete);
        this.title = title;
        this.url = url;
    }

    @Override
    protected void show(Activity activity) {
        // Starting from the given activity needs no new-task flag. The page opens on top of that
        // activity, so back returns to it.
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(Const.EXTRA_WEBVIEW_URL, url);
        intent.putExtra(Const.EXTRA_ACTIONBAR_TITLE, title);
        activity.startActivity(intent);
    }
}
