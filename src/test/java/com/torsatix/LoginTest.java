/*
 * Drives the SDK's login flows as Unity would. Each test sends call codes through
 * UnityBridge.callSDKFun, clicks the login panel's buttons or answers the sign-in screen the SDK
 * started, then reads the JSON messages that reached Unity from the log. The base class clears the
 * settings store and starts a fresh activity and server before each test, so a saved guest id or
 * login type carries over only between calls inside one test.
 */
package com.torsatix;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;
import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.SPUtil;
import com.torsatix.funsdkoversea.FunSDKOversea;
import com.torsatix.unitylib.UnityBridge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends GameTestBase {
    /**
     * Settings key holding the guest's user id; tests read it through SPUtil to see when a guest
     * is remembered or forgotten.
     */
    private static final String GUEST_KEY = "_guestAccount_";

    /**
     * No argument is passed: whether the panel, the sign-in screen or an instant answer follows
     * depends on the login type already saved.
     */
    private void login() {
        UnityBridge.callSDKFun(FunSDKCode.SDK_LOGIN, "");
    }

    /**
     * Counting the login messages first lets it wait for exactly one more, so it works when called
     * again in the same test; it returns null if none comes within runUntil's 5 s.
     */
    private JSONObject guestLogin() throws InterruptedException {
        int count = messages(FunSDKCode.PM_ON_LOGIN).size();
        login();
        view("btn_guest_login").performClick();
        return awaitMessage(FunSDKCode.PM_ON_LOGIN, count + 1);
    }

    /** Waits for the avatar download that a Facebook login starts on its own thread to end. */
    private static void awaitAvatarDownload() throws InterruptedException {
        // Used only after sign-ins whose answer gives no picture address, where the download ends
        // in this failure line; waiting keeps that thread from logging into the next test, since
        // the SDK's singletons live on.
        runUntil(() -> ShadowLog.getLogs().stream().anyMatch(item -> item.msg.endsWith("get facebook picture failed")));
    }

    /**
     * isShown also needs every ancestor visible, so this is false once the panel is hidden or
     * either button is gone.
     */
    private boolean panelShown() {
        return view("btn_facebook_login").isShown() && view("btn_guest_login").isShown();
    }

    @Test
    public void guestButtonLogsInAndTheNextLoginSkipsThePanel() throws InterruptedException {
        login();
        assertTrue(panelShown());
        // A guest login reports type 4, uses the user id as token, saves that id under GUEST_KEY
        // and hides the panel.
        JSONObject first = guestLogin();
        assertEquals(4, first.getIntValue("loginType"));
        assertEquals(first.getString("userId"), first.getString("token"));
        assertEquals(first.getString("userId"), SPUtil.getString(GUEST_KEY));
        assertFalse(view("btn_guest_login").isShown());

        // With type 4 saved, the next login answers with an equal message and no panel, so the
        // wait is for the second message.
        login();
        JSONObject second = awaitMessage(FunSDKCode.PM_ON_LOGIN, 2);
        assertEquals(first, second);
        assertFalse(panelShown());
    }

    @Test
    public void facebookButtonSignsInAndSendsTheAvatar() throws Exception {
        // A 4x4 PNG served on a free port (0 picks one), so the avatar download after the sign-in
        // can succeed.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer pictures = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pictures.createContext("/avatar.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        pictures.start();
        try {
            login();
            view("btn_facebook_login").performClick();
            // answerScreen returns the intent of the screen the click started, which must be the
            // sign-in screen; its extras give the profile id, name and picture address.
            assertEquals(LoginManager.SIGN_IN, answerScreen(RESULT_OK, "id", "2001", "name", "Ann",
                    "picture", "http://localhost:" + pictures.getAddress().getPort() + "/avatar.png").getAction());
            // A Facebook login reports type 2, with the profile id as userId and the name as
            // userName.
            JSONObject login = awaitMessage(FunSDKCode.PM_ON_LOGIN, 1);
            assertEquals("Ann", login.getString("userName"));
            assertEquals("2001", login.getString("userId"));
            assertEquals(2, login.getIntValue("loginType"));
            // The avatar is written to a file named after the user id, and its path reaches Unity
            // as a message of its own.
            JSONObject avatar = awaitMessage(FunSDKCode.PM_FACEBOOK_ICON, 1);
            assertTrue(avatar.getString("path").endsWith("2001.png"));
            assertTrue(new File(avatar.getString("path")).isFile());
            assertFalse(panelShown());

            // type 2 is saved: the next login reuses the token, with no sign-in screen
            login();
            assertEquals(login, awaitMessage(FunSDKCode.PM_ON_LOGIN, 2));
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            // In finally, so the picture server's port is freed even when an assertion fails.
            pictures.stop(0);
        }
    }

    @Test
    public void logoutClearsTheUserAndKeepsTheLoginType() throws InterruptedException {
        JSONObject guest = guestLogin();
        // Logout clears the user id but keeps type 4, so the next login repeats the same guest
        // login.
        UnityBridge.callSDKFun(FunSDKCode.SDK_LOGOUT, "");
        assertNull(FunSDKOversea.This.getUserId());
        assertEquals(4, FunSDKOversea.This.getLoginType().intValue());
        login();
        assertEquals(guest, awaitMessage(FunSDKCode.PM_ON_LOGIN, 2));
    }

    @Test
    public void switchAccountShowsThePanelInManualMode() throws InterruptedException {
        guestLogin();
        // Switching account shows the panel although a type is saved; the idle runs the UI change
        // posted to the main thread.
        UnityBridge.callSDKFun(FunSDKCode.SDK_SWITCH_ACCOUNT, "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(panelShown());
        // INVISIBLE rather than GONE, so the auto-login cancel button and tip keep their layout
        // space in manual mode.
        assertEquals(View.INVISIBLE, view("btn_cancel_auto").getVisibility());
        assertEquals(View.INVISIBLE, view("text_auto_login_tip").getVisibility());
    }

    @Test
    public void bindFacebookReportsABindAndACancelShowsNoPanel() throws InterruptedException {
        guestLogin();
        UnityBridge.callSDKFun(FunSDKCode.SDK_BIND_FACEBOOK, "");
        // A cancelled bind screen leaves the panel hidden, unlike a cancelled login in
        // cancelAndErrorShowThePanelAgain.
        answerScreen(RESULT_CANCELED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(panelShown());

        UnityBridge.callSDKFun(FunSDKCode.SDK_BIND_FACEBOOK, "");
        answerScreen(RESULT_OK, "id", "2002", "email", "bob@example.com");
        // A successful bind sends a bind message, with the email as userName and type 2, and no
        // second login message.
        JSONObject bind = awaitMessage(FunSDKCode.PM_ON_BIND_ACCOUNT, 1);
        assertEquals("bob@example.com", bind.getString("userName"));
        assertEquals(2, bind.getIntValue("loginType"));
        assertEquals(1, messages(FunSDKCode.PM_ON_LOGIN).size());
        awaitAvatarDownload();
    }

    @Test
    public void bindSuccessSavesTheBoundTypeAndForgetsTheGuest() throws InterruptedException {
        String guest = guestLogin().getString("userId");
        // A bind type that is not a number changes nothing: the type stays 4 and the guest id
        // stays saved.
        UnityBridge.callSDKFun(FunSDKCode.SDK_BIND_SUCCESS, "not a number");
        assertEquals(4, FunSDKOversea.This.getLoginType().intValue());
        assertEquals(guest, SPUtil.getString(GUEST_KEY));

        // The code sent is not the login type itself: 8 saves type 1, 7 saves type 2.
        UnityBridge.callSDKFun(FunSDKCode.SDK_BIND_SUCCESS, "8");
        assertEquals(1, FunSDKOversea.This.getLoginType().intValue());
        UnityBridge.callSDKFun(FunSDKCode.SDK_BIND_SUCCESS, "7");
        assertEquals(2, FunSDKOversea.This.getLoginType().intValue());
        // Saving type 2 empties the guest key, so the next guest login gets a new user id.
        assertEquals("", SPUtil.getString(GUEST_KEY));
        assertNotEquals(guest, guestLogin().getString("userId"));
    }

    @Test
    public void savedLoginTypePicksThePath() throws InterruptedException {
        FunSDKOversea.This.saveLoginType(1);
        login();
        assertTrue(panelShown());

        // With type 2 saved and no session, login goes straight to the sign-in screen.
        FunSDKOversea.This.saveLoginType(2);
        login();
        assertEquals(LoginManager.SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cancelAndErrorShowThePanelAgain() throws InterruptedException {
        login();
        // Hiding the guest button first means a true panelShown proves the SDK showed the panel
        // again.
        view("btn_guest_login").setVisibility(View.GONE);
        view("btn_facebook_login").performClick();
        answerScreen(RESULT_CANCELED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(panelShown());

        view("btn_guest_login").setVisibility(View.GONE);
        view("btn_facebook_login").performClick();
        // An answer carrying an error extra counts as a failed login: the failure toast, then the
        // panel again.
        answerScreen(RESULT_OK, "error", "denied");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Login failed, please try again", ShadowToast.getTextOfLatestToast());
        assertTrue(panelShown());
    }

    @Test
    public void anAuthorizationErrorWithAStaleTokenStartsAFreshLogin() throws InterruptedException {
        login();
        view("btn_facebook_login").performClick();
        answerScreen(RESULT_OK, "id", "2003", "name", "Cy");
        awaitMessage(FunSDKCode.PM_ON_LOGIN, 1);
        awaitAvatarDownload();

        // With a token already held, an error answer starts a fresh sign-in screen instead of the
        // failure toast; the null latest toast shows no toast came at all.
        view("btn_facebook_login").performClick();
        answerScreen(RESULT_OK, "error", "session expired");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LoginManager.SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
