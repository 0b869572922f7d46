/*
 * Acts as the single game-facing entry point. The game calls init once with its activity and a
 * callback, then calls login, pay, trackEvent, bindAccount and the activity lifecycle hooks, and
 * each call is routed to the Google billing, Facebook login, analytics and web view singletons.
 * Login results go back to the game as a JSON string through the callback stored in init. The
 * chosen login type is kept in SPUtil storage under a per-package key, so the next login call can
 * resume it. A login panel is inflated on first use and reused, with an optional countdown that
 * ends in an automatic login. Most methods read _currentContext or _callBack, so init must run
 * before them.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsatix.funsdkcommon.AbsFunSDKCommon;
import com.torsatix.funsdkcommon.ConfigMgr;
import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.FunUtils;
import com.torsatix.funsdkcommon.HttpService;
import com.torsatix.funsdkcommon.IFunSDKCallBack;
import com.torsatix.funsdkcommon.LogUtil;
import com.torsatix.funsdkcommon.PermissionMgr;
import com.torsatix.funsdkcommon.SPUtil;

import java.util.HashMap;
import java.util.UUID;

/**
 * SDK interface used by the game: login, payment, tracking and web view.
 */
public class FunSDKOversea extends AbsFunSDKCommon {
    /**
     * Holds the one live instance and gives static access to it; the constructor sets it and
     * refuses a second construction.
     */
    public static FunSDKOversea This = null;
    Activity _currentContext = null;
    private IFunSDKCallBack _callBack = null;
    private static final String TAG = "FunSDKOversea>>:";
    private RelativeLayout _loginPanel = null;
    /**
     * Created on the thread that constructs the SDK, so this Handler binds to that thread's
     * Looper; the countdown runnable posts through it.
     */
    Handler _mainHandler = new Handler();
    private String _userId = null;
    /**
     * SPUtil key under which the generated guest identifier is stored between sessions.
     */
    final static String _guestKey_ = "_guestAccount_";
    /**
     * Countdown runnable, built on the first panel display and reused by every later one.
     */
    Runnable _autoLoginDelayRun = null;
    /**
     * Seconds left before the automatic login; reset to 3 each time the panel is shown.
     */
    int _autoLoginLeftTime = 3;
    public FunSDKOversea() {
        // A second construction throws even after onDestroy, because This is never cleared.
        if (This != null) {
            throw new RuntimeException("can not create more than one instance of class " + This.getClass());
        }
        This = this;
    }

    /**
     * @param activity Android Activity
     * @param iFunSDKCallBack Callback function settings
     */
    @Override
    public void init(Activity activity, IFunSDKCallBack iFunSDKCallBack){
        LogUtil.setLogLevel(Log.WARN);
        LogUtil.i("in init threadId:" + Thread.currentThread().getId());
        // Only the first call takes effect; later calls are ignored until onDestroy clears
        // _currentContext, and the callback passed to an ignored call is not stored.
        if(_currentContext == null) {
            _currentContext = activity;
            _callBack = iFunSDKCallBack;
            // Loads the fungame_config.json settings that getPlatformInfoBy later reads through
            // ConfigMgr.
            ConfigMgr.init(_currentContext, "fungame_config.json");
            // The subsystems start in this order inside one try block. An exception in one leaves
            // every later one, including SPUtil, uninitialised, and the failure is only logged.
            try {
                GoogleIAP.getInstance().init(_currentContext,iFunSDKCallBack);
                FaceBookLogin.getInstance().init(_currentContext,iFunSDKCallBack);
                FirebaseAnalyticsImpl.getInstance().init(_currentContext);
                AdjustImpl.getInstance().init(_currentContext);
                GameAnalyticsImpl.getInstance().init(_currentContext);
                FunUtils.setContext(_currentContext);
                FunsdkWebView.getInstance().init(_currentContext);
                SPUtil.init(_currentContext);
                PermissionMgr.setDialogString(_currentContext.getString(R.string.str_fun_sdk_permission_title),
                        _currentContext.getString(R.string.str_fun_sdk_permission_content),
                        _currentContext.getString(R.string.str_fun_sdk_ok));
            } catch (Exception e) {
                LogUtil.e(TAG + " init error:", e);
            }
        }
    }

    /**
     * Logs in with the saved login type, or shows the login panel
     */
    @Override
    public void login(){
        // The saved type decides the route: Facebook resumes its session, guest reuses the stored
        // guest id, and any other value opens the panel with both buttons and no countdown.
        Integer loginType = getLoginType();
        LogUtil.w(TAG + "funsdk_login:" + loginType);
        if(loginType == FunSDKCode.LT_FACEBOOK){//facebook login
            FaceBookLogin.getInstance().autoLogin();
        }else if(loginType == FunSDKCode.LT_GUEST){//guest login
            guestLogin();
        } else {
            showLoginPanel(false);
        }
    }

    /**
     * Same routing as login but with no panel fallback. The countdown calls it at zero, so with
     * any other saved type nothing happens and the panel stays shown.
     */
    final void doAutoLogin(){
        Integer loginType = getLoginType();
        if (loginType == FunSDKCode.LT_FACEBOOK) {//facebook login
            FaceBookLogin.getInstance().autoLogin();
        } else if (loginType == FunSDKCode.LT_GUEST) {//guest login
            guestLogin();
        }
    }

    /**
     * logout
     */
    @Override
    public void logout(){
        // Only the cached user id and the billing session are cleared; the saved login type stays,
        // so the next login call resumes the same account type.
        _userId = null;
        GoogleIAP.getInstance().logout();
    }

    /**
     * Set the payment page URL
     * @param url
     */
    @Override
    public void setPayUrl(String url) {
        LogUtil.w("set pay url:" + url);
        ConfigMgr.setPayUrl(url);
    }

    @Override
    public void pay(String param){
        try {
            // Expects a JSON object with productId and orderId; a malformed string is logged and
            // no purchase starts.
            JSONObject jsonObject = JSON.parseObject(param);
            String productId = jsonObject.getString("productId");
            String orderId = jsonObject.getString("orderId");
            LogUtil.i("pay:"+productId+","+orderId);
            GoogleIAP.getInstance().pay(productId,orderId);
        } catch (JSONException e) {
            LogUtil.e(TAG + "parse json string:"+ param,e);
        }
    }

    /**
     * open url in the sdk web view
     * @param url
     */
    @Override
    public void openUrl(String url){
        FunsdkWebView.getInstance().openUrl(url);
    }

    @Override
    public String getPlatformInfoBy(String key){
        return ConfigMgr.getString(key);
    }

    /**
     * track event
     * @param type ADJUST_TRACK = 23, FIREBASE_ANALYTICS_TRACK = 25, GAMEANALYTICS_TRACK = 24;
     * @param eventParam
     */
    @Override
    public void trackEvent(int type, String eventParam){
        try {
            // eventId is taken out so that only the remaining keys are forwarded as event
            // parameters; an event without an id is dropped.
            JSONObject param = JSON.parseObject(eventParam);
            String event = param.getString("eventId");
            param.remove("eventId");
            if(FunUtils.isStringEmpty(event)){
                return;
            }
            // type selects exactly one tracker, and an unknown value is ignored.
            switch (type) {
                case FunSDKCode.SDK_TRACK_FIREBASE:
                    FirebaseAnalyticsImpl.getInstance().trackEvent(event, param);
                    break;
                case FunSDKCode.SDK_TRACK_GA:
                    GameAnalyticsImpl.getInstance().trackEvent(event,param);
                    break;
                case FunSDKCode.SDK_TRACK_ADJUST:
                    AdjustImpl.getInstance().trackEvent(event,param);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            LogUtil.e(e.toString());
        }
    }

    @Override
    public void userCenter() {
    }

    /**
     * bind account
     * @param type ACCOUNT_TYPE_EMAIL = 8; ACCOUNT_TYPE_FB = 7;
     * @param param
     */
    @Override
    public void bindAccount(int type, String param){
        if(type == FunSDKCode.SDK_BIND_GOOGLE){
        }else if(type == FunSDKCode.SDK_BIND_FACEBOOK){
            FaceBookLogin.getInstance().bindAccount();
        }
    }

    @Override
    public void onBindSuccess(String param){
        try {
            // param is the bind type as a decimal string; a non-numeric value is logged and
            // nothing changes.
            int bindType = Integer.parseInt(param);
            if(bindType == FunSDKCode.SDK_BIND_GOOGLE){
                // Google binding is saved as login type 1 and Facebook as 2.
                saveLoginType(FunSDKCode.LT_GOOGLE);
            }else if(bindType == FunSDKCode.SDK_BIND_FACEBOOK){
                saveLoginType(FunSDKCode.LT_FACEBOOK);
            }
            // The stored guest id is removed for any parsed integer, matching or not, so a later
            // guest login generates a new UUID.
            deleteGuest();
        } catch (NumberFormatException e) {
            LogUtil.e(e.getMessage());
        }

    }

    @Override
    public void switchAccount() {
        // Reopens the panel in manual mode; the current user id and saved type stay until a new
        // login succeeds.
        showLoginPanel(false);
    }

    /**
     * Callbacks after the game enters the game scene
     */
    @Override
    public void enterGame(String param) {
        LogUtil.w("enterGame ========");
        if(param != null) {
            LogUtil.w("enterGame:" + param);
        }
        GoogleIAP.getInstance().afterEnterGame();
    }

    @Override
    public void onCreate(Activity activity){

    }
    @Override
    public void onStart(){

    }

    @Override
    public void onRestart(){

    }

    @Override
    public void onResume(){
    }

    @Override
    public void onPause(){
    }

    @Override
    public void onStop(){
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i("funOversea:onActivityResult:" + requestCode);
        // Every result is passed to both billing and Facebook login, in that order, whatever the
        // requestCode.
        GoogleIAP.getInstance().onActivityResult(requestCode,resultCode,data);
        FaceBookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed(){
    }

    @Override
    public void onDestroy(){
        LogUtil.w(TAG + "OnDestroy");
        // Clearing _currentContext lets a later init run in full, and makes getLoginTypeKey fall
        // back to its fixed key until then.
        _loginPanel = null;
        _currentContext = null;
        GoogleIAP.getInstance().onDestroy();
        FaceBookLogin.getInstance().onDestroy();
        AdjustImpl.getInstance().onDestroy();
        FirebaseAnalyticsImpl.getInstance().onDestroy();
        FunsdkWebView.getInstance().onDestroy();
        GameAnalyticsImpl.getInstance().onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    public Integer getLoginType(){
        Object obj = SPUtil.get(getLoginTypeKey(),0);
        LogUtil.i(TAG+"loginType:"+obj);
        // -1 is returned only when SPUtil.get yields null; otherwise the stored object is cast to
        // Integer, with 0 passed as the default.
        return obj!=null?(Integer)obj:-1;
    }

    public void saveLoginType(Integer type){
        // Stored under the same context-dependent key that getLoginType reads, so both agree only
        // when _currentContext is in the same state.
        SPUtil.put(getLoginTypeKey(),type);
    }

    /**
     * Hides the panel, records the type for the next login call and caches the id that getUserId
     * returns.
     */
    public void onLoginSuccess(int type,String userId){
        hideLoginPanel();
        saveLoginType(type);
        _userId = userId;
    }

    public String getUserId(){
        return _userId;
    }

    private String getLoginTypeKey(){
        // Without a context the fixed key is used; with one, the key is the package name followed
        // by _login_type, so a value saved under one key is not seen under the other.
        String key = "funsdk_login_type";
        if(_currentContext != null){
            key = _currentContext.getPackageName()+"_login_type";
        }
        return key;
    }

    public void showLoginPanel(Boolean autoLogin){
        LogUtil.w(TAG +"showLoginPanel");
        // Reset before posting so every display starts its countdown from 3.
        _autoLoginLeftTime = 3;
        // View work runs on the UI thread, so callers may be on any thread, but _currentContext
        // must already be set by init.
        _currentContext.runOnUiThread(()-> {
            try {
                if (_loginPanel == null) {
                    // Inflated once and added over the activity content at full size; later calls
                    // only change visibility and buttons.
                    _loginPanel = (RelativeLayout) _currentContext.getLayoutInflater().inflate(R.layout.funsdk_login, null);
                    // The listener returns false, so the panel does not consume touches itself.
                    _loginPanel.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    _currentContext.addContentView(_loginPanel, params);
                }
                if (_loginPanel != null) {
                    _loginPanel.setVisibility(View.VISIBLE);
                    final Button btnFb = _loginPanel.findViewById(R.id.btn_facebook_login);
                    final Button btnGuest = _loginPanel.findViewById(R.id.btn_guest_login);
                    final Button btnCancel = _loginPanel.findViewById(R.id.btn_cancel_auto);
                    final TextView view = _loginPanel.findViewById(R.id.text_auto_login_tip);
                    // Click listeners are reattached on each display: the Facebook button starts
                    // the Facebook flow and the guest button logs in at once.
                    btnFb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FaceBookLogin.getInstance().startLogin();
                        }
                    });
                    btnGuest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guestLogin();
                        }
                    });
                    // Created only once, so it keeps the tip TextView found on the first display;
                    // that stays valid because the panel itself is reused.
                    if(_autoLoginDelayRun == null) {
                        // counts down once per second, then logs in automatically
                        _autoLoginDelayRun = new Runnable() {
                            public void run() {
                                // Trace from 3: the tip shows 3, then after one second 2, then 1,
                                // then 0. One second later the count is 0, so doAutoLogin runs
                                // about four seconds after the panel appears.
                                if(_autoLoginLeftTime > 0) {
                                    _mainHandler.postDelayed(_autoLoginDelayRun, 1000);
                                    _autoLoginLeftTime--;
                                    view.setText(String.format(_currentContext.getString(R.string.str_fun_cancel_left_time), _autoLoginLeftTime));
                                }else{
                                    doAutoLogin();
                                }
                            }
                        };
                    }
                    // Auto mode hides both login buttons and shows only the cancel button and the
                    // countdown tip.
                    if (autoLogin) {
                        btnFb.setVisibility(View.INVISIBLE);
                        btnGuest.setVisibility(View.INVISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                        view.setVisibility(View.VISIBLE);
                        view.setText(String.format(_currentContext.getString(R.string.str_fun_cancel_left_time), _autoLoginLeftTime));
                        _mainHandler.postDelayed(_autoLoginDelayRun, 1000);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel stops the pending tick and redisplays the panel in manual
                                // mode.
                                _mainHandler.removeCallbacks(_autoLoginDelayRun);
                                showLoginPanel(false);
                            }
                        });
                    }else{
                        // Manual mode also removes any pending tick, so a countdown left from an
                        // earlier auto display cannot log in behind the visible buttons.
                        _mainHandler.removeCallbacks(_autoLoginDelayRun);
                        btnFb.setVisibility(View.VISIBLE);
                        btnGuest.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.INVISIBLE);
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                LogUtil.w("show funsdk_login panel error, check this ↓↓↓↓↓↓↓↓↓↓↓ **************************************/");
                LogUtil.e(TAG + e);
                e.printStackTrace();
                LogUtil.w(" show funsdk_login panel error, check this ↑↑↑↑↑↑↑↑↑↑↑ **************************************/");
            }
        });
    }

    private void hideLoginPanel() {
        // Runs on the UI thread like showLoginPanel; the panel is set to GONE rather than removed,
        // so the next display reuses it.
        _currentContext.runOnUiThread(() -> {
            if (_loginPanel != null) {
                _loginPanel.setVisibility(View.GONE);
            }
        });
    }

    final void guestLogin(){
        // A guest is a random UUID kept in SPUtil, so the same device logs in as the same guest
        // until deleteGuest removes it after an account bind.
        String account = SPUtil.getString(_guestKey_);
        if(FunUtils.isStringEmpty(account)){
            account = UUID.randomUUID().toString();
            SPUtil.put(_guestKey_,account);
        }
        LogUtil.i("guest login:"+account);
        // The UUID serves alike as user name, user id and token.
        onLogin(account,account,account,FunSDKCode.LT_GUEST);
    }

    private void deleteGuest(){
        SPUtil.remove(_guestKey_);
    }

    private void onLogin(final String userName, final String userId, final  String token, final Integer loginType){
        // return the SDK login information to the game
        JSONObject ret = new JSONObject();
        try {
            ret.put("msgType", FunSDKCode.PM_ON_LOGIN);
            ret.put("userName", userName);
            ret.put("userId", userId);
            ret.put("token", token);
            ret.put("loginType",loginType.intValue());
            LogUtil.i("FunSDKOversea>>:facebook funsdk_login result:" + ret);
            _callBack.invoke(ret.toString());
        } catch (JSONException e) {
            LogUtil.e(e.toString());
        }
        // Runs after the callback even when building the message threw, so the panel hides and the
        // type is saved either way.
        onLoginSuccess(loginType,userId);
    }

    private void startSigin(final String userName,final String password,final String zoneNo,final Integer loginType){
        // Sends the credentials together with the device mac and ip as a login request; the
        // handler below receives the parsed reply.
        HttpService.sdkRequest("login", new HashMap<String, String>() {
            {
                put("userName", userName);
                put("password", password);
                put("zoneNo", zoneNo);
                put("version", "1.0");
                put("mac", FunUtils.getMac());
                put("ip", FunUtils.getIp());
                put("clientEntranceStatus", "DEV");
            }
        }, obj -> {
            try {
                // Status 0 with a content object leads to onLogin with the server's userId and
                // token. Status 0 without content does nothing, and any other status only shows
                // the server message as a toast.
                if(obj.getInteger("status") == 0){
                    JSONObject content = obj.getJSONObject("content");
                    if(content != null){
                        onLogin(userName,content.getString("userId"),content.getString("token"),loginType);
                    }
                }else{
                    FunUtils.showToast(obj.getString("message"));
                }
            } catch (JSONException e) {
                LogUtil.e(e.toString());
            }
        });
    }
}
