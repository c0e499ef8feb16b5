// Stand-in for Google Fit's DataDeleteRequest: which data types to delete over which time window.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Deletes the points of the listed data types whose time lies in [start, end], both ends
 * included.
 */
public final class DataDeleteRequest {

    private final long mStartMillis;
    private final long mEndMillis;
    private final List<DataType> mDataTypes;

    private DataDeleteRequest(Builder builder) {
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
        mDataTypes = Collections.unmodifiableList(new ArrayList<>(builder.mDataTypes));
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return mDataTypes;
    }

    public static final class Builder {

        private long mStartMillis;
        private long mEndMillis;
        private final List<DataType> mDataTypes = new ArrayList<>();

        public Builder() {
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            mStartMillis = unit.toMillis(startTime);
            mEndMillis = unit.toMillis(endTime);
            return this;
        }

        public Builder addDataType(DataType dataType) {
            mDataTypes.add(dataType);
            return this;
        }

        /**
         * Builds from whatever was set, with no checks, so a missing or reversed time window or an
         * empty type list is accepted here; the Google Fit builder throws instead.
         */
        public DataDeleteRequest build() {
            return new DataDeleteRequest(this);
        }
    }
}
