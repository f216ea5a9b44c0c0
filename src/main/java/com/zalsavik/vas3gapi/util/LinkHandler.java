package com.zalsavik.vas3gapi.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class LinkHandler {

    /**
     * A url that starts with deepLink carries the link to open after it, which is viewed. Any
     * other url is left alone.
     */
    public static void openLink(Activity activity, String deepLink, String url) {
        if (url.startsWith(deepLink)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(deepLink.length()))));
        }
    }
}
