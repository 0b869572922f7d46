/*
 * Robolectric tests that call the SDK through UnityBridge.callSDKFun with FunSDKCode codes and
 * check the effects. They read results from return values, view visibility, the shadow WebView,
 * toasts, messages and lines that the stubbed analytics services write to the Android log. The
 * helpers logs and openUrl are shared by the tests, and activity, view and messages come from
 * GameTestBase. Work that a call posts to the main looper only runs when a test idles that looper,
 * so assertions on posted UI work come after an idle.
 */
package com.torsatix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.unitylib.UnityBridge;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ServicesTest extends GameTestBase {
    /**
     * Gives the message texts logged under tag in logging order. ShadowLog keeps adding lines
     * during a test, so comparing sizes before and after some calls counts the lines those calls
     * wrote.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private void openUrl(String url) {
        UnityBridge.callSDKFun(FunSDKCode.SDK_OPENURL, url);
        // Runs the main-thread work the call posted, so the web view's state is settled before the
        // test asserts on it.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void openUrlShowsTheWebViewAndItsButtonsGoBackOrClose() {
        // One WebView instance serves both openings, so its goBack count adds up across the whole
        // test.
        WebView web = (WebView) view("funsdk_webview_view");
        assertFalse(view("funsdk_webview_mainlayout").isShown());
        openUrl("http://localhost:18094/help.html");
        assertTrue(view("funsdk_webview_mainlayout").isShown());
        assertEquals("http://localhost:18094/help.html", shadowOf(web).getLastLoadedUrl());

        // Two history entries let the web view go back once. The first back click goes back (count
        // 1) and the layout stays shown. The second click finds no earlier page and hides the
        // layout instead.
        shadowOf(web).pushEntryToHistory("http://localhost:18094/help.html");
        shadowOf(web).pushEntryToHistory("http://localhost:18094/faq.html");
        view("funsdk_webview_back").performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(view("funsdk_webview_mainlayout").isShown());
        view("funsdk_webview_back").performClick();
        assertFalse(view("funsdk_webview_mainlayout").isShown());

        openUrl("http://localhost:18094/help.html");
        view("funsdk_webview_close").performClick();
        assertFalse(view("funsdk_webview_mainlayout").isShown());
        // Close hides the layout without going back, so the count is still 1 from the first part.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void deviceNumberIsTheAndroidId() {
        // The ANDROID_ID is set to a known value, and the call must return it unchanged.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", UnityBridge.callSDKFun(FunSDKCode.SDK_GET_DEVICE_NO, ""));
    }

    @Test
    public void platformInfoIsTheConfigValueOrEmpty() {
        assertEquals("google", UnityBridge.callSDKFun(FunSDKCode.SDK_GET_INFO, "fun_game_channel"));
        // A key missing from the config gives "", not null.
        assertEquals("", UnityBridge.callSDKFun(FunSDKCode.SDK_GET_INFO, "no_such_key"));
    }

    @Test
    public void eventsReachTheirServiceWithoutTheirEventId() {
        // eventId becomes the Adjust event token, and id becomes its callback id.
        UnityBridge.callSDKFun(FunSDKCode.SDK_TRACK_ADJUST, "{\"eventId\":\"abc123\",\"id\":\"cb-7\"}");
        assertEquals("trackEvent abc123 callbackId cb-7", logs("Adjust").get(0));
        UnityBridge.callSDKFun(FunSDKCode.SDK_TRACK_GA, "{\"eventId\":\"level_up\",\"value\":2.5}");
        UnityBridge.callSDKFun(FunSDKCode.SDK_TRACK_GA, "{\"eventId\":\"start\",\"level\":2}");
        // A value key is added to the design event (2.5 here); the other key, level, is left out
        // of the log line.
        assertTrue(logs("GameAnalytics").contains("addDesignEvent level_up value 2.5"));
        assertTrue(logs("GameAnalytics").contains("addDesignEvent start"));
        UnityBridge.callSDKFun(FunSDKCode.SDK_TRACK_FIREBASE,
                "{\"eventId\":\"buy\",\"ok\":true,\"count\":3,\"big\":12345678901,\"name\":\"gem\",\"price\":1.5,\"tags\":[1]}");
        // Booleans, ints, longs and strings reach Firebase, but the double price and the array
        // tags do not. The expected text lists the kept keys as big, count, name, ok.
        assertEquals("logEvent buy {big=12345678901, count=3, name=gem, ok=true}", logs("FirebaseAnalytics").get(0));

        // A payload with no eventId must not be tracked by any service, so the total number of log
        // lines stays the same.
        int tracked = logs("Adjust").size() + logs("GameAnalytics").size() + logs("FirebaseAnalytics").size();
        for (int type : new int[] {FunSDKCode.SDK_TRACK_ADJUST, FunSDKCode.SDK_TRACK_GA, FunSDKCode.SDK_TRACK_FIREBASE}) {
            UnityBridge.callSDKFun(type, "{\"level\":3}");
        }
        assertEquals(tracked, logs("Adjust").size() + logs("GameAnalytics").size() + logs("FirebaseAnalytics").size());
    }

    @Test
    public void toastShowsTheText() throws InterruptedException {
        // In this bridge PM_ON_INIT_SUCCESS shows its argument as a toast.
        UnityBridge.callSDKFun(FunSDKCode.PM_ON_INIT_SUCCESS, "Hello from Unity");
        assertEquals("Hello from Unity", ShadowToast.getTextOfLatestToast());
        // Unity's own game thread has no looper
        Thread game = new Thread(() -> UnityBridge.callSDKFun(FunSDKCode.PM_ON_INIT_SUCCESS, "From the game thread"));
        game.start();
        game.join();
        // The toast from the looper-less thread is posted to the main looper, so it only appears
        // after join and an idle.
        shadowOf(getMainLooper()).idle();
        assertEquals("From the game thread", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userCenterDoesNothing() {
        assertEquals("", UnityBridge.callSDKFun(FunSDKCode.SDK_USER_CENTER, ""));
        shadowOf(getMainLooper()).idle();
        // Besides returning "", the call leaves no line under UnityPlayer.TAG.
        assertTrue(logs(UnityPlayer.TAG).isEmpty());
    }

    @Test
    public void backKeyReleaseTellsUnity() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Pressing back alone sends nothing; only the release sends a message, and exactly one.
        assertTrue(messages(FunSDKCode.PM_ON_BACK_PRESSS).isEmpty());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, messages(FunSDKCode.PM_ON_BACK_PRESSS).size());
    }
}
