// Stand-in for Google Play services' GooglePlayServicesUtil (play-services is not served): the
// service counts as available when its package is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only installation is checked, so unlike Play services this never returns
            // SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Ignores errorCode and requestCode, always building one fixed-message dialog.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is missing.")
                .create();
    }
}
