/*
 * Binds saved places (MapObject) to list rows that show a title, a distance prefix, a type label
 * and an icon. The adapter holds its own list reference. remove, addItem and updateSaves edit or
 * replace that list and then notify the view, so a save removed by index can be put back at the
 * same index with addItem. getView reads a recent device location once per row. A save that wraps
 * a POI shows the POI's type and icon. A plain saved point shows a fixed icon and the saved-place
 * label, and its distance is computed directly from the point.
 */
package com.elbedor.android.lib.ui.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.PoiType;
import com.elbedor.android.lib.model.GeoPoint;
import com.elbedor.android.lib.model.MapObject;

import java.util.List;

/**
 * Array adapter to display the list of saved places.
 */
public class SavesListAdapter extends ArrayAdapter<MapObject> {


    private boolean isNewMap;

    private List<MapObject> items;


    public SavesListAdapter(Context context, List<MapObject> items) {
        super(context, 0, 0, items);

        this.items = items;

    }


    @Override
    public int getCount() {
        // A null list yields zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public MapObject getItem(int position) {
        return items.get(position);
    }


    @Override
    public void remove(MapObject item) {
        // Removes by equality from the adapter's own list, then invalidates the view's data.
        items.remove(item);
        this.notifyDataSetInvalidated();
    }

    /**
     * remove item at position
     *
     * @param position
     */
    public void remove(int position) {
        // Removes by index, so later items shift down one position.
        items.remove(position);
        this.notifyDataSetChanged();
    }


    public void addItem(int lastDeletedPosition, MapObject lastDeletedSave) {
        // List.add accepts indices 0 to size; for example, remove(2) followed by addItem(2, save)
        // restores the save to its former row.
        items.add(lastDeletedPosition, lastDeletedSave);
        this.notifyDataSetChanged();

    }

    @Override
    public long getItemId(int position) {
        MapObject save = items.get(position);

        return save.getId();

    }

    public void updateSaves(List<MapObject> visibleSaves) {
        // Replaces the list reference instead of copying, so later changes to the caller's list
        // show up on the next redraw.
        this.items = visibleSaves;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            LayoutInflater in = LayoutInflater.from(getContext());
            v = in.inflate(R.layout.item_list_save, null);

            ViewHolder holder = new ViewHolder();
            holder.ivIcon = v.findViewById(R.id.item_list_save_iv);
            holder.tvTitle = v.findViewById(R.id.item_list_save_tv_title);
            holder.tvDistance = v.findViewById(R.id.item_list_save_tv_distance);
            holder.tvType = v.findViewById(R.id.item_list_save_tv_type);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        // Both views are made visible again because the plain-save branch may hide the distance on
        // a recycled row.
        holder.tvType.setVisibility(View.VISIBLE);
        holder.tvDistance.setVisibility(View.VISIBLE);

        MapObject save = items.get(position);

        // A location is returned only if it is recent enough for the configured maximum age; the
        // plain-point branch checks it for null.
        Location location = LocationEngine.getInstance(getContext()).getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS);
        if (save.getPoi() != null) {
            Poi poi = save.getPoi();

            holder.tvTitle.setText(save.getName());
            String distance = UnitHelper.getFormattedDistance(getContext(), save.getDistance(location));
            // An empty formatted distance leaves the field blank; otherwise " - " is appended as a
            // separator before the type, so "X" becomes "X - ".
            holder.tvDistance.setText(distance.equals("") ? "" : distance + " - ");

            PoiType type = poi.getType();
            holder.tvType.setText((type == null) ? "" : type.getName());
            if (type != null) {
                holder.ivIcon.setImageResource(type.getDrawableResource());
            } else {
                holder.ivIcon.setImageResource(R.drawable.emptycat);
            }

            // The overlay rule matches the search adapter: the type icon becomes the background
            // and the overlay drawable becomes the image.
            if (poi != null && type != null && poi.hasWikipediaEntry()) {
                holder.ivIcon.setBackgroundResource(type.getDrawableResource());
                holder.ivIcon.setImageResource(R.drawable.mapcatoverlaywikiplus);
            } else {
                holder.ivIcon.setBackgroundResource(0);
            }


        } else if (save != null) {
            // A save without a POI always shows the fixed icon and the saved-place string as its
            // type.
            holder.tvTitle.setText(save.getName());
            holder.ivIcon.setImageResource(R.drawable.mapcat_100001);
            holder.ivIcon.setBackgroundResource(0);
            holder.tvType.setText(R.string.saved_place);

            // calculate distance
            holder.tvDistance.setVisibility(View.GONE);
            if (location != null) {
                // The distance is measured from the saved point to the current location and is
                // shown only when the formatted string is not empty.
                double distance = PoiProvider.getDistance(save.getPoint(), new GeoPoint(location));
                String distanceStr = UnitHelper.getFormattedDistance(getContext(), distance);

                if (!distanceStr.equals("")) {
                    holder.tvDistance.setVisibility(View.VISIBLE);
                    holder.tvDistance.setText(distanceStr + " - ");
                }
            }

        }
        return v;
    }


    /**
     * Caches the row's child views once per inflated row.
     */
    class ViewHolder {
        public ImageView ivIcon;
        public TextView tvTitle;
        public TextView tvType;
        public TextView tvDistance;

    }
}
