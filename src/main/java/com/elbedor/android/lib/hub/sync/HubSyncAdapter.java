/*
 * Runs a background sync that first pulls the user's profile and feature list from the hub and
 * reconciles them with local records, then uploads locally queued hub events. Profile sync is
 * skipped when the sync was requested as upload-only, while event upload always runs. Feature
 * differences are collected as added, updated and removed sets, written to the local store, and
 * then announced through broadcasts limited to the app's own package. Events are marked with sync
 * date 1 while in flight, then stamped with the server timestamp on success or set back to 0 on
 * failure.
 */
package com.elbedor.android.lib.hub.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Pair;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Const;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubEventBody;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.HubUserFeature;
import com.elbedor.android.lib.hub.requests.HubEventRequest;
import com.elbedor.android.lib.hub.requests.UserProfileRequest;
import com.elbedor.android.lib.hub.responses.HubEventResponse;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class HubSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Taken from the context at construction and passed to every HubDb call.
     */
    ContentResolver mContentResolver;

    public HubSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    public HubSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Only the four listed feature keys cause a lock-state broadcast; any other key is only
     * logged. setPackage keeps the broadcast inside this app.
     */
    private void onUserFeatureAdded(HubUserFeature newFeature) {
        Logger.v("HubSyncAdapter.onUserFeatureAdded", "newFeature=" + newFeature);
        if (newFeature != null) {
            Context ctx = getContext();
            switch (newFeature.getFeatureKey()) {
                case Const.FEATURE_TUI_TEMP_FULL_UNLOCK:
                case Const.FEATURE_AD_FREE:
                case Const.FEATURE_UNLIMITED_MAPS:
                case Const.FEATURE_T_MOBILE_UNLIMITED_MAPS:
                    ctx.sendBroadcast(new Intent(Const.BROADCAST_LOCKSTATE_CHANGED).setPackage(ctx.getPackageName()));
                    break;
            }
        }
    }

    /**
     * Only the change from not deleted to deleted is forwarded, and the old feature is passed on
     * so removal handling sees the stored key and string value. All other changes are only logged.
     */
    private void onUserFeatureUpdated(HubUserFeature oldFeature, HubUserFeature newFeature) {
        Logger.v("HubSyncAdapter.onUserFeatureUpdated", "oldFeature=" + oldFeature + ", newFeature=" + newFeature);
        if (oldFeature != null && newFeature != null) {
            if (newFeature.isDeleted() && !oldFeature.isDeleted()) {
                onUserFeatureRemoved(oldFeature);
            }
        }

    }

    /**
     * Removing ad-free re-broadcasts the lock state. Removing the temporary full unlock queues a
     * popup only when the removed feature carried a URL and ads are currently shown. Other keys do
     * nothing.
     */
    private void onUserFeatureRemoved(HubUserFeature oldFeature) {
        Logger.v("HubSyncAdapter.onUserFeatureRemoved", "oldFeature=" + oldFeature);
        if (oldFeature != null) {
            Context ctx = getContext();
            switch (oldFeature.getFeatureKey()) {
                case Const.FEATURE_AD_FREE:
                    ctx.sendBroadcast(new Intent(Const.BROADCAST_LOCKSTATE_CHANGED).setPackage(ctx.getPackageName()));
                    break;
                case Const.FEATURE_TUI_TEMP_FULL_UNLOCK:
                    String url = oldFeature.getStringValue();
                    // only show popup if feature was removed and current state is ads on
                    if (url != null && UnlockHelper.getInstance(ctx).isShowingAds()) {
                        // The popup feature is stored before the broadcasts, so receivers that
                        // react to them can already read it with the URL.
                        UserFeatureHelper.getInstance(ctx).insertOrUpdate(new HubUserFeature(Const.FEATURE_SHOW_WEBVIEW_POPUP, url));
                        ctx.sendBroadcast(new Intent(Const.BROADCAST_FEATURE_UPDATED).setPackage(ctx.getPackageName()));
                        ctx.sendBroadcast(new Intent(Const.BROADCAST_FEATURE_POPUP_AVAILABLE).setPackage(ctx.getPackageName()));
                        ctx.sendBroadcast(new Intent(Const.BROADCAST_LOCKSTATE_CHANGED).setPackage(ctx.getPackageName()));
                    }
                    break;
            }
        }
    }

    private void syncHubEvents(boolean extrasUploadOnly) {
        Logger.i("HubSyncAdapter.syncHubEvents", "syncing hub events");

        List<HubEvent> events = HubDb.queryHubEvents(mContentResolver);
        // With nothing queued the method returns before any network request.
        if (events.size() == 0) {
            Logger.i("HubSyncAdapter.syncHubEvents", "no new events for sync found!");
            return;
        }
        // Marks the whole batch with sync date 1 before the request; count is the number of rows
        // changed and is only logged.
        int count = HubDb.updateHubEventSyncDate(mContentResolver, events, 1L);
        Logger.d("HubSyncAdapter.syncHubEvents", "queried " + events.size() + " events and changed sync data to 1 for: " + count + " events");

        HubEventBody eventBody = new HubEventBody();
        eventBody.setEv(events);

        try {
            // One RequestFuture serves as both success and error listener, so get() blocks this
            // sync thread until Volley answers and throws if the request failed.
            RequestFuture<HubEventResponse> future = RequestFuture.newFuture();
            ElbedorHub.getInstance().query(new HubEventRequest(eventBody, future, future));

            HubEventResponse response = future.get();
            if (response != null) {
                // On success the events get the server timestamp as their sync date instead of the
                // in-flight value 1.
                count = HubDb.updateHubEventSyncDate(mContentResolver, events, response.getTimestamp());
                Logger.i("HubSyncAdapter.syncHubEvents", "successfully finished syncing hub events; response: " + response + "; set sync date from 1 to " + response.getTimestamp() + " - count: " + count);
            }
        } catch (Exception e) {
            // Any exception, including a failed request or an interrupted wait, sets the batch
            // back to sync date 0.
            count = HubDb.updateHubEventSyncDate(mContentResolver, events, 0L);
            Logger.w("HubSyncAdapter.syncHubEvents", "failed to sync hub events - error: " + e.getMessage() + "; set sync date from 1 back to 0 - count: " + count, e);
        }
    }

    private void syncUserProfile(boolean extrasUploadOnly) {
        // Upload-only syncs skip the profile entirely; the hub events are still uploaded
        // afterwards by onPerformSync.
        if (extrasUploadOnly) {
            Logger.i("HubSyncAdapter.syncUserProfile", "skipping user profile sync because this is an upload only sync");
        } else {
            Logger.i("HubSyncAdapter.syncUserProfile", "syncing user profile");
            try {
                RequestFuture<UserProfileResponse> future = RequestFuture.newFuture();
                ElbedorHub.getInstance().query(new UserProfileRequest(future, future));

                // Blocks until the profile request finishes; a failed request throws into the
                // catch below and no local data is changed.
                UserProfileResponse response = future.get();
                if (response != null) {

                    //sync user data
                    HubUser newSelf = response.getUser();
                    if (newSelf != null) {
                        // The local id and the self flag are copied onto the server user before
                        // comparing, so the comparison is decided by the fields that come from the
                        // server and a write updates the existing row.
                        HubUser oldSelf = HubDb.getSelfUser(mContentResolver);
                        if (oldSelf != null) {
                            newSelf.setId(oldSelf.getId());
                        }
                        newSelf.setSelf(true);

                        // update locally
                        if (!newSelf.equals(oldSelf)) {
                            HubDb.insertOrUpdateHubUser(mContentResolver, newSelf, false, true);
                        }
                    }

                    //sync feature data
                    Map<String, HubUserFeature> newFeatures = null;
                    // Builds a key to feature map from the server list; entries with a null key
                    // are dropped, and for a repeated key the later entry wins. A null list leaves
                    // newFeatures null and skips all feature handling below.
                    List<HubUserFeature> newUserFeaturesList = response.getFeatures();
                    if (newUserFeaturesList != null) {
                        newFeatures = new HashMap<>();
                        for (HubUserFeature feature : newUserFeaturesList) {
                            if (feature.getFeatureKey() != null) {
                                newFeatures.put(feature.getFeatureKey(), feature);
                            }
                        }
                    }

                    if (newFeatures != null) {
                        // HashSets collect the changes so that broadcasts are sent only after all
                        // local writes are done.
                        Collection<HubUserFeature> addedFeatures = new HashSet<>();
                        Collection<Pair<HubUserFeature, HubUserFeature>> updatedFeatures = new HashSet<>();
                        Collection<HubUserFeature> removedFeatures = new HashSet<>();

                        // Local features, keyed by feature key, are compared with the server map
                        // in both directions.
                        Map<String, HubUserFeature> oldFeature = HubDb.queryUserFeatures(mContentResolver, 1L);
                        for (HubUserFeature newFeature : newFeatures.values()) {
                            if (newFeature.getFeatureKey() != null) {
                                HubUserFeature oldValue = oldFeature.get(newFeature.getFeatureKey());
                                if (oldValue != null) {
                                    // The local id is copied before comparing for the same reason
                                    // as with the user, so only server-side fields decide whether
                                    // an update is written.
                                    newFeature.setId(oldValue.getId());
                                    // update locally
                                    if (!newFeature.equals(oldValue)) {
                                        updatedFeatures.add(new Pair<>(oldValue, newFeature));
                                        HubDb.insertOrUpdateUserFeature(mContentResolver, newFeature, false, true);
                                    }
                                } else {
                                    // A key unknown locally counts as added and is inserted.
                                    addedFeatures.add(newFeature);
                                    // add locally
                                    HubDb.insertOrUpdateUserFeature(mContentResolver, newFeature, false, true);
                                }
                            }
                        }

                        // check for removed features
                        if (oldFeature != null) {
                            for (HubUserFeature oldValue : oldFeature.values()) {
                                // A local key absent from the server map is marked deleted,
                                // written back and reported as removed. Example: server sends [A],
                                // local holds A unchanged and B, so only B is removed.
                                if (!newFeatures.containsKey(oldValue.getFeatureKey())) {
                                    oldValue.setDeleted(true);
                                    HubDb.insertOrUpdateUserFeature(mContentResolver, oldValue, true, true);
                                    removedFeatures.add(oldValue);
                                }
                            }
                        }

                        // send Intents
                        if (addedFeatures.size() > 0 || updatedFeatures.size() > 0 || removedFeatures.size() > 0) {
                            Context ctx = getContext();
                            ctx.sendBroadcast(new Intent(Const.BROADCAST_FEATURE_UPDATED).setPackage(ctx.getPackageName()));
                            for (HubUserFeature feature : addedFeatures) {
                                onUserFeatureAdded(feature);
                            }
                            for (Pair<HubUserFeature, HubUserFeature> features : updatedFeatures) {
                                onUserFeatureUpdated(features.first, features.second);
                            }
                            for (HubUserFeature feature : removedFeatures) {
                                onUserFeatureRemoved(feature);
                            }
                        }
                    }

                    Logger.i("HubSyncAdapter.syncUserProfile", "successfully finished syncing user profile; response: " + response);
                }
            } catch (Exception e) {
                // Errors are logged and not rethrown, so onPerformSync still goes on to upload hub
                // events.
                Logger.w("HubSyncAdapter.syncUserProfile", "failed to sync user profile - error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Runs profile sync before event upload; SYNC_EXTRAS_UPLOAD defaults to false, so a plain sync
     * does both.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Logger.i("HubSyncAdapter.onPerformSync", "account: " + account.name + " authority: " + authority + " extras: " + extras.toString());

        boolean uploadOnlyExtra = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);

        // sync user profile
        syncUserProfile(uploadOnlyExtra);

        // sync hub events
        syncHubEvents(uploadOnlyExtra);

        Logger.i("HubSyncAdapter.onPerformSync", "sync finished");
    }

}
