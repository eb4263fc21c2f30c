/*
 * Shows in-guide search results for one query, split into a best-match page and, when a recent
 * location fix and a map center are available, a nearby page. updateSearch starts two background
 * searches, one with no center and one with the center. Each result whose query still matches the
 * activity's current query goes through setPoiResult. That method stores the list and hands it to
 * whichever list fragment the pager adapter has registered for that position. Paging requests come
 * back from the list fragments through loadMoreData, which reuses the last query and map id.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.model.GeoPoint;
import com.elbedor.android.lib.ui.activities.InGuideSearchActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.UlmFragment;

import java.util.ArrayList;
import java.util.List;

public class InGuideSearchResultFragment extends UlmFragment implements View.OnClickListener {

    /**
     * The booking button shows when the first min(10, result count) entries all have an addon
     * entry, or when at least half of all entries do.
     */
    private static final int NUM_HOTELS_TO_SHOW_BOOKING_BUTTON_THRESHOLD = 10;
    private static final double NUM_HOTELS_RATIO_TO_SHOW_BOOKING_BUTTON = 0.5;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Remembered by updateSearch so loadMoreData can ask for further pages of the same search.
     */
    String lastQuery = "";
    int lastMapId = -1;

    /**
     * Kept here so a list fragment created after results arrived can pick them up in its
     * onCreateView.
     */
    private List<SortedPoi> poisBestMatch = new ArrayList<SortedPoi>();
    private List<SortedPoi> poisNearby = new ArrayList<SortedPoi>();

    private ViewPager mViewPager;

    private Button btnBestMatch;
    private Button btnNearby;
    private View btnBookHotels;

    private boolean isLocationAvailable;

    /**
     * Center passed by the starting activity, or null when absent; null makes a search a
     * best-match search.
     */
    private GeoPoint lastMapCenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.i("InGuideSearchResultFragment.onCreateView");

        View v = inflater.inflate(R.layout.fragment_inguide_search_result, null);

        LinearLayout llTabBar = v.findViewById(R.id.llTabBar);
        RelativeLayout rlBottomButtons = v.findViewById(R.id.rlBottomButtons);
        mViewPager = v.findViewById(R.id.pager);
        ImageView btnShowOnMap = v.findViewById(R.id.btnShowOnMap);
        btnBookHotels = v.findViewById(R.id.btnBookHotels);
        btnBestMatch = v.findViewById(R.id.btnBestMatch);
        btnNearby = v.findViewById(R.id.btnNearby);

        btnBookHotels.setOnClickListener(this);
        btnShowOnMap.setOnClickListener(this);
        btnBestMatch.setOnClickListener(this);
        btnNearby.setOnClickListener(this);

        Intent intent = getActivity().getIntent();

        // A missing extra defaults to 0, so a center at exactly (0, 0) is read as no center and
        // disables the nearby tab.
        lastMapCenter = new GeoPoint(intent.getDoubleExtra("EXTRA_LAT", 0), intent.getDoubleExtra("EXTRA_LON", 0));

        if(lastMapCenter.getLatitude() == 0 && lastMapCenter.getLongitude() == 0) {
            lastMapCenter = null;
        }
        // The nearby tab needs a location fix no older than 15 minutes and a passed center.
        // getCount reads this flag, so it must be set before the adapter is created.
        isLocationAvailable = LocationEngine.getInstance(getActivity()).getRecentLocation(Const.NEARBY_SEARCH_MAX_LOCATION_AGE_MS) != null && lastMapCenter != null;

        if(!isLocationAvailable) {
            llTabBar.setVisibility(View.GONE);
            // With the tab bar gone, the pager takes the top inset that the tab bar would
            // otherwise carry (see the tab bar padding below).
            mViewPager.setPadding(0, getTintManager().getConfig().getPixelInsetTop(true), 0, 0);
        }

        // With at most two pages, a limit of 2 keeps both fragments alive, so
        // getRegisteredFragment keeps returning them for updates.
        mViewPager.setOffscreenPageLimit(2);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedTab(position);
            }
        });

        // The listener only fires on page changes, so the first page's button is highlighted by
        // hand.
        setSelectedTab(0);

        llTabBar.setPadding(0,getTintManager().getConfig().getPixelInsetTop(true), 0,0);
        rlBottomButtons.setPadding(0,0,0, getTintManager().getConfig().getPixelInsetBottom());

        return v;
    }

    /**
     * Position 0 is best match; any other position highlights the nearby button.
     */
    private void setSelectedTab(final int pos) {
        boolean isBestMatch = pos == 0;
        btnBestMatch.setSelected(isBestMatch);
        btnNearby.setSelected(!isBestMatch);
    }

    // ***** Click listener
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        if (viewId == R.id.btnBestMatch) {
            // Only moves the pager; the page change listener then updates the tab highlight.
            mViewPager.setCurrentItem(0);
        } else if (viewId == R.id.btnNearby) {
            mViewPager.setCurrentItem(1);
        }else if(viewId == R.id.btnBookHotels) {
            getInGuideSearchActivity().openBookHotelsLink();
        }else if(viewId == R.id.btnShowOnMap) {
           showOnMap();
        }

    }

    /**
     * Saves the query, opens the map activity in search-list mode with zoom-out, and finishes this
     * activity.
     */
    private void showOnMap() {
        PreferenceHelper.getInstance(getActivity()).setMostRecentInGuideSearchQuery(getInGuideSearchActivity().getCurrentSearchQuery());
        Bundle payload;
        payload = new Bundle();
        payload.putString(SearchManager.ACTION_KEY, Intent.ACTION_SEARCH);
        payload.putString(SearchManager.QUERY, getInGuideSearchActivity().getCurrentSearchQuery());
        payload.putBoolean(ElbedorMapFragment.EXTRA_LISTPOIS, true);
        payload.putBoolean(ElbedorMapFragment.EXTRA_LISTPOIS_SHOULD_ZOOMOUT, true);

        FrameworkHelper.startViewMapActivity(getActivity(), getInGuideSearchActivity().getMapId(), payload);
        getActivity().finish();
    }

    private InGuideSearchActivity getInGuideSearchActivity() {
        return (InGuideSearchActivity) getActivity();
    }

    /**
     * A map id of -1 is ignored. Both tasks run in parallel; with a null center both run without a
     * center and both results are treated as best-match results.
     */
    public void updateSearch(String query, int mapId) {
        if(mapId != -1) {
            showLoading();
            new PoiSearchAsyncTask(query, mapId, null, InGuideSearchActivity.Pagination.FirstPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new PoiSearchAsyncTask(query, mapId, lastMapCenter, InGuideSearchActivity.Pagination.FirstPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            lastQuery = query;
            lastMapId = mapId;
        }
    }

    /**
     * Each page may not be instantiated yet, so each registered fragment is null-checked.
     */
    public void showLoading() {

        if(mSectionsPagerAdapter != null) {
            if(mSectionsPagerAdapter.getRegisteredFragment(0) != null) {
                mSectionsPagerAdapter.getRegisteredFragment(0).showLoading();
            }
            if(mSectionsPagerAdapter.getRegisteredFragment(1) != null) {
                mSectionsPagerAdapter.getRegisteredFragment(1).showLoading();
            }
        }
    }

    public void loadMoreData(boolean isSearchBestMatch) {
        // Best match passes a null center, and onPostExecute uses that null to route the page back
        // to the best-match list.
        new PoiSearchAsyncTask(lastQuery, lastMapId, isSearchBestMatch ? null : lastMapCenter, InGuideSearchActivity.Pagination.NextPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public List<SortedPoi> getPoisBestMatch() {
        return poisBestMatch;
    }

    public List<SortedPoi> getPoisNearby() {
        return poisNearby;
    }

    /**
     * The center given here decides the mode: null means best match, non-null means nearby.
     */
    public class PoiSearchAsyncTask extends AsyncTask<Void, Void, List<SortedPoi>> {

        private String query;
        private int mapId;
        private GeoPoint lastMapCenter;
        private InGuideSearchActivity.Pagination pagination;

        public PoiSearchAsyncTask(final String query, int mapId, final GeoPoint lastMapCenter, final InGuideSearchActivity.Pagination pagination) {
            Logger.i("PoiSearchAsyncTask", "PoiSearchAsyncTask: " + query);

            this.query = query;
            this.mapId = mapId;
            this.lastMapCenter = lastMapCenter;
            this.pagination = pagination;
        }

        @Override
        protected List<SortedPoi> doInBackground(Void... params) {
            List<SortedPoi> pois = null;
            // If processSearchRequest throws, pois stays null and onPostExecute drops the result.
            // If loadRecommendationsForSortedPois throws, the found list is still returned.
            try {
                pois = PoiProvider.getInstance(getActivity()).processSearchRequest(query, mapId, lastMapCenter, pagination);

                PoiProvider.getInstance(getActivity()).loadRecommendationsForSortedPois(pois);

                Logger.i("PoiSearchAsyncTask", "doInBackground - found: " + (pois != null ? pois.size() : 0) + " for: " + query + " lastMapCenter " + (lastMapCenter == null ? "null" : (" (" + lastMapCenter.getLatitude() + ", " + lastMapCenter.getLongitude()) + ")"));

            } catch (NotAvailableException e) {
                e.printStackTrace();
            }

            return pois;
        }

        @Override
        protected void onPostExecute(List<SortedPoi> pois) {


            final InGuideSearchActivity activity = getInGuideSearchActivity();
            final PoiProvider poiProvider = PoiProvider.getInstance(getActivity());

            if(pois != null && activity != null && poiProvider != null && !activity.isFinishing()){

                final String currQuery = activity.getCurrentSearchQuery();

                // Drops results for a query the user has since replaced, so a slow older search
                // cannot overwrite newer results.
                if(currQuery != null && currQuery.equals(query)) {
                    poiProvider.cleanResultMemoryExcept(query, lastMapCenter == null);
                    setPoiResult(lastMapCenter == null, pois, query, mapId);
                }
            }
        }
    }

    /**
     * Booking button visibility is decided only from best-match results. It stays hidden when the
     * user has the feature that hides it. Example: 20 results, the first 10 with addon entries,
     * gives threshold min(10, 20) = 10, so the button shows.
     */
    public void setPoiResult(final boolean isSearchBestMatch, final List<SortedPoi> pois, final String query, int mapId) {


        if(isSearchBestMatch) {
            Context ctx = getActivity();
            if (shouldShowBookingButton(pois) && ctx != null && !UserFeatureHelper.getInstance(ctx).has(Const.FEATURE_HIDE_BOOKING_COM)) {
                btnBookHotels.setVisibility(View.VISIBLE);
            } else {
                btnBookHotels.setVisibility(View.GONE);
            }
        }

        if(isSearchBestMatch) {
            poisBestMatch = pois;
            if(mSectionsPagerAdapter != null && mSectionsPagerAdapter.getRegisteredFragment(0) != null) {
                mSectionsPagerAdapter.getRegisteredFragment(0).setPoiData(pois, query, mapId);
            }
        }else {
            poisNearby = pois;
            if(mSectionsPagerAdapter != null && mSectionsPagerAdapter.getRegisteredFragment(1) != null) {
                mSectionsPagerAdapter.getRegisteredFragment(1).setPoiData(pois, query, mapId);
            }
        }
    }

    private boolean shouldShowBookingButton(final List<SortedPoi> pois) {
        boolean res = false;

        if(pois != null && pois.size() != 0) {
            int numInitialHotels = 0;
            int numTotalHotels = 0;

            // For short lists the threshold is the list size, so a 4-entry list needs all 4
            // leading entries to have an addon entry.
            int hotelsThreshold = Math.min(NUM_HOTELS_TO_SHOW_BOOKING_BUTTON_THRESHOLD, pois.size());

            boolean foundFirstNonHotel = false;

            for(SortedPoi poi : pois) {
                if(poi.poi.hasAddonEntry()) {
                    numTotalHotels++;

                    // Counts only the unbroken run at the start of the list; the first entry
                    // without an addon entry ends the run.
                    if(!foundFirstNonHotel) {
                        numInitialHotels++;
                    }
                }else {
                    foundFirstNonHotel = true;
                }
            }

            // Example: 6 results, first one without an addon entry, 3 with it: initial run 0 < 6,
            // but total 3 >= 6 * 0.5 = 3, so true.
            if(numInitialHotels >= hotelsThreshold || (numTotalHotels >= pois.size() * NUM_HOTELS_RATIO_TO_SHOW_BOOKING_BUTTON)) {
                res = true;
            }
        }
        return res;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps page position to its live fragment, so results can be pushed straight into an
         * existing page.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Read each time the pager asks, so isLocationAvailable must be set before the adapter
            // is attached.
            return isLocationAvailable ? 2 : 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 creates the best-match list, position 1 the nearby list.
            return InGuideSearchResultListFragment.newInstance(position == 0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the FragmentManager already holds, so
            // registering here covers new and reused pages alike.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Unregistered before removal, so callers get null rather than a destroyed fragment.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public InGuideSearchResultListFragment getRegisteredFragment(final int position) {
            return (InGuideSearchResultListFragment) registeredFragments.get(position);
        }
    }
}
