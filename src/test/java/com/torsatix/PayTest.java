/*
 * Checks the purchase path from Unity's pay call, through the notify sent to the game server, to
 * the result message back to Unity. Each test first logs in as a guest, because purchases not yet
 * confirmed are kept in the settings store under the current user id.
 * BillingProcessor.markNextPurchasePaid decides whether the next answered store screen counts as
 * paid, and answerScreen plays that screen's result. Tests that stop the server or point the pay
 * URL elsewhere make the notify fail, which keeps the purchase and brings the retry they then
 * check.
 */
package com.torsatix;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.SPUtil;
import com.torsatix.funsdkoversea.FunSDKOversea;
import com.torsatix.unitylib.UnityBridge;

import gameserver.GameServer;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends GameTestBase {
    /**
     * Product id of every pay call here; markNextPurchasePaid is given the same id.
     */
    private static final String GEM = "fishing.fever.simulator.catching.free.android.gem001";

    @Before
    public void loginAsGuest() {
        UnityBridge.callSDKFun(FunSDKCode.SDK_LOGIN, "");
        view("btn_guest_login").performClick();
    }

    /**
     * Builds the pay JSON by hand, answers the store screen the call started and returns that
     * screen's action, so a caller can check it was the purchase screen.
     */
    private String pay(String orderId, int resultCode) {
        UnityBridge.callSDKFun(FunSDKCode.SDK_PAY, "{\"productId\":\"" + GEM + "\",\"orderId\":\"" + orderId + "\"}");
        return answerScreen(resultCode).getAction();
    }

    /**
     * Pending purchases are stored under the user id; an empty string here means none are kept.
     */
    private String savedPurchases() {
        return SPUtil.getString(FunSDKOversea.This.getUserId());
    }

    @Test
    public void paidPurchaseIsNotifiedAndReachesUnity() throws InterruptedException {
        BillingProcessor.markNextPurchasePaid(GEM);
        assertEquals(BillingProcessor.PURCHASE, pay("A1001", RESULT_OK));
        // A paid, confirmed purchase reaches Unity with both ids; the toast can come later, hence
        // runUntil, and nothing stays saved.
        JSONObject result = awaitMessage(FunSDKCode.PM_ON_PAY_RESULT, 1);
        assertEquals(GEM, result.getString("productId"));
        assertEquals("A1001", result.getString("orderId"));
        runUntil(() -> "Payment successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
        assertEquals("", savedPurchases());
    }

    @Test
    public void unpaidBusyAndBadPaysGoNoFurther() throws InterruptedException {
        UnityBridge.callSDKFun(FunSDKCode.SDK_PAY, "{\"productId\":\"" + GEM + "\",\"orderId\":\"A1\"}");
        // A second pay while the first screen is open is refused with a toast and starts no second
        // screen.
        UnityBridge.callSDKFun(FunSDKCode.SDK_PAY, "{\"productId\":\"" + GEM + "\",\"orderId\":\"A2\"}");
        shadowOf(getMainLooper()).idle();
        assertEquals("A payment is already in progress", ShadowToast.getTextOfLatestToast());
        // Answering OK without markNextPurchasePaid gives the store error code, not a purchase.
        answerScreen(RESULT_OK);
        shadowOf(getMainLooper()).idle();
        assertEquals("Payment failed, code:" + BillingProcessor.BILLING_RESPONSE_RESULT_ERROR, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A cancelled screen fails with the user-cancelled code.
        pay("A3", RESULT_CANCELED);
        shadowOf(getMainLooper()).idle();
        assertEquals("Payment failed, code:" + BillingProcessor.BILLING_RESPONSE_RESULT_USER_CANCELED, ShadowToast.getTextOfLatestToast());

        // Text that is not JSON starts no store screen and saves nothing.
        UnityBridge.callSDKFun(FunSDKCode.SDK_PAY, "not json");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", savedPurchases());
    }

    @Test
    public void setPayUrlMovesTheNotify() throws Exception {
        // The base server is stopped, so the notify can only succeed at the address SDK_PAY_URL
        // sets, two ports up.
        server.stop();
        GameServer other = GameServer.start(GameServer.PORT + 2);
        try {
            UnityBridge.callSDKFun(FunSDKCode.SDK_PAY_URL, "http://localhost:" + (GameServer.PORT + 2));
            BillingProcessor.markNextPurchasePaid(GEM);
            pay("A1002", RESULT_OK);
            assertEquals("A1002", awaitMessage(FunSDKCode.PM_ON_PAY_RESULT, 1).getString("orderId"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void enterGameSendsAKeptPurchaseAgain() throws Exception {
        // With the server down the notify fails: the purchase is saved under the user and nothing
        // reaches Unity.
        server.stop();
        BillingProcessor.markNextPurchasePaid(GEM);
        pay("A1003", RESULT_OK);
        runUntil(() -> "Payment not confirmed yet, it will be retried".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(savedPurchases().contains("A1003"));
        assertTrue(messages(FunSDKCode.PM_ON_PAY_RESULT).isEmpty());

        server = GameServer.start(GameServer.PORT);
        // Entering the game sends the kept purchase again; once confirmed it reaches Unity, a
        // toast says so and the store is emptied.
        UnityBridge.callSDKFun(FunSDKCode.SDK_ENTER_GAME, "{}");
        assertEquals("A1003", awaitMessage(FunSDKCode.PM_ON_PAY_RESULT, 1).getString("orderId"));
        runUntil(() -> "An earlier purchase has been delivered".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("An earlier purchase has been delivered", ShadowToast.getTextOfLatestToast());
        assertEquals("", savedPurchases());
    }

    @Test
    public void aFailedNotifyIsRetriedTenSecondsLater() throws Exception {
        // A wrong path makes the notify fail while the server runs; the good URL is restored
        // before the retry is due.
        UnityBridge.callSDKFun(FunSDKCode.SDK_PAY_URL, "http://localhost:" + GameServer.PORT + "/wrong");
        BillingProcessor.markNextPurchasePaid(GEM);
        pay("A1004", RESULT_OK);
        runUntil(() -> "Payment not confirmed yet, it will be retried".equals(ShadowToast.getTextOfLatestToast()));
        UnityBridge.callSDKFun(FunSDKCode.SDK_PAY_URL, "http://localhost:" + GameServer.PORT);

        // Nine seconds of main-looper time bring nothing and the tenth brings the result, so the
        // retry is posted ten seconds after the failure.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(messages(FunSDKCode.PM_ON_PAY_RESULT).isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("A1004", awaitMessage(FunSDKCode.PM_ON_PAY_RESULT, 1).getString("orderId"));
    }

    @Test
    public void logoutStopsTheRetries() throws IOException, InterruptedException {
        server.stop();
        BillingProcessor.markNextPurchasePaid(GEM);
        pay("A1005", RESULT_OK);
        runUntil(() -> "Payment not confirmed yet, it will be retried".equals(ShadowToast.getTextOfLatestToast()));
        // Logout ends the pending retry, and logging the same guest back in does not restart it.
        UnityBridge.callSDKFun(FunSDKCode.SDK_LOGOUT, "");
        // the same guest is back before the retry was due
        UnityBridge.callSDKFun(FunSDKCode.SDK_LOGIN, "");
        server = GameServer.start(GameServer.PORT);
        // The server is back and the retry time passes, plus a short real sleep for any network
        // thread, yet no result arrives and the purchase stays saved.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertTrue(messages(FunSDKCode.PM_ON_PAY_RESULT).isEmpty());
        assertTrue(savedPurchases().contains("A1005"));
    }
}
