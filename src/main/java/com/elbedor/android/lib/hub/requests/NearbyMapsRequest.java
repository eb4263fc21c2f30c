/*
 * Builds a GET request for guides near a point, putting the coordinates in the query string.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.NearbyMapsResponse;

import java.util.Locale;

/**
 * Asks for the guides near a location.
 */
public class NearbyMapsRequest extends ElbedorHubRequest<NearbyMapsResponse> {

    public NearbyMapsRequest(double lat, double lon, Response.Listener<NearbyMapsResponse> listener, Response.ErrorListener errorListener) {
        // Locale.US keeps the decimal point a dot; %f gives six decimals, so 52.5, 13.4 becomes
        // lat=52.500000&lon=13.400000.
        super(Method.GET, String.format(Locale.US, "maps/nearby?lat=%f&lon=%f", lat, lon), NearbyMapsResponse.class, listener, errorListener);
    }
}
