/*
 * Lays chips out left to right with 8dp gaps, wrapping to a new row when the next chip would cross
 * the right padding. Child order is header first, floating chips in the order added, footer last.
 * onMeasure and onLayout walk that order with the same wrap rule, so positions match the height
 * that was measured. Click handlers are attached as chips are added, and they forward to the
 * single listener, which may be null.
 */
package com.elbedor.android.lib.ui.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Chips that flow in rows: a header chip, any number of floating chips and a footer chip. A click
 * on the header or a floating chip toggles its selected state before the listener hears of it.
 */
public class FloatingLayout extends ViewGroup {

    public interface OnFloatingLayoutClickListener {
        void onFloatingHeaderClick(View v);

        void onFloatingViewClick(int index, View v);

        void onFloatingFooterClick(View v);
    }

    private OnFloatingLayoutClickListener listener;
    private View header;
    private View footer;
    /**
     * Indexes in this list are what onFloatingViewClick reports; chips are never removed from it,
     * so an index is the order of adding.
     */
    private final List<View> floatingViews = new ArrayList<>();
    private final int spacing;

    public FloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8dp in pixels, e.g. 24 at density 3; used both between chips and between rows.
        spacing = Math.round(8 * getResources().getDisplayMetrics().density);
    }

    public void setFloatingLayoutClickListener(OnFloatingLayoutClickListener listener) {
        this.listener = listener;
    }

    public void setAnimationsEnabled(boolean enabled) {
        // A null transition turns off the add and remove animations.
        setLayoutTransition(enabled ? new LayoutTransition() : null);
    }

    public void setHeaderView(View view) {
        if (header != null) {
            removeView(header);
        }
        header = view;
        // Index 0 keeps the header before all other children; the view must be non-null, as its
        // click listener is set next.
        addView(view, 0);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (listener != null) {
                    listener.onFloatingHeaderClick(v);
                }
            }
        });
    }

    public void addFloatingView(final View view) {
        floatingViews.add(view);
        // Inserting at the footer's index keeps the footer last, whatever order the calls come in.
        addView(view, footer != null ? indexOfChild(footer) : getChildCount());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (listener != null) {
                    listener.onFloatingViewClick(floatingViews.indexOf(v), v);
                }
            }
        });
    }

    public void setFooterView(View view) {
        if (footer != null) {
            removeView(footer);
        }
        footer = view;
        // Appended last; floating chips added later go in front of it.
        addView(view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFloatingFooterClick(v);
                }
            }
        });
    }

    public void setAllFloatingViewsSelected(boolean selected) {
        for (View view : floatingViews) {
            view.setSelected(selected);
        }
    }

    /**
     * Changing the header's state acts as a click on it: the listener hears of it.
     */
    public void setHeaderViewSelected(boolean selected) {
        // Setting the state it already has does nothing and tells no one.
        if (header != null && header.isSelected() != selected) {
            header.setSelected(selected);
            if (listener != null) {
                listener.onFloatingHeaderClick(header);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Width is capped at the full width and height is left free, so a chip takes its
            // natural height.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A chip wraps only if it would pass the right padding and is not first in its row, so
            // a chip wider than the row sits alone. E.g. width 300, no padding, spacing 8, three
            // 120px chips: x goes 0, 128, 256; 256+120 > 300, so the third chip starts a new row.
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            // The gap after a row's last chip is added to x but never tested, since the check uses
            // x before the next gap.
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Height is the last row's bottom plus the bottom padding, bounded by the height spec.
        setMeasuredDimension(width, resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Same rule as onMeasure, applied to the measured widths, so chips land where their
            // height was counted.
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
