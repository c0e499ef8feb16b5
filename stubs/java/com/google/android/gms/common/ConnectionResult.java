// Stand-in for Google Play services' ConnectionResult: the outcome of a failed connection, with
// an optional PendingIntent the user can follow to resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Why a GoogleApiClient could not connect. The stand-in client always connects, so these are
 * only made by tests that drive a failure handler directly.
 */
public final class ConnectionResult {

    private final int mErrorCode;
    private final PendingIntent mResolution;

    /**
     * @param errorCode  the error code the failure handler passes on
     * @param resolution what to start to resolve the failure, or null if there is nothing
     */
    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Starts the resolution; its result comes back to the activity's onActivityResult under
     * requestCode.
     *
     * @throws IntentSender.SendIntentException if there is no resolution or it cannot be started
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (mResolution == null) {
            throw new IntentSender.SendIntentException("No resolution for error " + mErrorCode);
        }
        activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
