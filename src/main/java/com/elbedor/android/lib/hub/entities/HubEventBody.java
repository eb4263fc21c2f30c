/*
 * Wraps the list of events sent in one upload; setEv replaces the list with the one given.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The events of one upload.
 */
public class HubEventBody {

    @Expose
    List<HubEvent> ev;

    public void setEv(List<HubEvent> ev) {
        this.ev = ev;
    }
}
