/*
 * Makes the two HTTP calls the SDK needs through OkHttp, each run on a new background thread, with
 * the result passed to a callback on that thread. payNotify posts a purchase's signature, response
 * data and order id as JSON to the pay URL from ConfigMgr, and reports true only for a 200 reply
 * whose body is exactly "success". sdkRequest reads the app id, key, auth secret and base URL from
 * ConfigMgr, signs the merged parameters with MD5 and sends them as a GET query. Its callback gets
 * either the parsed JSON reply or an object built by failure.
 */
package com.torsatix.funsdkcommon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpService {
    private static String _payUrl = "http://pay-server.example:9095/gamepay/";
    private static String _payNoifyId = "fun";
    private static String TAG = "HttpService>>:";

    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex digits. The positive
     * BigInteger plus %032x keeps leading zero bytes, so a digest that starts with 0x00 still
     * gives 32 characters. Returns "" if hashing fails.
     */
    public static String MD5(String str) {
        String value = "";
        // 生成一个MD5加密计算摘要
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(str.getBytes("utf-8"));
            value = String.format("%032x", new BigInteger(1, md.digest()));
            LogUtil.i(TAG + value);
        } catch (Exception ex) {
            LogUtil.e(TAG + "MD5 error:", ex);
        }
        return value;
    }

    public static void payNotify(String resData, String signature, String id, IBoolCallBack cb) {
        // Uses the URL set through ConfigMgr.setPayUrl if there is one; otherwise it uses the
        // configured fun_game_pay_url.
        String url = ConfigMgr.getPayUrl();
        LogUtil.w(TAG + "pay url:" + url);
        // This fallback body is sent if building the JSON fails.
        String json = "{}";
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("signature", signature);
            jsonObj.put("responseData", resData);
            jsonObj.put("orderId", id);
            json = String.valueOf(jsonObj);
        } catch (JSONException e) {
            LogUtil.e(TAG, e);
        }
        LogUtil.w(TAG + "pay notify json body:" + json);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder()
        .url(url)
        .addHeader("Content-Type", "application/json")
        .post(body)
        .build();
        OkHttpClient client = new OkHttpClient.Builder()
        .readTimeout(30, TimeUnit.SECONDS)
        .build();
        final Call call = client.newCall(request);
        // execute blocks, so the call runs on its own thread, and cb is invoked from that thread
        // rather than the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                try {

                    Response rp = call.execute();
                    String body = rp.body().string();
                    LogUtil.w(TAG + "pay http response, code" + rp.code() + ", responseBoby:" + body);
                    // Any other status, any other body text or an I/O error leaves ret false, so
                    // the callback always receives a value.
                    ret = rp.code() == 200 &&
                    body.equals("success");
                } catch (IOException e) {
                    LogUtil.e(TAG, e);
                }
                cb.invoke(ret);
            }
        }).start();
    }

    /**
     * The answer that a failed request gives its callback, in the server's own form.
     */
    private static JSONObject failure(String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", -1);
        answer.put("message", message);
        return answer;
    }

    public static void sdkRequest(String subUrl, Map<String, String> args, INetCallBack cb) {
        // Missing keys come back from ConfigMgr as "", and those empty strings then take part in
        // the signature and the URL.
        final String appId = ConfigMgr.getString("FUN_GAME_APP_ID");
        final String appKey = ConfigMgr.getString("FUN_GAME_APP_KEY");
        String appAuth = ConfigMgr.getString("FUN_GAME_APP_AUTH");
        LogUtil.w("sdkRequest:" + appId + ",appKey:" + appKey);
        String userBaseUrl = ConfigMgr.getString("FUN_GAME_USER_URL");
        Map<String, String> fullArgs = new HashMap<String, String>() {
            {
                put("appId", appId);
                put("appKey", appKey);
            }
        };
        // Caller arguments are copied over the defaults, so an args entry named appId or appKey
        // replaces the configured value.
        for (String key : args.keySet()) {
            fullArgs.put(key, args.get(key));
        }
        String minStrPara = "";
        // The signature input is every value concatenated in ascending key order, without keys or
        // separators. For example, appId "A", appKey "K" and an arg b of "2" give "AK2", since
        // "appId" sorts before "appKey", which sorts before "b".
        Set<String> sortedSet = new TreeSet<>(fullArgs.keySet());

        for (String key : sortedSet) {
            LogUtil.w("sort key:" + key);
            minStrPara = String.format("%s%s", minStrPara, fullArgs.get(key));
        }
        // auth is the MD5 of that string with the app auth secret appended; it is added only after
        // sorting, so it is not part of its own input.
        String auth = MD5(String.format("%s%s", minStrPara, appAuth));
        fullArgs.put("auth", auth);
        String finalStr = "";
        try {
            // The query is built in HashMap order, which need not match the signing order; values
            // are URL-encoded, but keys are not.
            for (String key : fullArgs.keySet()) {
                String value = fullArgs.get(key);
                LogUtil.w("key:" + key + ",value:" + value);
                finalStr = String.format("%s%s=%s&", finalStr, key, URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            LogUtil.e(ex.toString());
        }
        // Drops the trailing '&' left by the loop before joining the base URL, sub path and query.
        String url = String.format("%s%s?%s", userBaseUrl, subUrl, finalStr.substring(0, finalStr.length() - 1));
        LogUtil.w("sdkRequest:" + url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
        .url(url)
        .build();

        final Call call = client.newCall(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    response = call.execute();
                    // isSuccessful covers any 2xx status, and the body is parsed with fastjson and
                    // passed on as it is.
                    if (response.isSuccessful()) {
                        String strRnt = response.body().string();
                        LogUtil.w("sdkRequest response body: " + strRnt);
                        JSONObject jsonObject = JSON.parseObject(strRnt);
                        cb.invoke(jsonObject);
                    } else {
                        // A non-2xx reply also shows the HTTP reason phrase as a toast, then
                        // closes the response and reports a failure object with status -1.
                        FunUtils.showToast(response.message());
                        response.close();
                        cb.invoke(failure(response.message()));
                    }
                } catch (IOException e) {
                    LogUtil.e(e.toString());
                    cb.invoke(failure(e.toString()));
                } catch (JSONException ce) {
                    LogUtil.e(ce.toString());
                    cb.invoke(failure(ce.toString()));
                }

            }
        }).start();
    }
}
