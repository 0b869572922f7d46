package com.torsatix;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.login.LoginManager;
import com.torsatix.fish.GameActivity;
import com.torsatix.funsdkcommon.ConfigMgr;
import com.torsatix.funsdkcommon.SPUtil;
import com.torsatix.unitylib.UnityBridge;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as Android does, with the game server stand-in, and plays Unity's part. The
 * SDK's singletons live on across tests, so each test starts from a cleared store and destroys its
 * activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected GameServer server;
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void startGame() throws IOException {
        server = GameServer.start(GameServer.PORT);
        SPUtil.clear(null);
        LoginManager.getInstance().logOut();
        ConfigMgr.setPayUrl("http://localhost:" + GameServer.PORT);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        UnityBridge.initUnityMethodName("FunSDK", "OnSDKMessage");
        UnityBridge.initSDK();
    }

    @After
    public void stopGame() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** The messages that reached Unity with this msgType. */
    protected static List<JSONObject> messages(int msgType) {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
                .map(item -> JSON.parseObject(item.msg.substring(item.msg.indexOf(' ') + 1)))
                .filter(message -> message.getIntValue("msgType") == msgType).collect(Collectors.toList());
    }

    /** Runs the main thread until the condition holds, while the SDK's own threads answer; 5 s at most. */
    protected static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The last message of this msgType once it has reached Unity, or null. */
    protected static JSONObject awaitMessage(int msgType, int count) throws InterruptedException {
        runUntil(() -> messages(msgType).size() >= count);
        List<JSONObject> found = messages(msgType);
        return found.size() >= count ? found.get(found.size() - 1) : null;
    }

    protected View view(String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** The screen that the SDK started for a result returns, with extras given as key, value pairs. */
    protected Intent answerScreen(int resultCode, String... extras) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        for (int i = 0; i + 1 < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }
}
