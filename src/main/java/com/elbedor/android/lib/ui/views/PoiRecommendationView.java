/*
 * A compound view that inflates its layout once from either constructor, then fills in the name,
 * message and author picture when setData is called. The picture loads asynchronously through the
 * application's Volley image loader.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;

/**
 * A traveller's recommendation: the author's picture and name, and the message.
 */
public class PoiRecommendationView extends LinearLayout {

    private ImageView ivPicture;
    private TextView tvName;
    private TextView tvMessage;

    public PoiRecommendationView(Context context) {
        super(context);
        init();
    }

    public PoiRecommendationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflated into this view itself, so the children found next live inside it; both
        // constructors come through here, so the fields are set before setData.
        View.inflate(getContext(), R.layout.view_poi_recommendation, this);
        ivPicture = findViewById(R.id.view_poi_recommendation_iv_picture);
        tvName = findViewById(R.id.view_poi_recommendation_tv_name);
        tvMessage = findViewById(R.id.view_poi_recommendation_tv_message);
    }

    /**
     * Without a picture address the placeholder stays.
     */
    public void setData(String authorPicture, String authorName, String message) {
        tvName.setText(authorName);
        tvMessage.setText(message);
        // Reset first, so a reused view never keeps an earlier author's picture while the new one
        // loads or when there is none.
        ivPicture.setImageResource(R.drawable.avatar_255);
        if (StringHelper.isNotEmpty(authorPicture)) {
            // The Volley listener shows the avatar placeholder while loading, and again if the
            // load fails.
            CityMaps2GoApplication.get().getImageLoader().get(authorPicture,
                    ImageLoader.getImageListener(ivPicture, R.drawable.avatar_255, R.drawable.avatar_255));
        }
    }
}
