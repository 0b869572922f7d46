/*
 * Defines the base for a platform SDK adapter. Subclasses must implement every Activity lifecycle
 * hook, while the account, payment, URL and tracking operations default to doing nothing, so an
 * adapter overrides only what it supports. The static This field holds a shared instance, which
 * this class never assigns.
 */
package com.torsatix.funsdkcommon;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public abstract class AbsFunSDKCommon
{
    abstract public void onCreate(Activity activity);
    abstract public void onNewIntent(Intent intent);
    abstract public void onStart();
    abstract public void onRestart();
    abstract public void onResume();
    abstract public void onPause();
    abstract public void onStop();
    abstract public void onDestroy();
    abstract public void onActivityResult(int requestCode, int resultCode, Intent data);
    abstract public void onConfigurationChanged(Configuration newConfig);
    abstract public void onBackPressed();
    abstract public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public static AbsFunSDKCommon This;

    public void init(Activity activity, IFunSDKCallBack cb)
    {
    }

    public void login()
    {
    }

    public void logout()
    {
    }

    public void switchAccount()
    {
    }

    public void pay(String orderInfo)
    {
    }

    public void setPayUrl(String url)
    {
    }

    public void userCenter()
    {
    }

    public void bindAccount(int loginType, String loginInfo)
    {
    }

    public void onBindSuccess(String bindInfo) {
    }

    public void enterGame(String gameInfo)
    {
    }

    /**
     * The default answer for any key is "", so callers see an empty value when an adapter does not
     * override this.
     */
    public String getPlatformInfoBy(String key)
    {
        return "";
    }

    public void openUrl(String url)
    {
    }

    public void trackEvent(int platform, String json)
    {
    }
}
