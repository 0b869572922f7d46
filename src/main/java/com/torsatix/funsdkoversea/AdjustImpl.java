/*
 * Singleton that forwards named events to the Adjust SDK, tagging each one with an optional
 * callback id taken from the event's JSON payload. init stores the first Activity only, and
 * trackEvent does not use it.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSONObject;
import com.torsatix.funsdkcommon.LogUtil;

public class AdjustImpl {

    private static AdjustImpl instance = new AdjustImpl();

    public static AdjustImpl getInstance() {
        return  instance;
    }

    private Activity _context = null;

    public void init(Activity context){
        if(_context != null){
            return;
        }

        _context = context;
    }


    public void trackEvent(String eventId,JSONObject obj){
        AdjustEvent adjustEvent = new AdjustEvent(eventId);

        // fastjson returns null for a missing "id" key, and the event is then sent without a
        // callback id; obj itself must not be null.
        String callbackId = obj.getString("id");
        if(callbackId != null){
            adjustEvent.setCallbackId(callbackId);
            LogUtil.w("trackEvent, Adjust, callId:" + callbackId);
        }
        LogUtil.w("trackEvent, Adjust, eventId:" + eventId);
        Adjust.trackEvent(adjustEvent);
    }

    public void onDestroy(){
        this._context = null;
    }
}
