/*
 * Builds a GET request for a place's booking pictures, with the place id in the path: poiId 42
 * gives booking/42/images.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.BookingImagesResponse;

/**
 * Asks for the booking service's pictures of the hotel a place is.
 */
public class BookingImagesRequest extends ElbedorHubRequest<BookingImagesResponse> {

    public BookingImagesRequest(long poiId, Response.Listener<BookingImagesResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "booking/" + poiId + "/images", BookingImagesResponse.class, listener, errorListener);
    }
}
