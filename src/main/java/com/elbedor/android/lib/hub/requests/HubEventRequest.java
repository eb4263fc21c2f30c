/*
 * Builds a POST request to events carrying one HubEventBody; the hub answers with the time it
 * stored the events.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.entities.HubEventBody;
import com.elbedor.android.lib.hub.responses.HubEventResponse;
import com.google.gson.annotations.Expose;

/**
 * Uploads usage events; the body is {"body": {"ev": [...]}}.
 */
public class HubEventRequest extends ElbedorHubRequest<HubEventResponse> {

    /**
     * Exposed under the name body, which gives the request's JSON its top-level body key.
     */
    @Expose
    private final HubEventBody body;

    public HubEventRequest(HubEventBody body, Response.Listener<HubEventResponse> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "events", HubEventResponse.class, listener, errorListener);
        this.body = body;
    }
}
