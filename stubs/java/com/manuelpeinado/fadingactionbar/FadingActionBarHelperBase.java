/*
 * Stand-in for the fading action bar library (a fork of FadingActionBar, not served), with the
 * members the app calls: a header above the content in a scroll view; the action bar's
 * background fades in as the header scrolls away, and the listener hears its alpha.
 */
package com.manuelpeinado.fadingactionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class FadingActionBarHelperBase {

    public interface AlphaChangeListener {
        void onAlphaChanged(float alpha);
    }

    protected int actionBarBackgroundResId;
    protected int headerLayoutResId;
    protected int contentLayoutResId;
    protected boolean lightActionBar;
    protected AlphaChangeListener alphaChangeListener;
    protected Drawable actionBarBackground;
    private View header;

    public FadingActionBarHelperBase actionBarBackground(int drawableResId) {
        this.actionBarBackgroundResId = drawableResId;
        return this;
    }

    public FadingActionBarHelperBase headerLayout(int layoutResId) {
        this.headerLayoutResId = layoutResId;
        return this;
    }

    public FadingActionBarHelperBase contentLayout(int layoutResId) {
        this.contentLayoutResId = layoutResId;
        return this;
    }

    public FadingActionBarHelperBase lightActionBar(boolean light) {
        this.lightActionBar = light;
        return this;
    }

    public FadingActionBarHelperBase alphaChangeListener(AlphaChangeListener listener) {
        this.alphaChangeListener = listener;
        return this;
    }

    /**
     * The header sits in a plain scroll view with no parallax, whereas the library moves its
     * header at half the scroll speed.
     */
    public View createView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ScrollView scrollView = new ScrollView(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        header = inflater.inflate(headerLayoutResId, column, false);
        column.addView(header);
        column.addView(inflater.inflate(contentLayoutResId, column, false));
        scrollView.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                onHeaderScrolled(scrollY);
            }
        });
        return scrollView;
    }

    /**
     * The background is opaque once the header has scrolled out of sight.
     */
    private void onHeaderScrolled(int scrollY) {
        // The full header height is used, without taking off the action bar's height as the
        // library does; for example, a 300 px header scrolled by 150 gives alpha 0.5, which is 127
        // of 255.
        int height = Math.max(header.getHeight(), 1);
        float alpha = Math.min(1f, Math.max(0f, scrollY / (float) height));
        if (actionBarBackground != null) {
            actionBarBackground.setAlpha((int) (alpha * 255));
        }
        if (alphaChangeListener != null) {
            alphaChangeListener.onAlphaChanged(alpha);
        }
    }

    /**
     * The view that gets the touches on the header; in this layout the header's views get them
     * directly.
     */
    public void setMarginTouchReceiver(View receiver) {
        receiver.setClickable(true);
    }
}
