// Stand-in for Google Fit's Fitness entry point: the History API token and its in-memory
// implementation.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

/**
 * Entry point for the fitness services. Only the History API is provided.
 */
public final class Fitness {

    /**
     * Given to GoogleApiClient.Builder.addApi to ask for the History API.
     */
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");

    /**
     * Inserts and deletes readings in the in-memory history.
     */
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }
}
