/*
 * Holds one hub profile reply, a user plus that user's feature list, as read from JSON;
 * HubSyncAdapter reads both getters and treats a null value as absent data.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.entities.HubUserFeature;

import java.util.List;

/**
 * A user profile response with a single user and list of user features
 *
 */
public class UserProfileResponse extends ElbedorHubResponse {

    @Expose
    HubUser user;
    /**
     * A null list and an empty list mean different things to the sync: null skips feature
     * reconciliation, while empty removes every local feature.
     */
    @Expose
    List<HubUserFeature> features;

    public HubUser getUser() {
        return user;
    }

    public void setUser(HubUser user) {
        this.user = user;
    }

    public List<HubUserFeature> getFeatures() {
        return features;
    }

    public void setFeatures(List<HubUserFeature> features) {
        this.features = features;
    }

    @Override
    public String toString() {
        return "UserProfileResponse{" +
                "user=" + user +
                ", features=" + features +
                '}';
    }
}
