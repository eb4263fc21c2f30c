/*
 * getItem builds a new ImageFragment for a position and passes the picture's URL and the
 * placeholder resource as fragment arguments. The base FragmentPagerAdapter calls it only for
 * positions whose fragment is not already in the manager. Each page shows the placeholder, asks
 * the app's Volley ImageLoader for its URL, and swaps in the bitmap once it is there. It then
 * tells the host PoiDetailActivity.
 */
package com.elbedor.android.lib.ui.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.hub.entities.HubImage;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;

import java.util.ArrayList;

/**
 * The pictures of a place in the detail's pager, one page each; a page shows the category image
 * until its picture has loaded. The first loaded picture reveals the pager.
 */
public class PoiDetailImagePreviewAdapter extends FragmentPagerAdapter {

    /**
     * Kept as given, not copied; getCount follows its size.
     */
    private final ArrayList<HubImage> images;
    private final int categoryImageResId;

    public PoiDetailImagePreviewAdapter(FragmentManager fm, ArrayList<HubImage> images, int categoryImageResId) {
        super(fm);
        this.images = images;
        this.categoryImageResId = categoryImageResId;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Fragment getItem(int position) {
        ImageFragment fragment = new ImageFragment();
        // Arguments live in a bundle, so they survive when the system re-creates the fragment
        // through its no-argument constructor.
        Bundle args = new Bundle();
        args.putString(ImageFragment.ARG_URL, images.get(position).getUrl());
        args.putInt(ImageFragment.ARG_PLACEHOLDER, categoryImageResId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One picture, loaded through the app's image loader.
     */
    public static class ImageFragment extends Fragment {
        static final String ARG_URL = "url";
        static final String ARG_PLACEHOLDER = "placeholder";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(getArguments().getInt(ARG_PLACEHOLDER));
            // Volley calls onResponse at once with the cached bitmap or null, and again when the
            // download ends.
            CityMaps2GoApplication.get().getImageLoader().get(getArguments().getString(ARG_URL), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    // A null bitmap comes from the immediate call while the picture is still
                    // loading; the placeholder stays.
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                        // Every page that loads calls this, not only the first; after the page is
                        // detached, getActivity() is null and the check fails.
                        if (getActivity() instanceof PoiDetailActivity) {
                            ((PoiDetailActivity) getActivity()).onFirstImageLoaded();
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            return image;
        }
    }
}
