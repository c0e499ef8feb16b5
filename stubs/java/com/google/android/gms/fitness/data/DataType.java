// Stand-in for Google Fit's DataType: the kind of reading a data point holds.
package com.google.android.gms.fitness.data;

/**
 * A kind of fitness reading. Only heart rate is used; types are compared by identity.
 */
public final class DataType {

    /**
     * Heart rate in beats per minute, held in Field.FIELD_BPM.
     */
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("heart_rate.bpm");

    private final String mName;

    private DataType(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
