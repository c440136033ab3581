/*
 * Helpers for the rate prompt: this app's version name and code come from its PackageInfo, and
 * searchMarket opens a uri for viewing. A failed package lookup gives null, which the version
 * getters turn into "" and 0.
 */
package com.dalrerio.browser.other.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class Utils {
    private static final String TAG = "Utils";
    private static final String GOOGLE_PLAY = "com.android.vending";

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Flags 0 ask for basic info only; a package that isn't installed gives null instead of an
     * exception.
     */
    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens the uri with ACTION_VIEW, in Google Play's app when asked for and installed; when no
     * app can open it, nothing happens.
     */
    public static void searchMarket(Context context, String uri, boolean useGooglePlay) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Without Google Play, or when it isn't asked for, the system picks the handler, for
        // example a browser for an https uri.
        if (useGooglePlay && getPackageInfo(context, GOOGLE_PLAY) != null) {
            intent.setPackage(GOOGLE_PLAY);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app opens " + uri, e);
        }
    }
}
