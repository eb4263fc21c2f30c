/*
 * Drawer row for a nearby guide, built for one map id. It shows the guide's title and a line made
 * of the article count, the download size and the country. A tap reports the id to
 * NearbyGuideActionInterface. An id of zero or less turns the row into a show-more entry with a
 * fixed title and no subtitle, and taps on it are not reported.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.model.GuideSize;

public class DrawerNearbyGuideView extends RelativeLayout implements View.OnClickListener {

    private NearbyGuideActionInterface onGuideAction;

    private TextView tvTitle;

    private TextView tvCountry;

    private ImageView ivOptions;

    private int mapId;

    public interface NearbyGuideActionInterface {
        void onNearbyGuideClicked(int mapId);
    }

    /**
     * mapId is assigned before init, because init fills the row from it right away.
     */
    public DrawerNearbyGuideView(Context context, NearbyGuideActionInterface onGuideAction, int mapId) {
        super(context);
        this.mapId = mapId;
        this.onGuideAction = onGuideAction;
        init();
    }

    private void init() {

        View.inflate(getContext(), R.layout.view_drawer_nearby_guide, this);

        this.tvTitle = findViewById(R.id.drawer_tv_title);
        this.tvCountry = findViewById(R.id.drawer_tv_country);
        this.ivOptions = findViewById(R.id.drawer_iv_options);

        this.setOnClickListener(this);

        updateViewData();
    }

    @Override
    public void onClick(View view) {
        // Nothing is reported for the show-more row or when no listener was given.
        if (onGuideAction != null && mapId > 0) {
            onGuideAction.onNearbyGuideClicked(mapId);
        }
    }

    public int getMapId() {
        return mapId;
    }

    public void updateViewData() {
        try {
            if (mapId > 0) {
                MapProvider mapProvider = MapProvider.getInstance();
                AvailableMap avMap = mapProvider.getAvailableMap(mapId);
                this.tvTitle.setText(avMap.getIName());
                
                GuideSize guideSize = new GuideSize(avMap);
                
                // If the article count can't be read, the article part is left out and the line
                // starts with the size. Otherwise the plural string for the count is followed by a
                // comma.
                String wikiCountString = "";
                try {
                    int avWikiCount = avMap.getWikiArticlesCountLocalized();
                    wikiCountString = getResources().getQuantityString(R.plurals.searchResultArticles, avWikiCount, avWikiCount) + ", ";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // With the map-only preference the size shown is the map alone; otherwise it is
                // the total size. The result reads as articles, size, country.
                if (PreferenceHelper.getInstance(getContext()).isDownloadMapOnlyEnabled()) {
                    tvCountry.setText(wikiCountString
                            + guideSize.getMapSizeMB() + ", "
                            + avMap.getICountry());
                } else {
                    tvCountry.setText(wikiCountString
                            + guideSize.getTotalSizeMB() + ", "
                            + avMap.getICountry());
                }
                
                
            } else {
                tvTitle.setText(R.string.drawer_show_more_nearby_guides);
                tvCountry.setVisibility(GONE);
            }
        } catch (NotAvailableException e) {
        }
    }
}
