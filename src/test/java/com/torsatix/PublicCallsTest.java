/*
 * Calls the SDK's helpers directly rather than through the login panel: Google sign-in, AppsFlyer
 * start-up, runtime permissions, signed account requests, the device id, the settings store and
 * the log level. Robolectric shadows play the platform's side, such as granting permissions,
 * answering a started screen or setting the secure ANDROID_ID, and each test checks what the SDK
 * sends to Unity, shows or stores. The base class's local server answers account requests; two
 * tests stop it, one to see the failure answer and one to capture the raw query on the same port.
 */
package com.torsatix;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.sun.net.httpserver.HttpServer;
import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.FunUtils;
import com.torsatix.funsdkcommon.HttpService;
import com.torsatix.funsdkcommon.LogUtil;
import com.torsatix.funsdkcommon.PermissionMgr;
import com.torsatix.funsdkcommon.SPUtil;
import com.torsatix.funsdkoversea.AppsFlyerImpl;
import com.torsatix.funsdkoversea.GoogleLogin;
import com.torsatix.unitylib.UnityBridge;

import gameserver.GameServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PublicCallsTest extends GameTestBase {
    private static final String CAMERA = Manifest.permission.CAMERA;

    @Test
    public void googleSignInLogsInAndReusesTheAccount() throws InterruptedException {
        // Signing out first leaves no remembered account, so autoLogin fails with a toast and
        // shows the guest button.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        GoogleLogin google = GoogleLogin.getInstance();
        // Passing UnityBridge::UnityMessage as the callback lets messages() find Google's login
        // messages like any others.
        google.init(activity, UnityBridge::UnityMessage);
        try {
            google.autoLogin();
            shadowOf(getMainLooper()).idle();
            assertTrue(messages(FunSDKCode.PM_ON_LOGIN).isEmpty());
            assertEquals("Login failed, please try again", ShadowToast.getTextOfLatestToast());
            assertTrue(view("btn_guest_login").isShown());

            google.startLogin();
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(FunSDKCode.REQ_GOOGLE_LOGIN, screen.requestCode);
            // The result is fed to GoogleLogin directly with the screen's request code, which must
            // be REQ_GOOGLE_LOGIN; the extras give account id, email and id token.
            google.onActivityResult(screen.requestCode, RESULT_OK,
                    new Intent().putExtra("id", "g-1").putExtra("email", "ann@example.com").putExtra("idToken", "t-1"));
            JSONObject login = awaitMessage(FunSDKCode.PM_ON_LOGIN, 1);
            // The user name is the email followed by ::1, the id token becomes the login token,
            // and the type is 1.
            assertEquals("ann@example.com::1", login.getString("userName"));
            assertEquals("t-1", login.getString("token"));
            assertEquals(1, login.getIntValue("loginType"));

            // With an account signed in, autoLogin answers with an equal message and bindAccount
            // reports the account id.
            google.autoLogin();
            assertEquals(login, awaitMessage(FunSDKCode.PM_ON_LOGIN, 2));
            google.bindAccount();
            assertEquals("g-1", awaitMessage(FunSDKCode.PM_ON_BIND_ACCOUNT, 1).getString("userId"));
        } finally {
            // In finally, because GoogleLogin is a singleton that outlives this test's activity.
            google.onDestroy();
        }
    }

    @Test
    public void appsFlyerRegistersTheConfigDevKey() {
        AppsFlyerImpl.getInstance().init(activity);
        // The dev key comes from the SDK's config; the first log line need only start with it, the
        // second must match whole.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(0).msg.startsWith("init devKey local-appsflyer-dev-key"));
        assertEquals("startTracking devKey local-appsflyer-dev-key with listener", ShadowLog.getLogsForTag("AppsFlyer").get(1).msg);
    }

    @Test
    public void grantedPermissionRunsTheCallbackOnce() {
        AtomicInteger calls = new AtomicInteger();
        // The callback waits for the permission result under request code 7.
        PermissionMgr.requestPermission(CAMERA, 7, calls::incrementAndGet);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(7, new String[] {CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, calls.get());

        // Once granted, a new request asks nothing, so the last request code stays 7, and the new
        // callback does not run either.
        PermissionMgr.requestPermission(CAMERA, 8, calls::incrementAndGet);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, calls.get());
    }

    @Test
    public void deniedPermissionWithARationaleIsAskedAgainFromTheDialog() {
        AtomicInteger calls = new AtomicInteger();
        // With a rationale to show, a denial opens a dialog instead of calling back.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionMgr.requestPermission(CAMERA, 9, calls::incrementAndGet);
        activity.onRequestPermissionsResult(9, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed", shadowOf(dialog).getTitle().toString());
        assertEquals(0, calls.get());

        // The dialog's positive button asks for the same permission again; a grant then runs the
        // callback once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new String[] {CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(9, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, calls.get());
    }

    @Test
    public void necessaryPermissionsAskOnlyForWhatIsNotGranted() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Only what is not yet granted is requested: CAMERA drops out of the pair.
        PermissionMgr.reqNeccessaryPermission(new String[] {CAMERA, Manifest.permission.RECORD_AUDIO});
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void accountRequestIsSignedAndAnswered() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // The double-brace map is an anonymous HashMap subclass; the answer comes later, so
        // runUntil polls the AtomicReference.
        HttpService.sdkRequest("login", new HashMap<String, String>() {{ put("userName", "ann"); }}, answer::set);
        runUntil(() -> answer.get() != null);
        assertEquals(0, answer.get().getIntValue("status"));
        // A successful login answers status 0 with a 36-character token in content.
        assertEquals(36, answer.get().getJSONObject("content").getString("token").length());

        answer.set(null);
        // An unknown path answers with the message Not Found, also shown as a toast.
        HttpService.sdkRequest("no-such-path", new HashMap<>(), answer::set);
        runUntil(() -> answer.get() != null);
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals("Not Found", answer.get().getString("message"));

        // With the server stopped the callback still runs, with status -1.
        server.stop();
        answer.set(null);
        HttpService.sdkRequest("login", new HashMap<>(), answer::set);
        runUntil(() -> answer.get() != null);
        assertEquals(-1, answer.get().getIntValue("status"));
    }

    @Test
    public void accountRequestAuthIsTheMd5OfTheValuesSortedByKey() throws Exception {
        // The base server is stopped so a capture server can bind the same port and record the raw
        // query of the /user/ request.
        server.stop();
        AtomicReference<String> query = new AtomicReference<>();
        HttpServer capture = HttpServer.create(new InetSocketAddress("localhost", GameServer.PORT), 0);
        capture.createContext("/user/", exchange -> {
            query.set(exchange.getRequestURI().getRawQuery());
            // Content length 2 matches the two-byte body.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        capture.start();
        try {
            Map<String, String> args = new HashMap<>();
            args.put("zoneNo", "z6");
            // A space in a value shows that auth is built from the raw values, not the URL-encoded
            // query.
            args.put("password", "p w");
            HttpService.sdkRequest("login", args, response -> { });
            runUntil(() -> query.get() != null);
        } finally {
            capture.stop(0);
            // Restarted in finally so stopGame has a running server to stop.
            server = GameServer.start(GameServer.PORT);
        }
        Map<String, String> sent = new HashMap<>();
        for (String pair : query.get().split("&")) {
            sent.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        // appId, appKey, password, zoneNo, then FUN_GAME_APP_AUTH; this digest starts with a zero
        byte[] digest = MessageDigest.getInstance("MD5").digest("10001local-app-keyp wz6local-app-auth".getBytes(StandardCharsets.UTF_8));
        // BigInteger's own hex form would drop a leading zero; %032x keeps all 32 digits.
        assertEquals(String.format("%032x", new BigInteger(1, digest)), sent.get("auth"));
        assertEquals("10001", sent.get("appId"));
        assertEquals("p w", sent.get("password"));
    }

    @Test
    public void androidIdFallsBackToOneInstallUuid() throws Exception {
        // The test expects this id to be refused, so getAndroidId makes a 36-character UUID and
        // writes it to the INSTALLATION file.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String uuid = FunUtils.getAndroidId();
        assertEquals(36, uuid.length());
        assertEquals(uuid, new String(Files.readAllBytes(new File(activity.getFilesDir(), "INSTALLATION").toPath())));
        // An empty id falls back as well, and the saved UUID is reused rather than made anew.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals(uuid, FunUtils.getAndroidId());
        // With the file deleted, the next fallback makes a new UUID.
        FunUtils.deleteCachedUUID();
        assertFalse(new File(activity.getFilesDir(), "INSTALLATION").exists());
        assertNotEquals(uuid, FunUtils.getAndroidId());
        // A usable id is returned as it is, ahead of any saved UUID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", FunUtils.getAndroidId());
        // Width never exceeds height here; dp2px rounds dp times density, and px2dp turns it back
        // into 100.
        assertTrue(FunUtils.getScreenPixelSize().getWidth() <= FunUtils.getScreenPixelSize().getHeight());
        assertEquals(FunUtils.dp2px(100), Math.round(100 * activity.getResources().getDisplayMetrics().density));
        assertEquals(100, FunUtils.px2dp(FunUtils.dp2px(100)));
    }

    @Test
    public void settingsStoreAnswersNeutrallyBeforeInitAndKeepsItsTypes() {
        // The private static sp is set to null by reflection to act as before init, then put back
        // in finally so later tests keep a working store.
        Object store = ReflectionHelpers.getStaticField(SPUtil.class, "sp");
        ReflectionHelpers.setStaticField(SPUtil.class, "sp", null);
        try {
            SPUtil.put("k", 1);
            // Before init, put does not throw and every getter answers neutrally: empty string, 0,
            // null and false.
            assertEquals("", SPUtil.getString("k"));
            assertEquals(0, SPUtil.getInt("k"));
            assertNull(SPUtil.get("k", 0));
            assertFalse(SPUtil.getBoolean("k"));
        } finally {
            ReflectionHelpers.setStaticField(SPUtil.class, "sp", store);
        }
        SPUtil.put("b", false);
        SPUtil.put("f", 1.5f);
        SPUtil.put("i", 3);
        SPUtil.put("l", 12345678901L);
        SPUtil.put("s", "text");
        SPUtil.put("d", 2.5d);
        // After init, get with a default returns the stored type, and getBoolean on a key holding
        // a double gives true.
        assertEquals(false, SPUtil.get("b", true));
        assertEquals(1.5f, SPUtil.getFloat("f"), 0);
        assertEquals(3, SPUtil.getInt("i"));
        assertEquals(12345678901L, SPUtil.getLong("l"));
        assertEquals("text", SPUtil.get("s", ""));
        assertTrue(SPUtil.getBoolean("d"));
    }

    @Test
    public void logsBelowTheLevelAreDropped() {
        // At WARN, info is dropped and warn logged; the tag is the calling file's name, so the
        // test reads PublicCallsTest.java.
        LogUtil.setLogLevel(Log.WARN);
        LogUtil.i("not shown");
        LogUtil.w("shown");
        assertEquals(1, ShadowLog.getLogsForTag("PublicCallsTest.java").size());
        assertTrue(ShadowLog.getLogsForTag("PublicCallsTest.java").get(0).msg.endsWith("shown"));
    }
}
