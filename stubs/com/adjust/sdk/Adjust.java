// Stand-in for the Adjust SDK: a tracked event is written to the Android log under "Adjust".
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event.eventToken + " callbackId " + event.callbackId);
    }
}
