/*
 * Builds a GET request for a place's pictures, adding a limit parameter only when one is given.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.PoiImagesResponse;

/**
 * Asks for the pictures of a place, at most limit of them (all for null).
 */
public class PoiImagesRequest extends ElbedorHubRequest<PoiImagesResponse> {

    public PoiImagesRequest(long poiId, Integer limit, Response.Listener<PoiImagesResponse> listener, Response.ErrorListener errorListener) {
        // For poiId 42: limit 5 gives poi/42/images?limit=5, and null gives poi/42/images.
        super(Method.GET, "poi/" + poiId + "/images" + (limit != null ? "?limit=" + limit : ""), PoiImagesResponse.class, listener, errorListener);
    }
}
