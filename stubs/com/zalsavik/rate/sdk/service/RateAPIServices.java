// Stand-in for the maker's rate analytics SDK (not served): visits and user tags are logged under
// the tag "RateAPIServices", with the app's version and flavour, instead of being sent.
package com.zalsavik.rate.sdk.service;

import android.content.Context;
import android.util.Log;

import com.zalsavik.rate.common.dto.ResponseDto;
import com.zalsavik.rate.sdk.callback.AddUserTagCallback;
import com.zalsavik.rate.sdk.callback.VisitCallback;

public class RateAPIServices {

    private static final String TAG = "RateAPIServices";
    private static String version;
    private static String flavor;

    public static void initialize(Context context, String versionCode, String flavorName) {
        version = versionCode;
        flavor = flavorName;
    }

    public static void visitAsync(Context context, String action, String data, VisitCallback callback) {
        Log.i(TAG, "visit " + action + " " + data + " (version " + version + ", " + flavor + ")");
        callback.onResponse(new ResponseDto<>(true));
    }

    public static void addUserTagAsync(Context context, String key, String value, AddUserTagCallback callback) {
        Log.i(TAG, "tag " + key + "=" + value + " (version " + version + ", " + flavor + ")");
        callback.onResponse(new ResponseDto<>(true));
    }
}
