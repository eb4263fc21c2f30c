/*
 * A chip that shows a label's name and keeps the label, so a click handler can get it back through
 * getData.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.model.Label;

/**
 * A label chip of a FloatingLayout; its selected state shows whether the place has the label.
 */
public class FloatingLayoutLabel extends TextView {

    private final Label data;

    /**
     * The style byte is kept for chip variants; 0 is the plain chip.
     */
    public FloatingLayoutLabel(Context context, Label label, byte style) {
        super(context);
        this.data = label;
        setText(label.getName());
        // The same 8dp padding as the footer chip, doubled on the sides.
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(2 * padding, padding, 2 * padding, padding);
        setBackgroundResource(R.drawable.label_chip);
        setTextColor(getResources().getColorStateList(R.color.label_chip_text));
    }

    /**
     * Marks the chip as the "saved" chip, which carries a save icon.
     */
    public void setIsSaved() {
        // The icon goes to the left of the text, spaced from it by the top padding of 8dp.
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poisave, 0, 0, 0);
        setCompoundDrawablePadding(getPaddingTop());
    }

    public Label getData() {
        return data;
    }
}
