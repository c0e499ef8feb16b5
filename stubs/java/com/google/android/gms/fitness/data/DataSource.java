// Stand-in for Google Fit's DataSource: describes where a set of readings comes from.
package com.google.android.gms.fitness.data;

import android.content.Context;

/**
 * The app, data type, name and kind (raw or derived) of a source of readings.
 */
public final class DataSource {

    /**
     * Readings taken directly, not derived from other data.
     */
    public static final int TYPE_RAW = 0;

    private final String mAppPackageName;
    private final DataType mDataType;
    private final String mName;
    private final int mType;

    private DataSource(Builder builder) {
        mAppPackageName = builder.mAppPackageName;
        mDataType = builder.mDataType;
        mName = builder.mName;
        mType = builder.mType;
    }

    /**
     * The type of the readings; each DataPoint made from this source carries it.
     */
    public DataType getDataType() {
        return mDataType;
    }

    @Override
    public String toString() {
        return "DataSource{" + mAppPackageName + ", " + mDataType + ", " + mName + ", type=" + mType + "}";
    }

    public static final class Builder {

        private String mAppPackageName;
        private DataType mDataType;
        private String mName;
        private int mType = TYPE_RAW;

        public Builder() {
        }

        /**
         * Uses the context's package name.
         */
        public Builder setAppPackageName(Context context) {
            mAppPackageName = context.getPackageName();
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setType(int type) {
            mType = type;
            return this;
        }

        public DataSource build() {
            return new DataSource(this);
        }
    }
}
