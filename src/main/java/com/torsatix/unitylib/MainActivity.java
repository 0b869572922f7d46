/*
 * Unity host activity that connects the app's lifecycle to the SDK wrapper. onCreate publishes the
 * activity in a static field for UnityBridge and wraps the main thread's crash handler with
 * logging. It then sets up PermissionMgr and has UnityBridge initialize the SDK with a callback to
 * Unity before forwarding onCreate to the wrapper. Most other lifecycle overrides call super first
 * and then forward the same event to the wrapper singleton, and releasing the back key also
 * notifies Unity.
 */
package com.torsatix.unitylib;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.LogUtil;
import com.torsatix.funsdkcommon.PermissionMgr;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity{

	/**
	 * Static handle read by UnityBridge.mainActivity(); it is null until the first onCreate and is
	 * replaced by each new instance.
	 */
	public static MainActivity mainActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		LogUtil.i("packageName is:" + getPackageName());
		LogUtil.i("begin of onCreate");
		super.onCreate(savedInstanceState);
		// Set before the SDK is initialized, so code that reaches the activity through
		// UnityBridge.mainActivity() gets this instance.
		mainActivity = this;

        // Uncaught exceptions on the main thread are logged, with their stack trace, then handed on
        // to the thread's previous handler, which ends the app as usual.
        final Thread.UncaughtExceptionHandler previousHandler = getMainLooper().getThread().getUncaughtExceptionHandler();
        getMainLooper().getThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LogUtil.w("MainActivity", e);
                LogUtil.w(Arrays.toString(e.getStackTrace()));
                previousHandler.uncaughtException(t, e);
            }
        });

		PermissionMgr.init(this);

		// Order matters: UnityBridge.onCreate calls the wrapper's init, which resolves the SDK and
		// registers the Unity callback, before the wrapper receives onCreate.
		UnityBridge.onCreate(this);
		FunSDKWrapper.getInstance().onCreate(this);

		LogUtil.i("end of onCreate");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results reach the SDK wrapper first and PermissionMgr second.
		FunSDKWrapper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionMgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.i("MainActivity onActivityResult:" + requestCode);
		FunSDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {		
		super.onRestart();
		FunSDKWrapper.getInstance().onRestart();
	}
	@Override
	protected void onStart()
	{
		LogUtil.i("onStart");
		super.onStart();
		FunSDKWrapper.getInstance().onStart();

	}
	@Override
	protected void onResume() {
		LogUtil.i("onResume");
		super.onResume();
		FunSDKWrapper.getInstance().onResume();
	}
	@Override
	protected void onPause() {		
		
		super.onPause();
		FunSDKWrapper.getInstance().onPause();
	}
	@Override
	protected void onStop() {
		LogUtil.i("onStop");
		super.onStop();
		FunSDKWrapper.getInstance().onStop();
	
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		FunSDKWrapper.getInstance().onDestroy();
	}


	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			JSONObject message = new JSONObject();
			try {
			    // On back-key release Unity gets a JSON object whose msgType is PM_ON_BACK_PRESSS;
			    // afterwards the event is still passed to super either way.
			    message.put("msgType", FunSDKCode.PM_ON_BACK_PRESSS);
				UnityBridge.UnityMessage(message.toString());
			} catch (JSONException e) {
			    LogUtil.e("JSONObject:",e);
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		LogUtil.i("onBackPressed");
		super.onBackPressed();
		FunSDKWrapper.getInstance().onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FunSDKWrapper.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FunSDKWrapper.getInstance().onNewIntent(intent);
	}
}
