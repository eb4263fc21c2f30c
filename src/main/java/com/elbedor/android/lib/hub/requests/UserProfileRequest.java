/*
 * Builds a parameterless GET request to user/profile through ElbedorHubRequest's five-argument
 * constructor; the answer is read into a UserProfileResponse.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;

/**
 * Downloads the user's profile and features.
 */
public class UserProfileRequest extends ElbedorHubRequest<UserProfileResponse> {

    public UserProfileRequest(Response.Listener<UserProfileResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/profile", UserProfileResponse.class, listener, errorListener);
    }
}
