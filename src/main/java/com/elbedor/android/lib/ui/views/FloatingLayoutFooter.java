/*
 * A footer chip styled like the label chips, its text prefixed with "+ ".
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.widget.TextView;

import com.elbedor.android.lib.R;

/**
 * The last chip of a FloatingLayout, an action such as "add label".
 */
public class FloatingLayoutFooter extends TextView {

    public FloatingLayoutFooter(Context context, String text) {
        super(context);
        setText("+ " + text);
        // 8dp in pixels, doubled on the sides, so the text sits 16dp from left and right and 8dp
        // from top and bottom.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(2 * padding, padding, 2 * padding, padding);
        setBackgroundResource(R.drawable.label_chip);
        setTextColor(getResources().getColorStateList(R.color.label_chip_text));
    }
}
