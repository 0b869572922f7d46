/*
 * Holds one process-wide delegate for the platform SDK and forwards each SDK and lifecycle call to
 * it. The delegate is chosen at runtime by reflection. initSdkInstant tries the oversea
 * implementation first and the internal one second, and keeps the first that loads and
 * instantiates in mFunSdk. Both init and onCreate trigger that resolution, and it returns early
 * once a delegate is set, so the first choice lasts for the life of the process. Every forwarding
 * method checks mFunSdk for null, so if neither class is available all calls do nothing and
 * getPlatformInfoBy returns an empty string.
 */
package com.torsatix.unitylib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.torsatix.funsdkcommon.AbsFunSDKCommon;
import com.torsatix.funsdkcommon.IFunSDKCallBack;
import com.torsatix.funsdkcommon.LogUtil;

public class FunSDKWrapper extends AbsFunSDKCommon {

	private static final String overseaSdkClassName = "com.torsatix.funsdkoversea.FunSDKOversea";
	private static final String internalSdkClassName = "com.torsatix.funsdkinternal.FunSDKInternal";

	private static final String TAG = "FunSDKWrapper>>:";
	/**
	 * The chosen implementation; it is null until initSdkInstant succeeds, and it stays null if
	 * neither class can be created.
	 */
	private AbsFunSDKCommon mFunSdk;

	/**
	 * Created eagerly when the class loads; getInstance hands out this one object, so all callers
	 * share the same delegate.
	 */
	private static final FunSDKWrapper instance = new FunSDKWrapper();

	public static FunSDKWrapper getInstance() {
		return instance;
	}

	/**
	 * The early return keeps the delegate found on the first successful call, so repeated calls
	 * from init and onCreate never load a second instance.
	 */
	public void initSdkInstant() {
		if (mFunSdk != null) {
			return;
		}

		Class<?> c = null;

        // init oversea sdk
        try {
            // A ClassNotFoundException here means the oversea class is not on the classpath;
            // either catch falls through to the internal attempt.
            c = Class.forName(overseaSdkClassName);
            // newInstance needs an accessible no-arg constructor; a failure there, or a
            // ClassCastException below if the class is not an AbsFunSDKCommon, is caught by the
            // generic handler.
            Object sdk = c.newInstance();
            LogUtil.i(TAG + c + " newInstance ok");
            mFunSdk = (AbsFunSDKCommon) sdk;
            return; //load oversea done
        } catch (ClassNotFoundException ex) {
            LogUtil.e(TAG + overseaSdkClassName + " is not found," + ex);
        } catch (Exception ex) {
            LogUtil.e(TAG + c + " newInstance failed," + ex);
        }

        // init internal sdk
        try {
            // Reached only when the oversea attempt failed; if this one fails too, mFunSdk stays
            // null.
            c = Class.forName(internalSdkClassName);
            Object sdk = c.newInstance();
            LogUtil.i(TAG + c + "newInstance ok");
			mFunSdk = (AbsFunSDKCommon) sdk;
		} catch (ClassNotFoundException ex) {
			LogUtil.e(TAG + internalSdkClassName + " is not found," + ex);
		} catch (Exception ex) {
			LogUtil.e(TAG + c + " newInstance failed," + ex);
		}
	}

	@Override
	public void init(Activity activity, IFunSDKCallBack callBack) {
		LogUtil.i(TAG + "start init sdk instance");
		initSdkInstant();
		if (mFunSdk != null) {
			LogUtil.i(TAG + "init sdk instance ok");
			mFunSdk.init(activity, callBack);
		} else {
			LogUtil.i(TAG + "init sdk instance failed");
		}

	}

	@Override
	public void login() {
		if (mFunSdk != null) {
			mFunSdk.login();
		}
	}

	@Override
	public void logout() {
		if (mFunSdk != null) {
			mFunSdk.logout();
		}
	}

	@Override
	public void pay(String data) {
		if (mFunSdk != null) {
			mFunSdk.pay(data);
		}
	}

	@Override
	public void setPayUrl(String url) {
		if (mFunSdk != null) {
            mFunSdk.setPayUrl(url);
		}
	}

	@Override
	public void openUrl(String url) {
		if (mFunSdk != null) {
			mFunSdk.openUrl(url);
		}
	}

	@Override
	public void userCenter() {
        if (mFunSdk != null) {
            mFunSdk.userCenter();
        }
	}

	@Override
	public String getPlatformInfoBy(String key) {
		if (mFunSdk != null) {
			return mFunSdk.getPlatformInfoBy(key);
		} else {
			return "";
		}
	}

	@Override
	public void bindAccount(int type, String args) {
        if (mFunSdk != null) {
            mFunSdk.bindAccount(type, args);
		}
	}

	@Override
	public void onBindSuccess(String args) {
        if (mFunSdk != null) {
            mFunSdk.onBindSuccess(args);
        }
	}

	@Override
	public void switchAccount() {
        if (mFunSdk != null) {
            mFunSdk.switchAccount();
        }
    }

	@Override
	public void trackEvent(int type, String args) {
        if (mFunSdk != null) {
            mFunSdk.trackEvent(type, args);
        }
	}

	@Override
	public void enterGame(String args) {
        if (mFunSdk != null) {
            mFunSdk.enterGame(args);
        }
	}

	@Override
	public void onCreate(Activity activity) {
		initSdkInstant();
		LogUtil.i(TAG + ", onCreate mFunSDK " + mFunSdk);
		if (mFunSdk != null) {
			mFunSdk.onCreate(activity);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (mFunSdk != null) {
			mFunSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mFunSdk != null) {
			mFunSdk.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {
		if (mFunSdk != null) {
			mFunSdk.onPause();
		}
	}

	@Override
	public void onResume() {
		if (mFunSdk != null) {
			mFunSdk.onResume();
		}
	}

	@Override
	public void onStop() {
		if (mFunSdk != null) {
			mFunSdk.onStop();
		}
	}

	@Override
	public void onStart() {
		if (mFunSdk != null) {
			mFunSdk.onStart();
		}
	}

	@Override
	public void onRestart() {
		if (mFunSdk != null) {
			mFunSdk.onRestart();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (mFunSdk != null) {
			mFunSdk.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onDestroy() {
		if (mFunSdk != null) {
			mFunSdk.onDestroy();
		}
	}

	@Override
	public void onBackPressed() {
		if (mFunSdk != null) {
			mFunSdk.onBackPressed();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (mFunSdk != null) {
			mFunSdk.onNewIntent(intent);
		}
	}
}
