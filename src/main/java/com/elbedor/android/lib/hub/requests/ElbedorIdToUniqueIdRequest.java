/*
 * Builds a POST request to ids/unique whose exposed elbedorIds field forms the body.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.ElbedorIdToUniqueIdResponse;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Asks which unique ids old object ids now have; the body is {"elbedorIds": [...]}.
 */
public class ElbedorIdToUniqueIdRequest extends ElbedorHubRequest<ElbedorIdToUniqueIdResponse> {

    /**
     * The order of this list fixes the order of the response's lists: entry 0 of uniqueIds answers
     * elbedorIds' first id.
     */
    @Expose
    private final ArrayList<Long> elbedorIds;

    public ElbedorIdToUniqueIdRequest(ArrayList<Long> elbedorIds, Response.Listener<ElbedorIdToUniqueIdResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "ids/unique", ElbedorIdToUniqueIdResponse.class, listener, errorListener);
        this.elbedorIds = elbedorIds;
    }
}
