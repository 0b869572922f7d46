// Stand-in for the OneSignal push SDK: init() logs the settings that the builder was given.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        /**
         * Only logs the settings and, unlike the real SDK, registers nothing for push
         * notifications.
         */
        public void init() {
            Log.i("OneSignal", "init for " + context.getPackageName() + ", inFocusDisplaying " + displayOption
                    + ", unsubscribeWhenNotificationsAreDisabled " + unsubscribeWhenDisabled);
        }
    }
}
