/*
 * Scrolls smoothly to a nested view by summing top offsets up the parent chain until that chain
 * reaches this scroll view.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * A scroll view that can scroll to a view nested anywhere inside it.
 */
public class DeepScrollView extends ScrollView {

    public DeepScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scrolls so that the descendant's top edge is at the top; a view outside this one is ignored.
     */
    public void scrollToDeepChild(View child) {
        int top = 0;
        View view = child;
        ViewParent parent = child.getParent();
        // Each pass adds the view's top within its parent, then climbs one level; e.g. a child at
        // top 20 in a layout at top 100 ends with top 20 and view at the layout, then scrolls to
        // 120.
        while (parent != null && parent != this) {
            top += view.getTop();
            if (!(parent instanceof View)) {
                return;
            }
            view = (View) parent;
            parent = view.getParent();
        }
        // A null parent means the chain never met this view, so nothing scrolls.
        if (parent == this) {
            smoothScrollTo(0, top + view.getTop());
        }
    }
}
