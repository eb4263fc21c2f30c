/*
 * onCreateView clears settings, has the subclass refill it through createDetails, and builds a
 * ListView whose adapter makes a CheckedTextView for each Detail. The click listener flips a
 * checkable row's flag in the Detail and on the row view before calling handleItemClick, so the
 * Detail holds the checked state the rows are drawn from. Because the list is rebuilt with every
 * onCreateView, that state lasts only until the view is created again.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;


import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows (settings, headings) that subclasses fill in createDetails, once their own
 * onCreate has run. A row shows its icon and label, indented, and a check mark where it is
 * checkable; a click toggles the mark and goes to handleItemClick.
 */
public abstract class AbstractListSettingsFragment extends UlmFragment {

    /**
     * The adapter and the click listener both index this list, so its order is the row order.
     */
    protected List<Detail> settings = new ArrayList<>();

    /**
     * A row: an icon and a label, each by resource id (0 for none) or text, an indent in dp and,
     * for a checkable row, whether it is checked (null otherwise).
     */
    public static class Detail {
        protected final int iconRes;
        protected final int labelRes;
        protected final String iconStr;
        protected final String labelStr;
        protected final int indent;
        /**
         * Not final: the click listener flips it.
         */
        protected Boolean checked;

        public Detail(int iconRes, int labelRes, String iconStr, String labelStr, int indent, Boolean checked) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.iconStr = iconStr;
            this.labelStr = labelStr;
            this.indent = indent;
            this.checked = checked;
        }
    }

    public abstract void createDetails();

    public abstract void handleItemClick(Detail detail, Boolean checked);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing first keeps a repeated onCreateView from doubling the rows.
        settings.clear();
        createDetails();
        ListView list = new ListView(getActivity());
        list.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, getTintManager().getConfig().getPixelInsetBottom());
        // With clipToPadding off, rows scroll into the inset padding while the first and last rows
        // can still rest clear of it.
        list.setClipToPadding(false);
        final float density = getResources().getDisplayMetrics().density;
        list.setAdapter(new ArrayAdapter<Detail>(getActivity(), android.R.layout.simple_list_item_1, settings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Detail detail = getItem(position);
                // A new row on every call; convertView is not reused.
                CheckedTextView row = new CheckedTextView(getContext());
                // At density 2.0 the minimum height is 96 px, and an indent of 8 dp gives (16 + 8)
                // * 2 = 48 px of left padding.
                row.setMinHeight((int) (48 * density));
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                row.setPadding((int) ((16 + detail.indent) * density), 0, (int) (16 * density), 0);
                // A non-zero labelRes wins; otherwise labelStr is shown.
                row.setText(detail.labelRes != 0 ? getString(detail.labelRes) : detail.labelStr);
                // iconRes 0 leaves the row without a left drawable.
                row.setCompoundDrawablesWithIntrinsicBounds(detail.iconRes, 0, 0, 0);
                // Only rows with a non-null flag get a check mark; the others stay plain.
                if (detail.checked != null) {
                    row.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                    row.setChecked(detail.checked);
                }
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Detail detail = settings.get(position);
                if (detail.checked != null) {
                    // The Detail and the row change together, so a later getView draws the same
                    // state; handleItemClick gets the new value, or null for a plain row.
                    detail.checked = !detail.checked;
                    ((CheckedTextView) view).setChecked(detail.checked);
                }
                handleItemClick(detail, detail.checked);
            }
        });
        return list;
    }
}
