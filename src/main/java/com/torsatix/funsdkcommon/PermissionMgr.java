/*
 * Wraps Android runtime permission requests around one stored Activity, keeping at most one
 * callback per request code. requestPermission stores the callback and asks the system. The host
 * must forward its onRequestPermissionsResult here; that method fires the callback once and passes
 * any denied permissions to a retry step. The retry shows a rationale dialog using the strings
 * from setDialogString. init must run first, and it also drops any pending callbacks.
 */
package com.torsatix.funsdkcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PermissionMgr {

    /**
     * Used for every check, request and dialog; requestPermission and the retry return early while
     * it is null.
     */
    private static Activity _ctx = null;
    private static String mPrefix = "PermissionMgr:";
    private static Map<Integer, CallBack> _cbs = new HashMap<Integer, CallBack>();

    private static String tipTitle = "";
    private static String tipContent = "";
    private static String tipButtonOK = "";

    public static void init(Activity context) {
        _ctx = context;
        _cbs.clear();
    }

    public static void setDialogString(String title,String content,String okButton){
        tipTitle=title;
        tipContent=content;
        tipButtonOK=okButton;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        CallBack cb = _cbs.get(requestCode);

        List<String> reGrantPermissions=new LinkedList<String>();
        // grantResults is read at the same index as permissions. The callback fires at the first
        // grant and is then cleared, so it runs at most once: permissions A and B with results
        // GRANTED and DENIED call it for A and retry B with no callback.
        for(int i=0;i<permissions.length;i++){
        if(grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
            if (cb != null){
                cb.call();
                _cbs.remove(requestCode);
                cb = null;
            }
        } else{
            reGrantPermissions.add(permissions[i]);
        }
        }


        // The still-unfired callback, if any, moves to the retry, which stores it again under the
        // same request code.
        if(reGrantPermissions.size()>0){
            _cbs.remove(requestCode);
            requestPermissionAgain(reGrantPermissions.toArray(new String[reGrantPermissions.size()]),requestCode,cb);
        }
    }

    /**
     * Asks for the ungranted permissions under request code 0 with no callback; null or empty
     * input asks for nothing.
     */
    public static void reqNeccessaryPermission(String[] permissions) {
        if((permissions == null)||(permissions.length <= 0)){
            return;
        }
        List<String> requestPermissions = new LinkedList<String>();
        for(String permiss : permissions){
            int ret = ContextCompat.checkSelfPermission(_ctx, permiss);
            if(ret != PackageManager.PERMISSION_GRANTED){
                requestPermissions.add( permiss );
            }
        }
        String[] reqs = new String[requestPermissions.size()];
        reqs = requestPermissions.toArray(reqs);
        ActivityCompat.requestPermissions(_ctx, reqs, 0);
    }

    @FunctionalInterface
    public interface CallBack{
        void call();
    }

    /**
     * An already granted permission returns without storing or calling cb.
     */
    public static void requestPermission(String permission,int requestCode, CallBack cb){
        if(_ctx == null){
            return;
        }
        int ret = ContextCompat.checkSelfPermission(_ctx, permission);
        if(ret != PackageManager.PERMISSION_GRANTED){
            if(cb != null){
                _cbs.put(requestCode, cb);
            }
            ActivityCompat.requestPermissions(_ctx, new String[]{permission}, requestCode);
        }
    }
    /**
     * The first denied permission that warrants a rationale opens a single dialog and stops the
     * loop; its OK button re-requests the whole denied set under the same code. If none qualifies,
     * nothing is requested and cb stays stored.
     */
    private static void requestPermissionAgain(final String[] permissions,final int requestCode, CallBack cb){
                    if(_ctx == null){
                    return;
                    }

                if(cb != null){
                    _cbs.put(requestCode, cb);
                }

                for(final String permission:permissions){
                if(ActivityCompat.shouldShowRequestPermissionRationale(_ctx, permission))
                {
                    new AlertDialog.Builder(_ctx)
                            .setTitle(tipTitle)
                            .setMessage(tipContent)
                            .setPositiveButton(tipButtonOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ActivityCompat.requestPermissions(_ctx, permissions, requestCode);
                                }
                            })
                            .show();
                    break;
                }
                }

    }
}
