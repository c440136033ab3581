/*
 * Holds one static Handler on the main looper and posts delayed Runnables to it for the rate
 * screens.
 */
package com.dalrerio.browser.other.rate;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static Handler getInstance() {
        return mHandler;
    }

    public static void postDelay(Runnable runnable, long delayMillis) {
        mHandler.postDelayed(runnable, delayMillis);
    }
}
