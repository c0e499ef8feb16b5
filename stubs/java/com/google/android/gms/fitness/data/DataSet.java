// Stand-in for Google Fit's DataSet: readings from one data source, ready to insert.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of DataPoints that share one DataSource.
 */
public final class DataSet {

    private final DataSource mDataSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    /**
     * Returns a new point of this set's data type. It is not in the set until add() is called.
     */
    public DataPoint createDataPoint() {
        return new DataPoint(mDataSource.getDataType());
    }

    public void add(DataPoint dataPoint) {
        mDataPoints.add(dataPoint);
    }

    /**
     * The added points, in order, read-only. Used by the history store when the set is inserted.
     */
    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(mDataPoints);
    }
}
