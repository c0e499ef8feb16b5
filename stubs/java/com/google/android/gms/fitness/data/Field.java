// Stand-in for Google Fit's Field: names one value inside a data point.
package com.google.android.gms.fitness.data;

/**
 * A named value of a data point; fields are compared by identity.
 */
public final class Field {

    /**
     * Beats per minute, as a float.
     */
    public static final Field FIELD_BPM = new Field("bpm");

    private final String mName;

    private Field(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
