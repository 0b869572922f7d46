/*
 * Wraps the GameAnalytics SDK for one activity. init reads the installed package's versionName and
 * sets it as the build version, then starts the SDK with a game key and a secret key read from
 * ConfigMgr. trackEvent records design events by id. init takes effect once, until onDestroy
 * clears the stored activity.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.gameanalytics.sdk.GameAnalytics;
import com.torsatix.funsdkcommon.ConfigMgr;
import com.torsatix.funsdkcommon.LogUtil;

public class GameAnalyticsImpl {

    private static GameAnalyticsImpl instance = new GameAnalyticsImpl();
    public static GameAnalyticsImpl getInstance() {
        return instance;
    }

    private Activity _context = null;

    public void init(Activity activity) {
        // A second call does nothing while _context is set; onDestroy resets it, so a later init
        // configures and starts the SDK again.
        if (null != _context)
            return;

        _context = activity;
        PackageManager pm = _context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            String bundleVersion = pi.versionName;
            GameAnalytics.configureBuild(bundleVersion);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e.toString());
        }

        String gameKey = ConfigMgr.getString("gameanalytics_game_key");
        String secretKey = ConfigMgr.getString("gameanalytics_secret_key");
        LogUtil.i("gameKey:" + gameKey);
        GameAnalytics.setEnabledInfoLog(true);
        GameAnalytics.initializeWithGameKey(_context, gameKey, secretKey);
    }

    public void trackEvent(final String eventId, final JSONObject params) {
        // Null params, or params without a "value" key, record a plain event. Otherwise the value
        // is read as a float, so {"value": 3} sends 3.0.
        if (null == params || !params.containsKey("value")) {
            GameAnalytics.addDesignEventWithEventId(eventId);

        } else {
            float value = params.getFloatValue("value");
            GameAnalytics.addDesignEventWithEventId(eventId, value);
        }
        LogUtil.w("trackEvent, GameAnalyticseventId:" + eventId);
    }

    public void onDestroy() {
        _context = null;
    }
}
