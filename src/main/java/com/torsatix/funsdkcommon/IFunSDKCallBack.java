package com.torsatix.funsdkcommon;

/**
 * Receives the SDK's messages to the game, each a JSON string with a msgType.
 */
public interface IFunSDKCallBack {
    void invoke(String message);
}
