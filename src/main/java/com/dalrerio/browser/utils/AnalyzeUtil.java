package com.dalrerio.browser.utils;

import android.util.Log;

/**
 * The app's analytics service is not part of this project: each UI event is written to the log
 * under the tag AnalyzeUtil, with all its parts.
 */
public class AnalyzeUtil {
    private static final String TAG = "AnalyzeUtil";

    public static void sendEventUI(String event) {
        Log.i(TAG, event);
    }

    public static void sendEventUI(String category, String action, String label) {
        // Parts are joined with single spaces, and a null part appears as the text null.
        Log.i(TAG, category + " " + action + " " + label);
    }
}
