// Stand-in for Google Play services' Status: whether a call to a service succeeded.
package com.google.android.gms.common.api;

/**
 * The result of a service call. Status code 0 means success; any other code is a failure.
 */
public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
