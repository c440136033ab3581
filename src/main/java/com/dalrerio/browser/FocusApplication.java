/*
 * Stores the application Context in a static field during onCreate, so static helpers such as
 * Preferences can reach it; it is null before then.
 */
package com.dalrerio.browser;

import android.app.Application;
import android.content.Context;

public class FocusApplication extends Application {
    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }
}
