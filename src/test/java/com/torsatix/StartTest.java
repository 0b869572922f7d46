/*
 * Checks what starting the game sets up: FunSDKOversea as FunSDKOversea.This, its config values,
 * and OneSignal, which writes to the log. Also checks that the main thread's uncaught-exception
 * handler passes a crash on to the default handler.
 */
package com.torsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkoversea.FunSDKOversea;
import com.torsatix.unitylib.UnityBridge;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends GameTestBase {
    @Test
    public void startLoadsTheOverseaSdkWithItsConfig() {
        assertEquals(FunSDKOversea.class, FunSDKOversea.This.getClass());
        assertEquals("100000000000001", UnityBridge.callSDKFun(FunSDKCode.SDK_GET_INFO, "facebook_app_id"));
        // This SDK answers "" to a game-center bind, whatever the argument.
        assertEquals("", UnityBridge.callSDKFun(FunSDKCode.SDK_BIND_GAMECENTER, "anything"));
        assertFalse(ShadowLog.getLogsForTag("OneSignal").isEmpty());
    }

    @Test
    public void aCrashOnTheMainThreadIsHandedOnAfterItIsLogged() {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is swapped for one that records the crash, and the old one is restored in
        // finally so that later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        RuntimeException crash = new RuntimeException("crash");
        try {
            Thread main = Looper.getMainLooper().getThread();
            // The main thread's handler is called directly instead of throwing, so the test thread
            // keeps running.
            main.getUncaughtExceptionHandler().uncaughtException(main, crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertSame(crash, handedOn.get());
    }
}
