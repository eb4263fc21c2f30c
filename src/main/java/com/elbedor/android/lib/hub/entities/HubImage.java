/*
 * Holds one picture entry as Gson reads it from the hub; both fields stay null when the JSON lacks
 * them.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

/**
 * A picture of a place the hub holds: its address and its author.
 */
public class HubImage {

    @Expose
    String url;

    @Expose
    String author;

    public String getUrl() {
        return url;
    }

    public String getAuthor() {
        return author;
    }
}
