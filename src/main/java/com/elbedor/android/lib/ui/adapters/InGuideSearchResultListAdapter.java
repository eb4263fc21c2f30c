/*
 * Binds SortedPoi search results to list rows. Each row shows the name, a formatted distance, the
 * boundary name, the type label and icon, the first recommendation if there is one, and a score
 * view. The adapter holds its own reference to the list, and setData and addData swap that
 * reference before notifying the ListView, so getCount, getItem, getItemId and getView all read
 * the last list supplied. getView reuses recycled rows through a ViewHolder tag and rebinds every
 * child view each time, so nothing from a previous row carries over. A result may wrap either a
 * map POI or a Wikipedia entry; without a POI, the location, type and recommendations fall back to
 * empty values.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.maps.SortedPoi;
import com.elbedor.android.lib.model.Boundary;
import com.elbedor.android.lib.model.Recommendation;
import com.elbedor.android.lib.ui.views.PoiScoreView;

import java.util.List;

/**
 * Array adapter to display in-guide search results.
 */
public class InGuideSearchResultListAdapter extends ArrayAdapter<SortedPoi> {

    private boolean isNewMap;

    private List<SortedPoi> items;


    public InGuideSearchResultListAdapter(Context context, List<SortedPoi> items) {
        // Zero layout and text view ids are passed because getView inflates its own layout and
        // does not use ArrayAdapter's default row binding.
        super(context, 0, 0, items);

        this.items = items;

    }


    @Override
    public int getCount() {
        // A null list yields zero rows, so an adapter built with null shows nothing.
        return items != null ? items.size() : 0;
    }

    @Override
    public SortedPoi getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        SortedPoi poi = items.get(position);

        // The row id is the POI id when the result wraps a POI, and otherwise the Wikipedia entry
        // id.
        if (poi.poi != null) {
            return poi.poi.getId();
        } else {
            return poi.wikipediaEntry.getId();
        }

    }

    public void setData(List<SortedPoi> items) {
        this.items = items;
        // notifyDataSetInvalidated tells the ListView that the previous data is no longer valid,
        // not merely changed.
        this.notifyDataSetInvalidated();
    }

    public void addData(List<SortedPoi> items) {
        // Like setData, this replaces the whole list reference; it differs only in calling
        // notifyDataSetChanged instead of an invalidation.
        this.items = items;
        this.notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Context ctx = getContext();

        // A new layout is inflated only when the ListView offers no recycled view.
        if (v == null) {
            LayoutInflater in = LayoutInflater.from(ctx);
            v = in.inflate(R.layout.item_list_poi, null);

            ViewHolder holder = new ViewHolder();
            holder.vPoiScore = v.findViewById(R.id.item_list_poi_v_poi_score);
            holder.ivIcon = v.findViewById(R.id.item_list_poi_iv_icon);
            holder.tvDistance = v.findViewById(R.id.item_list_poi_tv_distance);
            holder.tvName = v.findViewById(R.id.item_list_poi_tv_name);
            holder.tvType = v.findViewById(R.id.item_list_poi_tv_type);
            holder.tvLocation = v.findViewById(R.id.item_list_poi_tv_location);
            holder.llRecommendations = v.findViewById(R.id.item_list_poi_ll_recommendations);
            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();

        SortedPoi poi = items.get(position);

        holder.tvName.setText(poi.getIName());
        holder.tvDistance.setText(UnitHelper.getFormattedDistance(ctx, poi.getDistance()));

        try {
            // getBoundary may throw NotAvailableException; results without a POI get an empty
            // location without calling it.
            Boundary bound = poi.poi != null ? poi.poi.getBoundary() : null;
            holder.tvLocation.setText((bound == null) ? "" : bound.getName());
        } catch (NotAvailableException e) {
            holder.tvLocation.setText("");
            GoogleAnalyticsTracking.exception(e, false);
            Logger.e("InGuideSearchResultFragment.getView", e);
        }

        PoiType type = poi.poi != null ? poi.poi.getType() : null;
        holder.tvType.setText((type == null) ? "" : type.getName());
        if (type != null) {
            holder.ivIcon.setImageResource(type.getDrawableResource());
        } else {
            holder.ivIcon.setImageResource(R.drawable.emptycat);
        }

        // For a typed POI with a Wikipedia entry, the type icon moves to the background and the
        // overlay drawable replaces the image set just above, so both are drawn.
        if (poi.poi != null && type != null && poi.poi.hasWikipediaEntry()) {
            holder.ivIcon.setBackgroundResource(type.getDrawableResource());
            holder.ivIcon.setImageResource(R.drawable.mapcatoverlaywikiplus);
        } else {
            // Resetting the background to 0 clears an overlay background left on a recycled row.
            holder.ivIcon.setBackgroundResource(0);
        }

        // Old recommendation views are removed first; otherwise a recycled row would accumulate
        // one more view on each bind.
        holder.llRecommendations.removeAllViews();

        // Only the first recommendation is shown, even when the POI has several.
        if (poi.poi != null && poi.poi.getRecommendations() != null && poi.poi.getRecommendations().size() > 0) {
            holder.llRecommendations.setVisibility(View.VISIBLE);
            holder.llRecommendations.addView(getRecommendationView(poi.poi.getRecommendations().get(0)));
        } else {
            holder.llRecommendations.setVisibility(View.GONE);
        }

        // The score view receives poi.poi, which is null for Wikipedia-only results.
        holder.vPoiScore.setData(poi.poi);

        return v;
    }

    private View getRecommendationView(Recommendation recommendation) {
        // A fresh view is inflated on every call, with no parent and no recycling, and only the
        // message text is filled.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_list_poi_recommendation, null);

        // Fill data

        TextView ratingReview = v.findViewById(R.id.item_list_poi_rating_review);
        ratingReview.setText(recommendation.getMessage());

        return v;
    }


    /**
     * Caches a row's child views so they are looked up once per inflated row.
     */
    class ViewHolder {

        public PoiScoreView vPoiScore;
        public ImageView ivIcon;
        public TextView tvDistance;
        public TextView tvName;
        public TextView tvType;
        public TextView tvLocation;
        public LinearLayout llRecommendations;
    }


}
