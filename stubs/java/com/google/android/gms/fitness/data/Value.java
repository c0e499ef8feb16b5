// Stand-in for Google Fit's Value: one field's value in a data point.
package com.google.android.gms.fitness.data;

/**
 * A float value, 0 until set.
 */
public final class Value {

    private float mFloat;

    Value() {
    }

    public void setFloat(float value) {
        mFloat = value;
    }

    public float asFloat() {
        return mFloat;
    }

    @Override
    public String toString() {
        return String.valueOf(mFloat);
    }
}
