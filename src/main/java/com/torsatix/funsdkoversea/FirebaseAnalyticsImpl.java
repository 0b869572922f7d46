/*
 * Singleton that sends named events to Firebase Analytics, turning the fields of a fastjson object
 * into event parameters. init takes effect once, until onDestroy clears the context, and
 * trackEvent returns early while no analytics instance is held.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.torsatix.funsdkcommon.LogUtil;

public class FirebaseAnalyticsImpl {



    private static FirebaseAnalyticsImpl instance = new FirebaseAnalyticsImpl();

    public static FirebaseAnalyticsImpl getInstance() {
        return  instance;
    }

    private Activity _context = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    public void init(Activity context)
    {
        if(_context != null){
            return;
        }
        _context = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(_context);
    }


    public void trackEvent(String eventName, JSONObject data){
        if(mFirebaseAnalytics == null) return;

        Bundle bundle = new Bundle();
        try {
            // Each value's runtime type picks the Bundle method. Values of any other type, such as
            // Double or nested objects, are logged and left out, and the event is still sent with
            // the remaining parameters.
            for(String key:data.keySet()){
                Object obj = data.get( key);

                if(obj instanceof Boolean)
                {
                    bundle.putBoolean(key,(Boolean) obj);
                }
                else if(obj instanceof Float)
                {
                    bundle.putFloat(key,(Float) obj);
                }
                else if(obj instanceof Integer)
                {
                    bundle.putInt(key,(Integer) obj);
                }
                else if(obj instanceof Long)
                {
                    bundle.putLong(key, (Long) obj);
                }
                else if(obj instanceof String)
                {
                    bundle.putString(key,(String) obj);
                }
                else
                {
                    LogUtil.e( "data type is not supproted");
                }
            }
        }
        catch (JSONException e){
            LogUtil.e(e.toString());
        }
        LogUtil.w("trackEvent, FirebaseAnalytics eventId:" + eventName);

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }


    /**
     * Clearing both fields makes trackEvent a no-op and lets a later init set everything up again.
     */
    public void onDestroy(){
        _context = null;
        mFirebaseAnalytics = null;
    }
}
