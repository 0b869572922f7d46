// Stand-in for the AppsFlyer SDK: keeps the registered dev key and listener, and writes init and
// the start of tracking to the Android log under "AppsFlyer".
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        Log.i("AppsFlyer", "init devKey " + devKey + " for " + context.getPackageName());
        return this;
    }

    public void startTracking(Application application) {
        Log.i("AppsFlyer", "startTracking devKey " + devKey + (listener != null ? " with listener" : ""));
    }
}
