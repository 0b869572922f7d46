package com.torsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkoversea.FunSDKOversea;
import com.torsatix.unitylib.UnityBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTestBase {
    @Test
    public void startLoadsTheOverseaSdkWithItsConfig() {
        assertEquals(FunSDKOversea.class, FunSDKOversea.This.getClass());
        assertEquals("100000000000001", UnityBridge.callSDKFun(FunSDKCode.SDK_GET_INFO, "facebook_app_id"));
        assertEquals("", UnityBridge.callSDKFun(FunSDKCode.SDK_BIND_GAMECENTER, "anything"));
        assertFalse(ShadowLog.getLogsForTag("OneSignal").isEmpty());
    }
}
