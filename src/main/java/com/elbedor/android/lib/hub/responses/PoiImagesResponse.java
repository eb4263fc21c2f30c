/*
 * Holds the pictures of one place as Gson reads them; the list stays null if the JSON has none.
 */
package com.elbedor.android.lib.hub.responses;

import com.elbedor.android.lib.hub.entities.HubImage;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * The pictures of a place.
 */
public class PoiImagesResponse extends ElbedorHubResponse {

    @Expose
    ArrayList<HubImage> images;

    public ArrayList<HubImage> getImages() {
        return images;
    }
}
