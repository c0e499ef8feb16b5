// Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog shown when a
// connection fails without a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Play services helpers. Only the error dialog is needed.
 */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Returns a plain dialog saying Play services are unavailable. The caller shows it. The request
     * code is unused because the dialog offers no fix to start.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are unavailable (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
