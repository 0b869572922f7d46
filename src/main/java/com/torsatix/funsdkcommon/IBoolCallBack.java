package com.torsatix.funsdkcommon;

/**
 * Receives whether a request succeeded.
 */
public interface IBoolCallBack {
    void invoke(boolean success);
}
