/*
 * Looks up one string in the app's manifest meta-data and returns null whenever that string is
 * absent.
 */
package com.zalsavik.vas3gapi.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class BeepContainer {

    /**
     * The string that the app's manifest meta-data holds under name, or null.
     */
    public static String fetch(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // getString also returns null when the entry exists but holds another type, such as a
            // number given as a meta-data value.
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
