// Stand-in for Google Play services' PendingResult: the result of a service call. The stand-in
// services finish their work before returning, so the result is already there.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Holds the finished result of a call.
 */
public final class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * Returns the result at once; the call has already completed, so there is nothing to wait for.
     */
    public R await(long time, TimeUnit unit) {
        return mResult;
    }

    /**
     * Calls back with the result at once, on the calling thread.
     */
    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(mResult);
    }
}
