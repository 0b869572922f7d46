// Stand-in for the Unity engine's player: each message sent to a game object is written to the
// Android log under the tag TAG, where the start and the tests read what reached Unity.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + " " + message);
    }
}
