/*
 * Holds the integer codes that the game and the SDK pass between them: commands from the game,
 * messages pushed back to it, login types and a request code. Groups reuse small numbers; for
 * instance, LT_GOOGLE and SDK_LOGOUT are both 1, so a code only has meaning together with its
 * group.
 */
package com.torsatix.funsdkcommon;

public class FunSDKCode
{
    // game command
    public static final int SDK_LOGIN = 0;
    public static final int SDK_LOGOUT = 1;
    public static final int SDK_USER_CENTER = 2;
    public static final int SDK_PAY = 3;
    public static final int SDK_OPENURL = 4;
    public static final int SDK_GET_DEVICE_NO = 5;
    public static final int SDK_GET_INFO = 6;
    public static final int SDK_BIND_FACEBOOK = 7;
    public static final int SDK_BIND_GOOGLE = 8;
    public static final int SDK_BIND_GAMECENTER = 9;
    public static final int SDK_SWITCH_ACCOUNT = 10;
    public static final int SDK_ENTER_GAME = 11;
    public static final int SDK_PAY_URL = 12;
    public static final int SDK_BIND_SUCCESS = 13;

    /**
     * Tracking commands start at 23, which leaves 14 to 22 unassigned in the command group.
     */
    public static final int SDK_TRACK_ADJUST = 23;
    public static final int SDK_TRACK_GA = 24;
    public static final int SDK_TRACK_FIREBASE = 25;
    // push command
    public static final int PM_ON_INIT_SUCCESS = 1000;
    public static final int PM_ON_LOGIN = 1001;
    public static final int PM_ON_LOGOUT = 1002;
    public static final int PM_ON_NETWORK = 1003;
    public static final int PM_ON_PAY_RESULT = 1004;
    public static final int PM_ON_BIND_ACCOUNT = 1005;

    /**
     * The back-button and icon messages sit apart from the other push messages, at 1020 and 1021.
     */
    public static final int PM_ON_BACK_PRESSS = 1020;

    public static final int PM_FACEBOOK_ICON = 1021;
    // login type
    public static final int LT_GOOGLE = 1;
    public static final int LT_FACEBOOK = 2;
    public static final int LT_GAMECENTER = 3;
    public static final int LT_GUEST = 4;

    /**
     * A separate request code, 101, distinct from every command and message value above.
     */
    public static final int REQ_GOOGLE_LOGIN = 101;


}
