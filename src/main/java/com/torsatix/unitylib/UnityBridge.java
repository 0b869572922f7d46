/*
 * Routes integer-coded calls from Unity to the SDK wrapper and sends SDK messages back to Unity.
 * initSDK fills the handlers map and must run before callSDKFun; otherwise every type is logged as
 * undefined and gets an empty string back. callSDKFun records the type in the shared callType
 * before dispatching, which lets one handler serve several codes. Messages to Unity go through
 * UnityMessage to the object and method set by initUnityMethodName.
 */
package com.torsatix.unitylib;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityBridge {

    private static final String TAG = "UnityBridge>>:";
    private static String methodName = "";
    private static String objectName = "";
    /**
     * Maps a FunSDKCode value to its handler; the same handler object may sit under several codes.
     */
    private static Map<Integer, UnityHandler> handlers = new HashMap<>();
    /**
     * Code of the call being dispatched, written by callSDKFun; trackEvent and bindAccount read it
     * to tell the wrapper which variant was requested, for example SDK_BIND_GOOGLE versus
     * SDK_BIND_FACEBOOK.
     */
    private static int callType = 0;

    /**
     * Login is posted to the UI thread, so "" is returned before the SDK call has run.
     * openUrlHandler and showToast behave the same way.
     */
    private final static UnityHandler loginHandler = data -> {
        mainActivity().runOnUiThread(() -> FunSDKWrapper.getInstance().login());
        return "";
    };

    private final static UnityHandler userCenterHandler = data -> {
        FunSDKWrapper.getInstance().userCenter();
        return "";
    };

    private final static UnityHandler payHandler = data -> {
        FunSDKWrapper.getInstance().pay(data);
        return "";
    };

    private final static UnityHandler openUrlHandler = data -> {
        mainActivity().runOnUiThread(() -> FunSDKWrapper.getInstance().openUrl(data));
        return "";
    };
    private final static UnityHandler logoutHandler = data -> {
        FunSDKWrapper.getInstance().logout();
        return "";
    };

    /**
     * Answers synchronously with the device's ANDROID_ID; the argument is ignored.
     */
    private final static UnityHandler getDeviceNoHandler = data -> Settings.Secure.getString(mainActivity().getContentResolver(),
            Settings.Secure.ANDROID_ID);

    /**
     * Returns the wrapper's value for the key, which is an empty string when no SDK delegate was
     * loaded.
     */
    private final static UnityHandler getPlatformInfoHandler = data -> FunSDKWrapper.getInstance().getPlatformInfoBy(data);
    private final static UnityHandler showToast = data -> {
        mainActivity().runOnUiThread(() -> Toast.makeText(mainActivity(), data, Toast.LENGTH_LONG).show());
        return "";
    };

    /**
     * Shared by SDK_TRACK_ADJUST, SDK_TRACK_GA and SDK_TRACK_FIREBASE; callType passes on which
     * code was used.
     */
    private final static UnityHandler trackEvent = data -> {
        FunSDKWrapper.getInstance().trackEvent(callType, data);
        return "";
    };
    private final static UnityHandler bindAccount = data -> {
        FunSDKWrapper.getInstance().bindAccount(callType, data);
        return "";
    };
    private final static UnityHandler switchAccount = data -> {
        FunSDKWrapper.getInstance().switchAccount();
        return "";
    };
    private final static UnityHandler enterGame = data -> {
        FunSDKWrapper.getInstance().enterGame(data);
        return "";
    };

    private final static UnityHandler setPayUrl = data -> {
        FunSDKWrapper.getInstance().setPayUrl(data);
        return "";
    };

    private final static UnityHandler onBindSuccess = data -> {
        FunSDKWrapper.getInstance().onBindSuccess(data);
        return "";
    };

    /**
     * Sets the Unity object and method that both UnityMessage and the SDK callback address.
     */
    public static void initUnityMethodName(String objectName, String methodName) {
        UnityBridge.objectName = objectName;
        UnityBridge.methodName = methodName;
    }

    public static Activity mainActivity() {
        return MainActivity.mainActivity;
    }

    /**
     * send message to unity
     *
     * @param message message text passed to the unity receiver
     */
    public static void UnityMessage(String message) {
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
    }

    /**
     * init the sdk, forwarding its callbacks to unity
     *
     * @param activity the host activity
     */
    public static void onCreate(Activity activity) {
        // The callback forwards each SDK message string unchanged to Unity via UnityMessage, using
        // whichever object and method names are set when it fires.
        FunSDKWrapper.getInstance().init(activity, message -> UnityMessage(message));

    }

    public static void initSDK() {
        LogUtil.setLogLevel(Log.VERBOSE);
        LogUtil.i(TAG + "^^^^^^^^^^^^^^^^start init funsdk:");
        initHandlers();

    }

    private static void initHandlers() {
        handlers.put(FunSDKCode.SDK_LOGIN, loginHandler);
        handlers.put(FunSDKCode.SDK_LOGOUT, logoutHandler);
        handlers.put(FunSDKCode.SDK_USER_CENTER, userCenterHandler);
        handlers.put(FunSDKCode.SDK_PAY, payHandler);
        handlers.put(FunSDKCode.SDK_OPENURL, openUrlHandler);
        handlers.put(FunSDKCode.SDK_GET_DEVICE_NO, getDeviceNoHandler);
        handlers.put(FunSDKCode.SDK_GET_INFO, getPlatformInfoHandler);
        handlers.put(FunSDKCode.SDK_TRACK_ADJUST, trackEvent);
        handlers.put(FunSDKCode.SDK_TRACK_GA, trackEvent);
        handlers.put(FunSDKCode.SDK_TRACK_FIREBASE, trackEvent);
        handlers.put(FunSDKCode.SDK_BIND_FACEBOOK, bindAccount);
        handlers.put(FunSDKCode.SDK_BIND_GOOGLE, bindAccount);
        handlers.put(FunSDKCode.SDK_SWITCH_ACCOUNT, switchAccount);
        handlers.put(FunSDKCode.SDK_ENTER_GAME, enterGame);
        handlers.put(FunSDKCode.SDK_PAY_URL, setPayUrl);
        handlers.put(FunSDKCode.SDK_BIND_SUCCESS, onBindSuccess);

        // Code 1000 is registered directly, with no FunSDKCode constant, and shows its argument as
        // a long toast.
        handlers.put(1000, showToast);
    }


    public static String callSDKFun(int type, String args) {
        // Set before the lookup, so it is overwritten even when the type has no handler.
        callType = type;
        UnityHandler handler = handlers.get(type);
        if (handler != null) {
            return handler.handle(args);
        } else {
            LogUtil.e(TAG + "not define handler for type:" + type);
            return "";
        }
    }

}
