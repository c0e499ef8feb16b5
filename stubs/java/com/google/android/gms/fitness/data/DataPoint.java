// Stand-in for Google Fit's DataPoint: one reading with its time interval and field values.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One reading of a given data type. Made by DataSet.createDataPoint().
 */
public final class DataPoint {

    private final DataType mDataType;
    private final Map<Field, Value> mValues = new HashMap<>();
    private long mStartMillis;
    private long mEndMillis;

    DataPoint(DataType dataType) {
        mDataType = dataType;
    }

    /**
     * Sets when the reading was taken; start equal to end marks a single instant.
     */
    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        mStartMillis = unit.toMillis(startTime);
        mEndMillis = unit.toMillis(endTime);
        return this;
    }

    /**
     * The reading's time, taken as the end of its interval, in the given unit.
     */
    public long getTimestamp(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the field's value, creating an unset one (0) the first time.
     */
    public Value getValue(Field field) {
        Value value = mValues.get(field);
        if (value == null) {
            value = new Value();
            mValues.put(field, value);
        }
        return value;
    }

    public DataType getDataType() {
        return mDataType;
    }

    @Override
    public String toString() {
        return "DataPoint{" + mDataType + " " + mStartMillis + ".." + mEndMillis + "ms " + mValues + "}";
    }
}
