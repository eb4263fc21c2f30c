/*
 * Gson fills the boxed timestamp; getTimestamp unboxes it to a long, and toString prints it as it
 * is, null included.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/**
 * The hub's receipt of uploaded events: the time (epoch seconds) it stored them at.
 */
public class HubEventResponse extends ElbedorHubResponse {

    @Expose
    Long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "HubEventResponse{timestamp=" + timestamp + "}";
    }
}
