/*
 * Persistent strip for the selected map object, showing its name, an icon, a subtitle with
 * distance and category, and a save toggle. showMapObjectInfo fills it, and for objects with a
 * database id above zero it registers a content observer on that object's URI, so later changes
 * re-query and redisplay the object. hideMapObjectInfo unregisters the observer and clears the
 * selection. While the view is attached to a window it listens for local location broadcasts to
 * refresh the distance. Saving writes through HubDb, then looks the object up again by POI id,
 * because an unsaved object has no database id to observe.
 */
package com.elbedor.android.lib.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.model.MapObject;

/**
 * Small, persistent detail view for the selected map object
 */
public class MapObjectSmallDetailView extends LinearLayout implements View.OnClickListener {

    /**
     * First map id of the shown object, passed to every database re-query.
     */
    private int currMapId;

    private View.OnClickListener mClickListener;
    /**
     * Called after a saved object without a POI is unsaved, so the host can hide the strip.
     */
    private View.OnClickListener mHideClickListener;

    private MapObject selectedMapObject;

    private TextView tvMapObjectTitle;
    private TextView tvMapObjectSub;
    private ImageView ivMapObjectIcon;
    private LinearLayout llBtnSave;
    private TextView tvSave;
    private View vMapObjectDivider;


    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, so reloads
     * run on that thread. Both onChange overloads reload the same way.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Logger.i("MapObjectSmallDetailView.reloadMapObject", "selfChange: " + selfChange);
            reloadMapObject();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Logger.i("MapObjectSmallDetailView.reloadMapObject", "selfChange: " + selfChange + ", uri: " + uri);
            reloadMapObject();
        }
    };

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the most recent location no older than POI_DISTANCE_MAX_LOCATION_AGE_MS.
            if (intent.getAction().equals(Const.BROADCAST_LOCATION_UPDATE)) {
                updateMapObjectDistance(LocationEngine.getInstance(getContext()).getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS));
            }
        }
    };

    public MapObjectSmallDetailView(Context context) {
        super(context);
        init();
    }

    public MapObjectSmallDetailView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.view_map_object_small_detail, this);

        tvMapObjectTitle = findViewById(R.id.tvMapObjectTitle);
        tvMapObjectSub = findViewById(R.id.tvMapObjectSub);
        ivMapObjectIcon = findViewById(R.id.ivMapObjectIcon);
        llBtnSave = findViewById(R.id.llBtnSave);
        vMapObjectDivider = findViewById(R.id.vMapObjectDivider);
        tvSave = findViewById(R.id.tvBtnSaveTitle);

        // Taps on the strip are forwarded only while an object is shown and a listener is set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedMapObject != null && mClickListener != null)
                    mClickListener.onClick(view);
            }
        });
        llBtnSave.setOnClickListener(this);
    }

    /**
     * Distance updates are taken while the view is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Const.BROADCAST_LOCATION_UPDATE);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Balances the registration made in onAttachedToWindow.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Unregistering the observer stops reloads after hiding. Clearing the selection turns later
     * taps, saves and distance updates into no-ops.
     */
    public void hideMapObjectInfo() {
        setVisibility(View.GONE);
        getContext().getContentResolver().unregisterContentObserver(observer);
        selectedMapObject = null;
    }

    public void showMapObjectInfo(final MapObject mapObject) {
        // Assumes the object has at least one map id.
        currMapId = mapObject.getMapIds().get(0);
        Logger.i("MapObjectSmallDetailView.showMapObjectInfo", "mapObject id: " + mapObject.getId());
        // The observer is dropped before switching objects and registered again at the end, so at
        // most one object URI is watched. A reload triggered by the observer passes through here
        // too.
        getContext().getContentResolver().unregisterContentObserver(observer);
        Logger.i("MapObjectSmallDetailView.showMapObjectInfo", "unregister Observer");
        selectedMapObject = mapObject;
        tvMapObjectTitle.setText(selectedMapObject.getName());
        setSaveSelected(selectedMapObject.isSaved());

        updateMapObjectDistance(LocationEngine.getInstance(getContext()).getRecentLocation(Const.POI_DISTANCE_MAX_LOCATION_AGE_MS));

        selectedMapObject.getDistance(null);

        // An unsaved object gets the selected pin, a saved POI gets its type's icon, and a saved
        // object without a POI gets the user pin.
        if (!selectedMapObject.isSaved()) {
            ivMapObjectIcon.setImageResource(R.drawable.ic_poipin_selected);
        } else if (selectedMapObject.getPoi() != null) {
            ivMapObjectIcon.setImageResource(selectedMapObject.getPoi().getType().getPoiIconDrawableResource());
        } else {
            ivMapObjectIcon.setImageResource(R.drawable.ic_userpin_selected);
        }

        // Hide Save Favorite-Button if this is a resolved address
        if (selectedMapObject.getAddressLocation() != null && !selectedMapObject.isSaved()) {
            llBtnSave.setVisibility(View.GONE);
            vMapObjectDivider.setVisibility(View.GONE);
        } else {
            llBtnSave.setVisibility(View.VISIBLE);
            vMapObjectDivider.setVisibility(View.VISIBLE);
        }
        setVisibility(View.VISIBLE);

        // Objects not stored yet have id 0 and get no observer; reloadMapObjectByPoiId covers them
        // after a save.
        if (selectedMapObject != null && selectedMapObject.getId() > 0) {
            getContext().getContentResolver().registerContentObserver(HubDescriptor.MapObject.getContentUriForId(selectedMapObject.getId()), true, observer);
            Logger.i("MapObjectSmallDetailView.showMapObjectInfo", "register Observer for id: " + selectedMapObject.getId());
        }
    }

    /**
     * Re-queries by map id and object id. A null result keeps the shown data.
     */
    private void reloadMapObject() {
        if (selectedMapObject != null) {
            MapObject updatedMapObject = HubDb.queryMapObjectById(getContext().getContentResolver(), currMapId, selectedMapObject.getId());
            if (updatedMapObject != null) {
                Logger.i("MapObjectSmallDetailView.reloadMapObject", "updatedMapObject: " + updatedMapObject.toString());
                showMapObjectInfo(updatedMapObject);
            }
        }
    }

    /**
     * Only objects without a database id are looked up by POI id, which picks up the row a save
     * has just created.
     */
    public void reloadMapObjectByPoiId() {
        if (selectedMapObject != null && selectedMapObject.getId() == 0) {
            MapObject updatedMapObject = HubDb.queryMapObjectByPoiId(getContext().getContentResolver(), currMapId, selectedMapObject.getPoiId());
            if (updatedMapObject != null) {
                Logger.i("MapObjectSmallDetailView.reloadMapObjectByPoiId", "updatedMapObject: " + updatedMapObject.toString());
                showMapObjectInfo(updatedMapObject);
            }
        }
    }


    public MapObject getSelectedMapObject() {
        return selectedMapObject;
    }

    public void setOnDetailClickListener(OnClickListener clickListener) {
        mClickListener = clickListener;
    }
    
    public void setOnHideClickListener(OnClickListener clickListener) {
        mHideClickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBtnSave) {
            onSaveButtonClick();
        }
    }

    private void onSaveButtonClick() {
        if (selectedMapObject != null) {
            // Toggles the flag in memory first. The write is then told whether this is an unsave.
            boolean saved = !selectedMapObject.isSaved();
            selectedMapObject.setSaved(saved);
            final Uri uri = HubDb.insertOrUpdateMapObject(getContext().getContentResolver(), selectedMapObject, !saved);
            // A non-null URI means the write went through. The POI-id reload then refreshes
            // unstored objects, and label lists joined with map objects are notified.
            if (uri != null) {
                reloadMapObjectByPoiId();
                getContext().getContentResolver().notifyChange(HubDescriptor.Label.CONTENT_URI_JOINED_MAPOBJECTS, null);
            }

            if (saved) {
                // Only a save is tagged, with the on-map channel value.
                selectedMapObject.tagSaveEvent(Const.LOCALYTICS_EVENT_PARAM_VAL_SAVE_CHANNEL_ON_MAP_BUBBLE);
            }

            // Unsaving a saved place without a POI asks the host to hide the strip, passing the
            // save button as the view.
            if(!saved && selectedMapObject.getPoi() == null && mHideClickListener != null)
                mHideClickListener.onClick(llBtnSave);

        }
    }

    private void setSaveSelected(boolean selected) {
        llBtnSave.setSelected(selected);
        tvSave.setText(selected ? R.string.remove_save : R.string.add_save);
    }
    /**
     * The subtitle is the distance and the category joined by a dash, or only the category when
     * the formatter returns an empty string.
     */
    private void updateMapObjectDistance(Location l) {
        if (selectedMapObject != null) {
            String distanceString = UnitHelper.getFormattedDistance((getContext()), selectedMapObject.getDistance(l));

            if (StringHelper.isEmpty(distanceString)) {
                tvMapObjectSub.setText(getCategoryName());
            } else {
                tvMapObjectSub.setText(distanceString + " - " + getCategoryName());
            }
        }
    }

    private String getCategoryName() {
        // POI type name for POIs, the saved-place string for other objects, and an empty string
        // when nothing is selected.
        return (selectedMapObject != null) ? (selectedMapObject.getPoi() != null) ? selectedMapObject.getPoi().getType().getName() : getContext().getString(R.string.saved_place) : "";
    }
}
