/*
 * Lists one page of search results inside the parent result fragment's pager; its argument picks
 * the best-match or the nearby list. The parent pushes each result page through setPoiData. A page
 * for the same query is appended, a new query replaces the list. Scrolling near the end asks the
 * parent for the next page, and shouldTryToGetMoreResults stops repeat requests until a full page
 * of 50 arrives. A tap opens the detail screen for the tapped entry.
 */
package com.elbedor.android.lib.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.manuelpeinado.fadingactionbar.Utils;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.lib.ui.adapters.InGuideSearchResultListAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.util.ArrayList;
import java.util.List;

public class InGuideSearchResultListFragment extends UlmFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static final String EXTRA_IS_BEST_MATCH = "extra_is_best_match";
    private List<SortedPoi> items = new ArrayList<SortedPoi>();

    /**
     * Set false once a further page is requested, and true again only when a page of exactly 50
     * arrives.
     */
    private boolean shouldTryToGetMoreResults = true;
    private boolean isBestMatch = true;

    /**
     * Reported in the click analytics event; an empty query resets it.
     */
    private boolean hasScrolled = false;

    /**
     * Compared with the incoming query to choose between appending and replacing.
     */
    private String lastQuery = "";

    /**
     * Map used for the database lookup when an entry is tapped.
     */
    private int currentMapId = -1;

    private ListView listView;

    private RelativeLayout rlEmpty;
    private ProgressBar pbEmpty;
    private TextView tvEmpty;

    private InGuideSearchResultListAdapter mAdapter;

    public InGuideSearchResultListFragment() {
        Logger.i("InGuideSearchResultListFragment()");
    }

    public static final InGuideSearchResultListFragment newInstance(final boolean isBestMatch) {

        Logger.i("InGuideSearchResultListFragment().newInstance() " + isBestMatch);

        final InGuideSearchResultListFragment f = new InGuideSearchResultListFragment();

        Bundle bundle = new Bundle();

        bundle.putBoolean(EXTRA_IS_BEST_MATCH, isBestMatch);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isBestMatch = getArguments().getBoolean(EXTRA_IS_BEST_MATCH);
        Logger.i("InGuideSearchResultListFragment.onCreate", "isBestMatch: " + isBestMatch);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_inguide_search_list, container, false);

        listView = v.findViewById(R.id.list);
        rlEmpty = v.findViewById(R.id.empty);
        pbEmpty = v.findViewById(R.id.pbEmpty);
        tvEmpty = v.findViewById(R.id.tvEmpty);

        // The list starts in loading state; the empty view shows the spinner until a result
        // arrives.
        showLoading();

        listView.setEmptyView(rlEmpty);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        int padding = Utils.dpToPx(16, getActivity());
        int paddingBottom = Utils.dpToPx(80, getActivity());

        listView.setPadding(padding, 0,padding, getTintManager().getConfig().getPixelInsetBottom() + paddingBottom );

        if(items.size() == 0) {
            // Covers a page created after its results arrived. Afterwards items is the same list
            // object the parent stores, so appends here also change that list.
            items = isBestMatch ? getInGuideSearchResultFragment().getPoisBestMatch() : getInGuideSearchResultFragment().getPoisNearby();
        }

        Logger.i("InGuideSearchResultListFragment.onCreateView items: " + items.size());

        mAdapter = new InGuideSearchResultListAdapter(getActivity(), items);
        listView.setAdapter(mAdapter);

        return v;
    }

    /**
     * Views exist only after onCreateView, and the parent can call this earlier, hence the null
     * check.
     */
    protected void showLoading() {

        if(tvEmpty != null) {
            pbEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
    }

    private void showEmptyResult() {
        if(tvEmpty != null) {
            pbEmpty.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    public void setPoiData(final List<SortedPoi> pois, String query, int currentMapId) {

        Logger.i("InGuideSearchResultListFragment.setPoiData", "isBestMatch: " + isBestMatch + " query: " + query);

        if(query.length() == 0) {
            hasScrolled = false;
        }

        // The same query means a further page, so it is appended. A new query replaces the list;
        // paging goes on while pages come full.
        if(lastQuery.equals(query)) {
            addPoiData(pois);
            // a full page means more results may be available
            if (pois.size() == 50) {
                // After a request onScroll leaves the flag false, so a short page such as 12
                // entries keeps paging stopped.
                shouldTryToGetMoreResults = true;
            }
        }else {
            setNewPoiData(pois);
            // Example: a first page of 23 entries sets the flag false, so scrolling never asks for
            // more.
            shouldTryToGetMoreResults = pois != null && pois.size() == 50;
        }

        this.currentMapId = currentMapId;
        lastQuery = query;
    }

    /**
     * A null or empty result empties the list, so its empty view shows the empty message.
     */
    private void setNewPoiData(final List<SortedPoi> pois) {

        items = pois != null ? pois : new ArrayList<SortedPoi>();
        Logger.i("InGuideSearchResultListFragment.setNewPoiData", "mAdapter is null: " + (mAdapter == null));
        if(mAdapter != null) {
            mAdapter.setData(items);
        }
        if(items.size() == 0) {
            showEmptyResult();
        }

    }

    private void addPoiData(final List<SortedPoi> pois) {
        items.addAll(pois);
        Logger.i("InGuideSearchResultListFragment.addPoiData", "mAdapter is null: " + (mAdapter == null));
        if(mAdapter != null) {
            // The whole accumulated list is passed to the adapter, not only the new page.
            mAdapter.addData(items);
        }
    }

    private InGuideSearchActivity getInGuideSearchActivity() {
        return (InGuideSearchActivity) getActivity();
    }

    private InGuideSearchResultFragment getInGuideSearchResultFragment() {
        // Reaches the parent result fragment through the activity, which must be an
        // InGuideSearchActivity.
        return ((InGuideSearchActivity) getActivity()).getInGuideSearchResultFragment();
    }


    // **** AbsListView.OnScrollListener ****

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Any change of scroll state closes the keyboard.
        if(getInGuideSearchActivity() != null) {
            getInGuideSearchActivity().closeKeyboard();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if(view == listView) {
            synchronized (this) {

                hasScrolled = true;

                // Fires when the last visible row is within 5 of the end. Example: total 50, first
                // visible 40, 6 visible gives 46 >= 45, so the next page is requested.
                if (shouldTryToGetMoreResults && totalItemCount > 0 && ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 5))) {

                    // Paging is requested only for maps that MapProvider reports as new.
                    if (MapProvider.getInstance().isNewMap(getInGuideSearchActivity().getMapId())) {
                        getInGuideSearchResultFragment().loadMoreData(isBestMatch);
                        // Cleared right away so the many scroll callbacks that follow do not start
                        // duplicate requests before setPoiData runs.
                        shouldTryToGetMoreResults = false;
                    }
                }
            }
        }
    }

    // **** AdapterView.OnItemClickListener ****
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        PreferenceHelper.getInstance(getActivity()).setMostRecentInGuideSearchQuery(getInGuideSearchActivity().getCurrentSearchQuery());

        final SortedPoi poi = (SortedPoi) mAdapter.getItem(position);

        // An entry without a poi is logged and the tap is ignored.
        if (poi.poi == null) {
            Logger.e("OnPoiClickListener.onItemClick", "poi.poi was null");

        } else {

            final InGuideSearchActivity searchActivity = getInGuideSearchActivity();

            if (searchActivity != null) {
                LocalyticsListener.getInstance().tagEvent(Const.LOCALYTICS_EVENT_NAME_IN_MAPOBJ_SEARCH_FOUND, new String[]{
                        Const.LOCALYTICS_EVENT_PARAM_NAME_MAP_ID, String.valueOf(poi.poi.getMapId()),
                        Const.LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_ITEM_UNIQUE_ID, String.valueOf(poi.poi.getId()),
                        Const.LOCALYTICS_EVENT_PARAM_NAME_SHORTCUT_SEARCH_TERM, searchActivity.getCurrentSearchQuery(),
                        Const.LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_TERM_LENGTH, String.valueOf(searchActivity.getCurrentSearchQuery().length()),
                        Const.LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_COUNT_RESULTS, String.valueOf(items.size()),
                        Const.LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_ITEM_POSITION, String.valueOf(position),
                        Const.LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_SCROLLED, hasScrolled ? Const.LOCALYTICS_EVENT_PARAM_VAL_YES : Const.LOCALYTICS_EVENT_PARAM_VAL_NO
                });
            }

            // Prefers the stored map object for this map and poi id. Otherwise it builds one from
            // the search entry and its address.
            MapObject mo = HubDb.queryMapObjectByPoiId(getActivity().getContentResolver(), currentMapId, poi.poi.getId());

            if (mo == null) {
                mo = new MapObject(currentMapId, poi.poi, poi.address, null, false);
            }

            final Intent intent = new Intent(getActivity(), PoiDetailActivity.class);
            intent.putExtra("EXTRA_CURRENT_MAP_ID", poi.poi.getMapId());
            intent.putExtra("EXTRA_MAP_OBJECT", mo);
            intent.putExtra("EXTRA_CAME_FROM", Const.LOCALYTICS_EVENT_PARAM_FROM_SEARCH);

            // Started through the activity, so its result goes back to the activity with request
            // code 44.
            getInGuideSearchActivity().startActivityForResult(intent, 44);
        }
    }
}
