/*
 * Drawer row for one of the user's guides, showing its title and country, a status strip with a
 * progress bar for downloading, installing, starting or error, and an options popup for delete,
 * update and article download. setData stores the map id, follows the replacedBy chain to the
 * newest available map, then applies the mode and calls updateViewData. updateViewData reads sizes
 * and support status from that replacement map, and the popup and its item handler later read the
 * same fields. Taps and menu choices go to MyGuideActionInterface, and only when a listener was
 * given.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.exceptions.NotAvailableException;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.maps.AvailableMap;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;

public class DrawerMyGuideView extends RelativeLayout implements View.OnClickListener, android.support.v7.widget.PopupMenu.OnMenuItemClickListener {

    /**
     * Values passed to setMode. Each one picks which of the options icon, the status strip and the
     * progress bar are visible, and how the bar behaves.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_DOWNLOADING = 1;
    public static final int MODE_UNZIPPING = 2;
    public static final int MODE_STARTING = 3;
    public static final int MODE_ERROR = 4;

    /**
     * Null when the one-argument constructor is used, so every callback site checks it first.
     */
    private MyGuideActionInterface onGuideAction;

    private TextView tvTitle;
    private TextView tvCountry;
    private ImageView ivOptions;
    private ProgressBar pbDownload;
    private ImageView ivCancelDownload;
    private LinearLayout llStatus;
    private TextView tvStatus;

    private int mapId;
    private int mode;
    /**
     * Id at the end of the replacedBy chain, or mapId itself when there is no replacement. Sizes,
     * updates and article downloads are taken from this map.
     */
    private int replacementMapId;

    /**
     * Assigned by updateViewData and read by the click handler and shouldShowDownloadWiki.
     */
    private Const.MapSupportStatus mapSupportStatus;

    /**
     * Sizes of the replacement map, used for the popup titles and the space warning; both start at
     * 0 until updateViewData succeeds.
     */
    private long mapSize;
    private long wikiSize;

    /**
     * Looked up again each time the popup is built, because visibility and titles depend on the
     * current state.
     */
    MenuItem miDelete;
    MenuItem miUpdate;
    MenuItem miDownloadWiki;

    PopupMenu popupMenu;

    private Context context;

    public interface MyGuideActionInterface {
        void onMyGuideClicked(int mapId);
        void onMyGuideRefreshed(int mapId, int replacementMapId, boolean alsoUpdateMap, boolean alsoUpdateWiki, boolean showSpaceWarning);
        void onMyGuideDownloadArticles(int mapId, int replacementMapId);
        void onMyGuideRemoved(int mapId);
        void onMyGuideDownloadCanceled(int mapId);
    }

    public DrawerMyGuideView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public DrawerMyGuideView(Context context, MyGuideActionInterface onGuideAction) {
        super(context);
        this.context = context;
        this.onGuideAction = onGuideAction;
        init();
    }


    /**
     * Inflates the row layout into this view, binds the children and sends taps on the options
     * icon, the cancel icon and the row itself to onClick. It then starts in normal mode. wikiSize
     * is still 0 at that point, so shouldShowDownloadWiki returns before it reads the unset
     * support status.
     */
    private void init() {

        View.inflate(getContext(), R.layout.view_drawer_my_guide, this);

        this.tvTitle = findViewById(R.id.drawer_tv_title);
        this.tvCountry = findViewById(R.id.drawer_tv_country);
        this.ivOptions = findViewById(R.id.drawer_iv_options);

        this.pbDownload = findViewById(R.id.drawer_pb_download);
        this.ivCancelDownload = findViewById(R.id.drawer_iv_cancel_download);
        this.llStatus = findViewById(R.id.drawer_ll_status);
        this.tvStatus = findViewById(R.id.drawer_tv_status);

        this.ivOptions.setOnClickListener(this);
        this.ivCancelDownload.setOnClickListener(this);
        this.setOnClickListener(this);

        setMode(MODE_NORMAL);

    }

    public void setData(int mapId, int mode) {
        this.mapId = mapId;

        MapProvider mapProvider = MapProvider.getInstance();
        AvailableMap avMap = null;

        // If the lookup fails, avMap stays null and the loop is skipped, so the replacement is
        // mapId itself.
        try {
            avMap = mapProvider.getAvailableMap(mapId);
        } catch (NotAvailableException e) {
        }

        // follow the replacement chain to the newest available map
        while(avMap != null && avMap.getReplacedBy() != 0) {
            // When a link in the chain can't be found, the last map found is kept. Example: 5 is
            // replaced by 9, and 9 is replaced by 12, which is missing; the result is 9.
            try {
                avMap = mapProvider.getAvailableMap(avMap.getReplacedBy());
            } catch (NotAvailableException e) {
                break;
            }
        }
        replacementMapId = avMap != null ? avMap.getMapId() : mapId;

        // setMode must run before updateViewData, because updateViewData reads mode to decide the
        // options icon visibility.
        setMode(mode);
        updateViewData();
    }

    public void setMode(int mode) {
        this.mode = mode;

        switch (mode) {
            case MODE_NORMAL:
                // In normal mode the options icon appears only when at least one popup entry would
                // be shown.
                ivOptions.setVisibility(shouldShowContextMenu() ? VISIBLE : GONE);
                llStatus.setVisibility(GONE);
                break;

            // Determinate bar reset to 0; updateDownloadProgress moves it forward afterwards.
            case MODE_DOWNLOADING:
                ivOptions.setVisibility(GONE);
                llStatus.setVisibility(VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_downloading));
                pbDownload.setVisibility(VISIBLE);
                pbDownload.setIndeterminate(false);
                pbDownload.setProgress(0);

                break;

            // Installing and starting have no measurable progress, so the bar spins
            // indeterminately.
            case MODE_UNZIPPING:
                ivOptions.setVisibility(GONE);
                llStatus.setVisibility(VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_installing));
                pbDownload.setVisibility(VISIBLE);
                pbDownload.setIndeterminate(true);
                pbDownload.setProgress(0);

                break;

            case MODE_STARTING:
                ivOptions.setVisibility(GONE);
                llStatus.setVisibility(VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_starting));
                pbDownload.setVisibility(VISIBLE);
                pbDownload.setIndeterminate(true);
                pbDownload.setProgress(0);
                break;

            // Error shows only the status text; the progress bar is hidden.
            case MODE_ERROR:
                ivOptions.setVisibility(GONE);
                llStatus.setVisibility(VISIBLE);
                tvStatus.setText(getResources().getString(R.string.drawer_item_state_error));
                pbDownload.setVisibility(GONE);
                break;
        }
    }

    private boolean shouldShowContextMenu() {
        return shouldShowDelete() || shouldShowUpdate() || shouldShowDownloadWiki();
    }
    
    /**
     * Delete is offered unless the application reports itself as a guide app.
     */
    private boolean shouldShowDelete() {
        return !CityMaps2GoApplication.get().isGuideApp();
    }

    private boolean shouldShowUpdate() {
        return MapProvider.getInstance().isMapUpdateAvailable(mapId);
    }
    
        /**
         * Articles join an update only when the map-only download preference is off, the
         * replacement map has articles, and articles for mapId are not already present.
         */
        private boolean shouldUpdateIncludeWiki() {
        return !PreferenceHelper.getInstance(getContext()).isDownloadMapOnlyEnabled()
                && wikiSize > 0
                && !MapProvider.getInstance().isWikiAvailable(mapId);
    }
    
    /**
     * Relies on enum order: any support status declared before MAP_NOT_SUPPORTED counts as
     * supported enough to fetch articles.
     */
    private boolean shouldShowDownloadWiki() {
        return !MapProvider.getInstance().isWikiAvailable(mapId)
                && wikiSize > 0
                && mapSupportStatus.ordinal() < Const.MapSupportStatus.MAP_NOT_SUPPORTED.ordinal();
    }

    /**
     * Calls setMode every time, which resets the bar to 0 before the new value is applied, and
     * switches the row into downloading mode if it was not already.
     */
    public void updateDownloadProgress(int progress) {
        setMode(MODE_DOWNLOADING);
        pbDownload.setIndeterminate(false);
        pbDownload.setProgress(progress);
    }

    @Override
    public void onClick(View view) {
        // The popup opens from the options icon, or from a tap anywhere on the row when the map is
        // not supported, so such a map can't be opened directly.
        if (view.getId() == R.id.drawer_iv_options || mapSupportStatus == Const.MapSupportStatus.MAP_NOT_SUPPORTED) {
            // show options
            popupMenu = new PopupMenu(getContext(), ivOptions);

            popupMenu.inflate(R.menu.drawer_my_guide_options);

            miDelete = popupMenu.getMenu().findItem(R.id.context_delete);
            miDelete.setVisible(shouldShowDelete());

            miUpdate = popupMenu.getMenu().findItem(R.id.context_update);
            if(shouldShowUpdate()) {
                // Example: a 120 MB map with 40 MB of articles that the update includes gives a
                // title of Update followed by the formatted 160 MB in brackets.
                long updateSize =
                    mapSize
                        + (shouldUpdateIncludeWiki() ? wikiSize : 0);
                miUpdate.setTitle(getResources().getString(R.string.update)
                        + " (" + StringHelper.formatFileSize(updateSize) + ")");
                miUpdate.setVisible(true);
            } else {
                miUpdate.setVisible(false);
            }

            miDownloadWiki = popupMenu.getMenu().findItem(R.id.context_download_articles);
            if(shouldShowDownloadWiki()) {
                miDownloadWiki.setTitle(getResources().getString(R.string.download_articles)
                        + " (" + StringHelper.formatFileSize(wikiSize) + ")");
                miDownloadWiki.setVisible(true);
            } else {
                miDownloadWiki.setVisible(false);
            }

            popupMenu.setOnMenuItemClickListener(this);

            popupMenu.show();
        } else if (view.getId() == R.id.drawer_iv_cancel_download) {
            // Cancel reports mapId, not the replacement id.
            if (onGuideAction != null)
                onGuideAction.onMyGuideDownloadCanceled(mapId);
        } else {
            // just open guide
            if (onGuideAction != null) {
                onGuideAction.onMyGuideClicked(mapId);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = true;
        if (menuItem.getItemId() == R.id.context_delete) {
            if (onGuideAction != null) {
                onGuideAction.onMyGuideRemoved(mapId);
            }
        } else if (menuItem.getItemId() == R.id.context_update) {
            if (onGuideAction != null) {

                // warn about downloads larger than 150 MB
                boolean showSpaceWarning = false;
                // Example: 120 MB map plus 40 MB articles gives 160 MB and a warning; the same map
                // alone gives no warning.
                if (shouldUpdateIncludeWiki() && mapSize + wikiSize > Const.MAP_SIZE_DIALOG_THRESHOLD) {
                    showSpaceWarning = true;
                } else if (!shouldUpdateIncludeWiki() && mapSize > Const.MAP_SIZE_DIALOG_THRESHOLD) {
                    showSpaceWarning = true;
                }

                // The map is always part of an update; articles join only under the same rule used
                // for the size shown in the popup title.
                if (shouldUpdateIncludeWiki()) {
                    onGuideAction.onMyGuideRefreshed(mapId, replacementMapId, true, true, showSpaceWarning);
                } else {
                    onGuideAction.onMyGuideRefreshed(mapId, replacementMapId, true, false, showSpaceWarning);
                }
            }
        } else if (menuItem.getItemId() == R.id.context_download_articles) {
            if (onGuideAction != null) {
                // Articles are fetched for the replacement map while mapId still names the row.
                onGuideAction.onMyGuideDownloadArticles(mapId, replacementMapId);
            }
        } else {
            result = false;
        }

        return result;
    }

    public int getMapId() {
        return mapId;
    }

    /**
     * Title and country come from mapId's own entry, while sizes come from the replacement entry.
     * That entry falls back to mapId's own when the replacement lookup fails. If mapId itself is
     * not available, everything up to the final visibility line is skipped and earlier values
     * stay.
     */
    public void updateViewData() {
        try {
            MapProvider mapProvider = MapProvider.getInstance();
            AvailableMap avMap =  mapProvider.getAvailableMap(mapId);
            DownloadedMap dlMap = null;
            try {
                // A missing downloaded record is not an error here; the status then defaults to
                // fully supported.
                dlMap = mapProvider.getDownloadedMap(mapId);
            } catch (NotAvailableException e) {
            }

            AvailableMap replacementAvMap = avMap;

            if(replacementMapId != mapId)
                try {
                    replacementAvMap = mapProvider.getAvailableMap(replacementMapId);
                } catch (NotAvailableException e) {
                }

            tvTitle.setText(avMap.getIName());
            tvCountry.setText(avMap.getICountry());

            mapSize = replacementAvMap.getMapSize();
            wikiSize = replacementAvMap.getWikiSizeLocalized();

            mapSupportStatus = dlMap != null ? dlMap.getSupportStatus() : Const.MapSupportStatus.MAP_FULLY_SUPPORTED;

            switch (mapSupportStatus) {

                // Not supported greys out the text, and partially supported keeps it enabled; both
                // show the deprecated-update icon.
                case MAP_NOT_SUPPORTED:
                    tvTitle.setEnabled(false);
                    tvCountry.setEnabled(false);
                    ivOptions.setImageResource(R.drawable.ic_action_update_deprecated);
                    break;

                case MAP_PARTIALLY_SUPPORTED:
                    tvTitle.setEnabled(true);
                    tvCountry.setEnabled(true);
                    ivOptions.setImageResource(R.drawable.ic_action_update_deprecated);
                    break;

                case MAP_UPDATE_AVAILABLE:
                    tvTitle.setEnabled(true);
                    tvCountry.setEnabled(true);
                    ivOptions.setImageResource(R.drawable.ic_action_update);
                    break;

                case MAP_FULLY_SUPPORTED:
                    tvTitle.setEnabled(true);
                    tvCountry.setEnabled(true);
                    ivOptions.setImageResource(R.drawable.ic_menu_moreoverflow_large_note_normal);
                    break;
            }


        } catch (NotAvailableException e) {
        }
        
        // Runs even when the map lookup failed. The options stay hidden while the guide is busy or
        // failed, as setMode left them.
        ivOptions.setVisibility(mode == MODE_NORMAL && shouldShowContextMenu() ? VISIBLE : GONE);
    }
}
