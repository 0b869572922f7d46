import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torsatix.fish.GameActivity;
import com.torsatix.unitylib.UnityBridge;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: GameActivity under Robolectric with the game server stand-in on localhost, and Unity's
 * part played from a calls file (-Dcalls, default example/sample.calls), one line each:
 * <pre>
 *   &lt;type&gt; &lt;args&gt;          UnityBridge.callSDKFun(type, args); its return is printed
 *   tap &lt;view id name&gt;      a click on that view
 *   back                    the back key is pressed and released
 *   answer key=value ...    the started sign-in or store screen returns OK with these extras
 *   cancel                  the started screen returns cancelled
 *   wait &lt;seconds&gt;         the clock moves on
 * </pre>
 * After each line it prints what reached Unity, the toasts, a screen started for a result and the
 * views that show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The stand-ins' log tags whose lines are printed, Unity's first. */
    private static final List<String> TAGS = Arrays.asList(UnityPlayer.TAG, "Adjust", "GameAnalytics",
            "FirebaseAnalytics", "AppsFlyer", "OneSignal");
    private int logs;
    private String pageLoaded;
    private int toasts;
    private Object screen;
    private String shown = "";

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start(GameServer.PORT);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            // a device has an id of its own
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        }
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        System.out.println("started " + activity.getClass().getName() + " (" + activity.getPackageName() + ")");
        UnityBridge.initUnityMethodName("FunSDK", "OnSDKMessage");
        UnityBridge.initSDK();
        report(activity);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/sample.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            ShadowActivity shadow = shadowOf(activity);
            switch (words[0]) {
                case "tap":
                    activity.findViewById(activity.getResources().getIdentifier(rest, "id", activity.getPackageName())).performClick();
                    break;
                case "back":
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "answer":
                case "cancel":
                    Intent data = new Intent();
                    for (String pair : rest.split(" ")) {
                        if (pair.contains("=")) {
                            data.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                        }
                    }
                    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                            words[0].equals("answer") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                    break;
                case "wait":
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                    break;
                default:
                    System.out.println("return: \"" + UnityBridge.callSDKFun(Integer.parseInt(words[0]), rest) + "\"");
            }
            report(activity);
        }
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Lets the main thread and the SDK's own threads run, then prints what changed. */
    private void report(Activity activity) throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        for (; logs < items.size(); logs++) {
            ShadowLog.LogItem item = items.get(logs);
            if (TAGS.contains(item.tag)) {
                System.out.println((item.tag.equals(UnityPlayer.TAG) ? "unity" : item.tag) + ": " + item.msg);
            }
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
        if (next != null && next != screen) {
            System.out.println("screen: " + next.intent.getAction() + " " + next.intent.getExtras());
        }
        screen = next;
        // as a device's web engine does: a loaded page reports its progress and adds to the history
        WebView web = activity.findViewById(activity.getResources().getIdentifier("funsdk_webview_view", "id", activity.getPackageName()));
        if (web != null) {
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(pageLoaded)) {
                pageLoaded = url;
                shadowOf(web).pushEntryToHistory(url);
            }
            shadowOf(getMainLooper()).idle();
        }
        String nowShown = shownViews(activity.getWindow().getDecorView());
        if (!nowShown.equals(shown)) {
            shown = nowShown;
            System.out.println("shown:" + shown);
        }
    }

    private static String shownViews(View view) {
        StringBuilder names = new StringBuilder();
        if (view.isShown() && view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            names.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof WebView) {
                names.append("(").append(((WebView) view).getUrl()).append(")");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                names.append("(").append(((TextView) view).getText()).append(")");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names.append(shownViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return names.toString();
    }
}
