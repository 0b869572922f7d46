/*
 * Drives Facebook sign-in and account binding, and reports each outcome to the game as a JSON
 * string through an IFunSDKCallBack. init registers a login callback once. startLogin, autoLogin
 * and bindAccount open the login flow, and its result reaches that callback only if the host
 * forwards onActivityResult. A successful login fetches the profile with an asynchronous Graph
 * request, sends a login or bind message, records the user id in SPUtil and notifies
 * FunSDKOversea. It then downloads the profile picture on a background thread and sends its local
 * path. The _isBindAccount flag decides the message type and whether a cancel or error reopens the
 * login panel.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torsatix.funsdkcommon.ConfigMgr;
import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.FunUtils;
import com.torsatix.funsdkcommon.IFunSDKCallBack;
import com.torsatix.funsdkcommon.LogUtil;
import com.torsatix.funsdkcommon.SPUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookLogin {
    /**
     * SPUtil key holding the id of the last Facebook user who logged in successfully; startLogin
     * compares the cached token's user against it.
     */
    private static final String LastFacebookUserID = "LastFacebookUserID";
    private static final String TAG = "FaceBookLogin:";
    private Activity _context = null;
    private IFunSDKCallBack _callback = null;
    private String _facebookAppId = "";

    private CallbackManager _callbackMgr;
    private static FaceBookLogin instance = new FaceBookLogin();
    /**
     * True only between bindAccount and the next startLogin or autoLogin; it selects the bind
     * message and keeps failures from reopening the login panel.
     */
    private boolean _isBindAccount = false;

    public static FaceBookLogin getInstance() {
        return instance;
    }

    private FaceBookLogin(){

    }

    /**
     * Runs once: after the first call stores a context, later calls return at once and keep the
     * first callback. The app id is read from ConfigMgr only when none is set, and it is applied
     * after sdkInitialize.
     */
    public void init(Activity context,IFunSDKCallBack callback){
        LogUtil.w(TAG + "Facebook init");
        if(_context != null)
            return;

        _context = context;
        _callback = callback;
        if(_facebookAppId.isEmpty()) {
           _facebookAppId = ConfigMgr.getFacebookAppId();
        }

        LogUtil.w(TAG + "Facebook funsdk_login, applicationId:" + _facebookAppId);
        FacebookSdk.sdkInitialize(context);
        FacebookSdk.setApplicationId(_facebookAppId);
        _callbackMgr = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(_callbackMgr, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                handleLoginResult(accessToken);
            }

            @Override
            public void onCancel() {
                LogUtil.i(TAG + "登录取消");
                if(!_isBindAccount) {
                    FunSDKOversea.This.showLoginPanel(false);
                }
            }

            @Override
            public void onError(FacebookException exception) {
                boolean isHandled=false;
                // An authorization error while a token is still cached is handled by logging out
                // and starting a fresh login, which also clears the bind flag. Any other error
                // shows a toast and, outside binding, reopens the login panel.
                if (exception instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        startLogin();
                        isHandled=true;
                    }
                }
                LogUtil.e(TAG + "登录错误:" + exception);

                if(!isHandled) {
                    FunUtils.showToast(R.string.str_fun_sdk_login_error);
                    if(!_isBindAccount) {
                        FunSDKOversea.This.showLoginPanel(false);
                    }
                }
            }
        });
    }

    public void startLogin(){
        _isBindAccount = false;
        // 当前Facebook账号与上次登录的账号不同时先登出
        AccessToken accessToken =  AccessToken.getCurrentAccessToken();
        if(accessToken != null){
            String currentUserId = accessToken.getUserId();
            String lastFacebookUserId = SPUtil.getString(LastFacebookUserID);
            LogUtil.w("curUserId:" + currentUserId + ",lastUserId:"+lastFacebookUserId);

            // A cached token for a user other than the stored one is dropped first. When nothing
            // is stored, SPUtil returns an empty string, which no user id matches, so any cached
            // token is dropped.
            if(!currentUserId.equals(lastFacebookUserId)){
                LoginManager.getInstance().logOut();
            }
        }

        LoginManager.getInstance().logInWithReadPermissions(_context, Arrays.asList("public_profile", "email"));
    }

    public void autoLogin(){
        _isBindAccount = false;
        AccessToken accessToken =  AccessToken.getCurrentAccessToken();
        // An unexpired cached token skips the login screen and goes straight to the profile
        // request; otherwise the full login runs.
        if(accessToken == null || accessToken.isExpired()) {
            startLogin();
        }else{
            handleLoginResult(accessToken);
        }
    }

    public void bindAccount(){
        _isBindAccount = true;
        AccessToken.getCurrentAccessToken();
        LoginManager.getInstance().logInWithReadPermissions(_context, Arrays.asList("public_profile", "email"));
    }

    public void logout(){
        LoginManager.getInstance().logOut();
    }

    /**
     * Must be called from the host Activity's onActivityResult; without it the callback manager
     * never delivers the login result registered in init.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(_callbackMgr != null) {
            LogUtil.i(TAG + ", onActivityResult");
            _callbackMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy(){
        _context = null;
    }

    /**
     * The message goes to the game before the user id is saved and FunSDKOversea is told, and
     * FunSDKOversea is notified for bind results too. A JSONException skips all three steps.
     */
    private void onLoginSuccess(String curUserId,String curUserName,String token){
        JSONObject json = new JSONObject();
        try {
            if(_isBindAccount){
                json.put("msgType", FunSDKCode.PM_ON_BIND_ACCOUNT);
            }
            else {
                json.put("msgType", FunSDKCode.PM_ON_LOGIN);
            }
            json.put("userName",curUserName);
            json.put("userId",curUserId);
            json.put("token", token);
            json.put("loginType", FunSDKCode.LT_FACEBOOK);//facebook登录方式

            LogUtil.i(TAG + "facebook funsdk_login result, userId:" + curUserId);
            _callback.invoke(json.toString());

            SPUtil.put(LastFacebookUserID, curUserId);
            FunSDKOversea.This.onLoginSuccess(FunSDKCode.LT_FACEBOOK,curUserId);

        } catch (JSONException e) {
            LogUtil.e(TAG + "JSONObject:", e);
        }

    }

    private void handleLoginResult(AccessToken accessToken) {
        LogUtil.i(TAG + "登录成功: "+ accessToken.getApplicationId());
        getGraph(accessToken);
    }

    private void getGraph(final AccessToken accessToken) {
        LogUtil.w(TAG + ",get graph");
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                // A failed Graph response ends the flow with a toast and, outside binding, the
                // login panel; no login message is sent.
                if(response.getError() != null){
                    LogUtil.e(TAG + ":" + response.getError());
                    FunUtils.showToast(R.string.str_fun_sdk_login_error);
                    if(!_isBindAccount) {
                        FunSDKOversea.This.showLoginPanel(false);
                    }
                }else{
                    LogUtil.i("facebook grap json:"+jsonObject.toString());
                    LogUtil.i("facebook grap response:"+response.getJSONObject());
                    String email = jsonObject.optString("email");
                    String userName = jsonObject.optString("name");
                    // The display name falls back from email to name to user id; for example, an
                    // empty email with name "Ann" sends "Ann" as userName.
                    if(FunUtils.isStringEmpty(email))
                    {
                        if(FunUtils.isStringEmpty(userName)) {
                            email = accessToken.getUserId();
                        }else
                        {
                            email = userName;
                        }
                    }

                    // The user id and token both come from the access token, not from the Graph
                    // response.
                    onLoginSuccess(accessToken.getUserId(), email, accessToken.getToken());

                    // Reads picture.data.url, which is present because "picture" is in the
                    // requested field list.
                    String pic_url = jsonObject.optJSONObject("picture").optJSONObject("data").optString("url");
                    LogUtil.w(TAG + ", facebook picture url:" + pic_url);

                    //facebook头像信息
                    JSONObject json = new JSONObject();
                    try {
                        json.put("msgType", FunSDKCode.PM_FACEBOOK_ICON);
                        json.put("path", pic_url);
                        LogUtil.i(TAG + "json:" + json.toString().replaceAll("\\\\",""));
                    } catch (JSONException e) {
                        LogUtil.e(TAG + ":", e);
                    }

                    downloadPicture(accessToken.getUserId(),pic_url);
                }
            }
        });

        Bundle parameters = new Bundle();
        // Of these fields, the callback above reads only name, email and picture.
        parameters.putString("fields", "id,name,picture,email,link,gender,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void downloadPicture(final String userId,final String path) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // The empty child name resolves to the external files directory itself, so the
                // picture is saved there as userId.png and each login overwrites the same user's
                // file.
                File rootDir =  _context.getExternalFilesDir(null);
                File picDir = new File(rootDir,"");
                if(!picDir.exists()){
                    picDir.mkdir();
                }
                String picName = userId + ".png";
                File iconFile = new File(picDir,picName);
                LogUtil.w(TAG + ",facebook icon path:" + iconFile.getAbsolutePath());

                // The bytes are decoded and re-encoded as PNG, so any format BitmapFactory can
                // read ends up as PNG. Undecodable data raises an IOException, and every failure
                // here is only logged.
                try {
                    // 根据路径下载图片数据
                    byte[] image = getImageFromUrl(path);
                    if (image != null)
                    {
                        //构建Bitmap
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        if (bitmap == null) {
                            throw new IOException("the picture can not be decoded");
                        }

                        FileOutputStream fos = new FileOutputStream(iconFile);
                        bitmap.compress( Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    }
                } catch (FileNotFoundException e) {
                    LogUtil.e(TAG + ":", e);
                } catch (IOException e) {
                    LogUtil.e(TAG + ":", e);
                }catch (Exception e) {
                    LogUtil.e(TAG, e);
                }

                // The check also passes for a file saved by an earlier login of the same user, so
                // that file's path is sent when this download fails.
                if(iconFile.exists()){

                    JSONObject json = new JSONObject();
                    try {
                        LogUtil.i(TAG + "send facebook icon:"+picName);
                        json.put("msgType", FunSDKCode.PM_FACEBOOK_ICON);
                        json.put("path", iconFile.getAbsolutePath());

                        // org.json escapes '/' as '\/', so backslashes are stripped to give the
                        // game a plain file path; the callback runs on this background thread.
                        String datas = json.toString().replaceAll("\\\\","");
                        _callback.invoke(datas);
                    } catch (JSONException e) {
                        LogUtil.e(TAG + ":", e);
                    }
                }else{
                    LogUtil.e(TAG +",get facebook picture failed");
                }
            }
        });
        t.start();
    }



    /**
     * Throws on connection or read failures and returns null for any status other than 200; the
     * connection is closed in every case. Only a 5 s connect timeout is set; reads have no timeout.
     */
    public byte[] getImageFromUrl(String urlPath) throws Exception {
        URL url = new URL(urlPath);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // 设置超时间为5秒
        urlConnection.setConnectTimeout(5 * 1000);
        // 设置请求方式
        urlConnection.setRequestMethod("GET");

        try {
            // getInputStream runs before the status check, and HttpURLConnection throws there for
            // statuses of 400 and above, so the null result is reached only for other non-200
            // answers such as 204.
            InputStream inputStream = urlConnection.getInputStream();
            // 判断请求Url是否成功
            if (urlConnection.getResponseCode() == 200) {
                // 获得流
                return readStream(inputStream);
            }
        } finally {
            urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Copies the stream into memory in 1 KB chunks until read returns -1, then closes the input
     * stream as well; the whole body is held in memory.
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        inputStream.close();
        return bos.toByteArray();
    }

}
