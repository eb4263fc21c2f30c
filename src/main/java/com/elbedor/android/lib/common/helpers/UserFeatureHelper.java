/*
 * A thin layer over HubDb through the application's ContentResolver; has() is just a null check on
 * get(). Deleting sets a flag on the feature and writes it back rather than removing the row.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.ContentResolver;
import android.content.Context;

import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.entities.HubUserFeature;

/**
 * The user's features in the hub database: those the hub grants and those the app stores for
 * itself. Features the app stores keep sync date 0, so a profile sync never takes them for hub
 * features that were withdrawn.
 */
public class UserFeatureHelper {

    private static UserFeatureHelper instance;

    private final ContentResolver contentResolver;

    public static synchronized UserFeatureHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UserFeatureHelper(context.getApplicationContext());
        }
        return instance;
    }

    private UserFeatureHelper(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    public boolean has(String key) {
        return get(key) != null;
    }

    /**
     * The feature if it is present (not deleted), else null.
     */
    public HubUserFeature get(String key) {
        return HubDb.queryUserFeature(contentResolver, key);
    }

    public void delete(HubUserFeature feature) {
        // The flag is set on the caller's object, so that instance also reads as deleted
        // afterwards.
        feature.setDeleted(true);
        HubDb.insertOrUpdateUserFeature(contentResolver, feature, true, false);
    }

    /**
     * Stores a feature of the app's own, replacing a present one with the same key.
     */
    public void insertOrUpdate(HubUserFeature feature) {
        HubUserFeature present = get(feature.getFeatureKey());
        // A feature without a content URI takes over the id of the present row with the same key,
        // so the write updates that row instead of adding a second one. A feature with a content
        // URI keeps the id it already has.
        if (feature.getContentUri() == null && present != null) {
            feature.setId(present.getId());
        }
        HubDb.insertOrUpdateUserFeature(contentResolver, feature, false, false);
    }
}
