/*
 * Sends a GET to "oauth/return403" with all three token headers and parses the reply into
 * Return403Response.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.Return403Response;

public class Return403Request extends ElbedorHubRequest<Return403Response> {

    public Return403Request(Response.Listener<Return403Response> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "oauth/return403", Return403Response.class, listener, errorListener);
    }

}
