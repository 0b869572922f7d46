/*
 * Loads one JSON config file from the app's assets into a static object and answers key lookups
 * from it, with named getters for specific keys. init must run before the getters give real
 * values; until then, or if loading failed, strings come back "" and ints come back 0. The pay URL
 * alone can be overridden at runtime through setPayUrl, and getPayUrl prefers that value over the
 * file's.
 */
package com.torsatix.funsdkcommon;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ConfigMgr {
    private static JSONObject _jsonObj;
    private static String TAG = "ConfigMgr >>";
    private static String _payUrl;

    public static void init(Activity activity, String jsonCfgFileName) {
        try {
            InputStreamReader inputReader = new InputStreamReader(activity.getResources().getAssets().open(jsonCfgFileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            StringBuffer sb = new StringBuffer();
            // Lines are joined without newlines, which leaves the JSON structure intact.
            while (true) {
                String line = bufReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            bufReader.close();
            _jsonObj = new JSONObject(sb.toString());
        } catch (Exception e) {
            LogUtil.e(TAG + " init error, json file name:" + jsonCfgFileName, e);
        }
    }

    public static String getString(String key) {
        if (_jsonObj != null) {
            // optString gives "" for a missing key, and optInt below gives 0 for a missing or
            // non-numeric one.
            return _jsonObj.optString(key);
        }
        return "";
    }

    public static int getInt(String key) {
        if (_jsonObj != null) {
            return _jsonObj.optInt(key);
        }
        return 0;
    }

    public static String getGoogleOauthClientId() {
        return getString("google_oauth_client_id");
    }

    public static String getGooglePayKey() {
        return getString("google_pay_key");
    }

    public static String getFacebookAppId() {
        return getString("facebook_app_id");
    }

    public static String getAppflyerDevKey() {
        return getString("appflyer_dev_key");
    }

    public static String getChannel() {
        return getString("fun_game_channel");
    }

    public static String getChildChannel() {
        return getString("fun_game_child_channel");
    }

    public static String getPayUrl() {
        if (!FunUtils.isStringEmpty(_payUrl)) {
            return _payUrl;
        }
        return getString("fun_game_pay_url");
    }

    public static int getThridType() {
        return getInt("fun_game_3rd_type");
    }

    public static String getAuthUrl() {
        return getString("fun_game_auth_url");
    }

    public static void setPayUrl(String url) {
        // Stores the base with the notify path appended, so a base of "X" becomes
        // "X/game/pay/google/notify?".
        _payUrl = url + "/game/pay/google/notify?";
    }
}
