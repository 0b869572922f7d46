/*
 * Starts the game screen: logs the package name, runs the base activity's creation, then
 * initializes OneSignal push.
 */
package com.torsatix.fish;

import android.os.Bundle;

import com.torsatix.funsdkcommon.LogUtil;
import com.torsatix.unitylib.MainActivity;
import com.onesignal.OneSignal;

public class GameActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.w("oversea packageName is:" + this.getPackageName());
        LogUtil.w("begin of onCreate");
        super.onCreate(savedInstanceState);
        // Pushes that arrive while the app is in focus show as system notifications, and the
        // device unsubscribes when the user disables notifications.
        OneSignal.startInit(this.getApplicationContext()).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
        .unsubscribeWhenNotificationsAreDisabled(true).init();
    }
}
