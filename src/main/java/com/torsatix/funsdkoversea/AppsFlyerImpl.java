/*
 * Singleton that starts AppsFlyer tracking for the app. init stores the Activity and registers a
 * conversion listener whose four callbacks ignore their data. It then initializes the library with
 * the developer key from ConfigMgr and the application context, and starts tracking on the
 * Application.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.torsatix.funsdkcommon.ConfigMgr;
import com.torsatix.funsdkcommon.LogUtil;

import java.util.Map;

public class AppsFlyerImpl {
    private static AppsFlyerImpl instance = new AppsFlyerImpl();

    public static AppsFlyerImpl getInstance() {
        return instance;
    }
    private Activity _context = null;

    /**
     * Unlike the other singletons here, this has no guard, so each call initializes and starts
     * tracking again.
     */
    public void init(Activity context){
        this._context = context;

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {

            }

            @Override
            public void onInstallConversionFailure(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        };
        LogUtil.i("applyflyer dev key set");
        AppsFlyerLib.getInstance().init(ConfigMgr.getAppflyerDevKey(), conversionDataListener, _context.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(_context.getApplication());
    }


    public void trackEvent(int eventName,String value){
    }
}
