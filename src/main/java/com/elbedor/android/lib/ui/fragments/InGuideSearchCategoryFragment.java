/*
 * Lists first-level POI categories from the PoiProvider cache. Tapping a category logs an
 * analytics event and passes that category to the hosting InGuideSearchActivity as the query type,
 * and any change in scroll state asks the same activity to close the keyboard. onCreateView
 * inflates the layout, attaches the empty view, pads the list by the bar insets, loads the
 * categories and sets the adapter. The fragment and its adapter share the same category list, so a
 * clicked position indexes the same PoiType the row displays. The host activity is cast to
 * InGuideSearchActivity, so it must be one.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.manuelpeinado.fadingactionbar.Utils;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.util.List;

public class InGuideSearchCategoryFragment extends UlmFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private ListView listView;
    private List<PoiType> poiCategories;
    private boolean shouldTryToGetMoreResults = true;
    private RelativeLayout rlEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.v("InGuideSearchCategoryFragment.onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.v("InGuideSearchCategoryFragment.onCreateView");

        View view = inflater.inflate(R.layout.fragment_inguide_search_list, container, false);

        listView = view.findViewById(R.id.list);
        rlEmpty = view.findViewById(R.id.empty);

        // The empty view replaces the list whenever the adapter reports zero rows.
        listView.setEmptyView(rlEmpty);

        // 16 dp is converted to pixels for the left and right padding.
        int padding = Utils.dpToPx(16, getActivity());

        // Top and bottom padding come from the tint manager configuration's pixel insets, not from
        // a fixed value.
        listView.setPadding(padding, getTintManager().getConfig().getPixelInsetTop(true), padding, getTintManager().getConfig().getPixelInsetBottom());

        // This list is kept in a field because onItemClick reads categories from it by row
        // position.
        poiCategories = PoiProvider.getInstance(getActivity()).getPoitypeCacheFirstLevel();

        // The layout and text view ids go to ArrayAdapter, but the overridden getView inflates and
        // binds the row itself.
        PoiTypeAdapter adapter = new PoiTypeAdapter(getActivity(), R.layout.listitem_poi_category, R.id.poi_category_tv, poiCategories);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // Event parameters are a flat array of alternating names and values: the map id, the
        // top-category shortcut type and the tapped category name.
        LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_IN_MAPOBJ_SEARCH_SHORTCUT,
                new String[]{
                        Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_ID, String.valueOf(((InGuideSearchActivity) getActivity()).getMapId()),
                        Const.LOCALYTICS_EVENT_PARAM_NAME_SHORTCUT_TYPE, Const.LOCALYTICS_EVENT_PARAM_VAL_SHORTCUT_TYPE_TOP_CATEGORY,
                        Const.LOCALYTICS_EVENT_PARAM_NAME_SHORTCUT_SEARCH_TERM, poiCategories.get(position).getName()
                }
        );


        ((InGuideSearchActivity) getActivity()).setPoiTypeForQuery(poiCategories.get(position));

    }


    /**
     * Adapter over the shared category list that shows each type's name and icon.
     */
    private class PoiTypeAdapter extends ArrayAdapter<PoiType> {

        private boolean isNewMap;

        private List<PoiType> items;


        public PoiTypeAdapter(Context context, int resource, int textViewResourceId, List<PoiType> poiTypes) {
            super(context, resource, textViewResourceId, poiTypes);

            this.items = poiTypes;

        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PoiType getItem(int position) {
            return items.get(position);
        }


        @Override
        public long getItemId(int position) {
            // The row id is the category's object type id, not its position.
            return items.get(position).getObj_type_id();
        }


        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Inflation happens only when there is no recycled row; the holder tag then skips the
            // later lookups.
            if (v == null) {
                LayoutInflater in = LayoutInflater.from(getContext());
                v = in.inflate(R.layout.listitem_poi_category, null);

                ViewHolder holder = new ViewHolder();
                holder.tvTitle = v.findViewById(R.id.poi_category_tv);
                holder.ivIcon = v.findViewById(R.id.poi_category_iv);
                v.setTag(holder);
            }


            ViewHolder holder = (ViewHolder) v.getTag();
            PoiType poiType = items.get(position);

            holder.tvTitle.setText(poiType.getName());
            // The icon is the type's own drawable; unlike the result adapters, there is no
            // fallback or Wikipedia overlay here.
            holder.ivIcon.setImageResource(poiType.getDrawableResource());

            return v;
        }

        /**
         * Holds a category row's icon and title views.
         */
        class ViewHolder {
            public ImageView ivIcon;
            public TextView tvTitle;
        }


    }

    /**
     * Not used; only scroll state changes are handled.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * If user is scrolling close keyboard
     *
     * @param absListView
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {


        // getActivity returns null once the fragment is detached, so the keyboard is closed only
        // while a host activity exists.
        if ((InGuideSearchActivity) getActivity() != null) {
            ((InGuideSearchActivity) getActivity()).closeKeyboard();
        }

    }

}
