package com.torsatix.funsdkcommon;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives the JSON answer of an account server request.
 */
public interface INetCallBack {
    void invoke(JSONObject response);
}
