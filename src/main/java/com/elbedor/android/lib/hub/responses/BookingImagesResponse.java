/*
 * Holds a list of hotels, each with its own list of pictures, as Gson reads them from the booking
 * images answer.
 */
package com.elbedor.android.lib.hub.responses;

import com.elbedor.android.lib.hub.entities.HubImage;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of the hotels the booking service has for a place.
 */
public class BookingImagesResponse extends ElbedorHubResponse {

    @Expose
    List<Hotel> hotels;

    public List<Hotel> getHotels() {
        return hotels;
    }

    /**
     * Static, so Gson can build a Hotel without an enclosing response instance.
     */
    public static class Hotel {

        @Expose
        ArrayList<HubImage> images;

        public ArrayList<HubImage> getImages() {
            return images;
        }
    }
}
