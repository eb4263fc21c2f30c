/*
 * Holds a list of lists: for a request of ids [7, 9], entry 0 lists the unique ids for 7 and entry
 * 1 those for 9.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * For each old object id asked for, in the same order, the unique ids it may now have.
 */
public class ElbedorIdToUniqueIdResponse extends ElbedorHubResponse {

    @Expose
    List<List<Long>> uniqueIds;

    public List<List<Long>> getUniqueIds() {
        return uniqueIds;
    }
}
