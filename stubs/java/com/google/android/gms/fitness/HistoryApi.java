// Stand-in for Google Fit's History API: a small in-memory, process-wide history of data points
// in place of the Google Fit server.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reached as Fitness.HistoryApi. Inserts and deletes work only through a connected client;
 * otherwise they fail and the history is left as it was. Both finish before returning.
 */
public final class HistoryApi {

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_NOT_CONNECTED = 1;

    /**
     * The stored history, shared by the whole process. Guarded by itself.
     */
    private static final List<DataPoint> sHistory = new ArrayList<>();

    HistoryApi() {
    }

    /**
     * Adds the set's points to the history.
     */
    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!isConnected(client)) {
            return new PendingResult<>(new Status(STATUS_NOT_CONNECTED));
        }
        synchronized (sHistory) {
            sHistory.addAll(dataSet.getDataPoints());
        }
        return new PendingResult<>(new Status(STATUS_SUCCESS));
    }

    /**
     * Removes the points of the request's data types whose time lies in its window.
     */
    public PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request) {
        if (!isConnected(client)) {
            return new PendingResult<>(new Status(STATUS_NOT_CONNECTED));
        }
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        synchronized (sHistory) {
            for (Iterator<DataPoint> it = sHistory.iterator(); it.hasNext(); ) {
                DataPoint point = it.next();
                long time = point.getTimestamp(TimeUnit.MILLISECONDS);
                if (request.getDataTypes().contains(point.getDataType()) && time >= start && time <= end) {
                    it.remove();
                }
            }
        }
        return new PendingResult<>(new Status(STATUS_SUCCESS));
    }

    /**
     * Test accessor, called as Fitness.HistoryApi.getStoredDataPoints(): a copy of the stored
     * points, oldest insert first. Not part of the real API.
     */
    public List<DataPoint> getStoredDataPoints() {
        synchronized (sHistory) {
            return new ArrayList<>(sHistory);
        }
    }

    private static boolean isConnected(GoogleApiClient client) {
        return client != null && client.isConnected();
    }
}
