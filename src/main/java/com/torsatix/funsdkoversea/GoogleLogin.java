/*
 * Signs the player in with Google and forwards the account to the game as a JSON message through
 * IFunSDKCallBack. init builds a GoogleSignInClient that asks for an ID token for the configured
 * OAuth client id and for the email. startLogin opens the sign-in screen, whose result returns
 * through onActivityResult. autoLogin and bindAccount first try the last signed-in account and
 * then a silent sign-in. Every path ends in handleTask or handleSignInResult, where
 * _isBindAccount, set by the entry method, decides between a login message and a bind message.
 */
package com.torsatix.funsdkoversea;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.torsatix.funsdkcommon.ConfigMgr;
import com.torsatix.funsdkcommon.FunSDKCode;
import com.torsatix.funsdkcommon.FunUtils;
import com.torsatix.funsdkcommon.IFunSDKCallBack;
import com.torsatix.funsdkcommon.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLogin {

    private static final String TAG = "GoogleLogin:";
    private final static GoogleLogin instance = new GoogleLogin();

    private GoogleLogin() {
    }

    public static GoogleLogin getInstance() {
        return instance;
    }

    //Google api client
    private GoogleSignInClient _googleSignInClient;
    private Activity _context;
    private IFunSDKCallBack _callback;
    /**
     * Server client id, read from ConfigMgr in init, for which the ID token is requested.
     */
    private String _clientId = "";

    public void init(Activity activity, IFunSDKCallBack callback) {
        // A second call is ignored until onDestroy clears _context.
        if (null != _context)
            return;

        _context = activity;
        _callback = callback;

        _clientId = ConfigMgr.getGoogleOauthClientId();

        LogUtil.i(TAG + ",google_client_id:" + _clientId);

        // Validation only logs a bad suffix; init goes on with the id as it was read.
        validateServerClientID();
        // Configure Google Sign In
        GoogleSignInOptions gso;
        // _isGameSignin chooses the Games sign-in defaults over the plain ones; both ask for the
        // same ID token and email.
        if(_isGameSignin) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(_clientId)
                .requestEmail()
                .build();
        } else {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(_clientId)
                    .requestEmail()
                    .build();
        }
        _googleSignInClient = GoogleSignIn.getClient(_context, gso);
    }

    public void startLogin() {
        // Does nothing before init or after onDestroy, since both leave the client null.
        if(null == _googleSignInClient)
            return;
        _isBindAccount = false;
        //Start sign in
        LogUtil.i(TAG + "goole start funsdk_login");
        Intent signInIntent = _googleSignInClient.getSignInIntent();
        // The result arrives in the activity's onActivityResult under REQ_GOOGLE_LOGIN, and the
        // activity must forward it to this class.
        _context.startActivityForResult(signInIntent, FunSDKCode.REQ_GOOGLE_LOGIN);
    }

    private boolean _isGameSignin = false;
    /**
     * Each entry point sets this before any result arrives, so a result is always read under the
     * mode of the latest call.
     */
    private boolean _isBindAccount = false;

    public void bindAccount() {
        if(null == _googleSignInClient)
            return;
        _isBindAccount = true;
        // A cached account is reported at once. Otherwise silentSignIn tries to sign in without
        // UI, and its outcome, failure included, reaches handleTask.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(_context);
        if (null != account) {
            handleSignInResult(account);
        } else {
            _googleSignInClient.silentSignIn()
                    .addOnCompleteListener(_context, new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            handleTask(task);
                        }
                    });
        }
    }

    public void autoLogin() {
        // Same steps as bindAccount but reports a login, so a failed silent sign-in makes
        // handleTask show the login panel again.
        if(null == _googleSignInClient)
            return;
        _isBindAccount = false;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(_context);
        if (null != account) {
            handleSignInResult(account);
        } else {
            _googleSignInClient.silentSignIn()
                    .addOnCompleteListener(_context, new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                            handleTask(task);
                        }
                    });
        }
    }

    /**
     * On ApiException, as for a Facebook error, the login error toast shows and, unless binding,
     * the login panel shows again.
     */
    private void handleTask(@NonNull Task<GoogleSignInAccount> task) {
        // getResult throws ApiException when the task failed, which includes the user cancelling
        // the sign-in screen.
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            LogUtil.i("GoogleSignInAccount: " + account);
            handleSignInResult(account);
        } catch (ApiException e) {
            LogUtil.e(TAG + ":ApiException:" + e);
            FunUtils.showToast(R.string.str_fun_sdk_login_error);
            if(!_isBindAccount) {
                FunSDKOversea.This.showLoginPanel(false);
            }
        }
    }

    private void handleSignInResult(GoogleSignInAccount account) {
        // Login and bind send the same fields; only msgType differs. The game gets the callback
        // first, and then FunSDKOversea records a Google login with the account id, even when
        // binding.
        JSONObject msgJson = new JSONObject();
        try {
            if(_isBindAccount) {
                msgJson.put("msgType", FunSDKCode.PM_ON_BIND_ACCOUNT);//绑定Google账号
            } else {
                msgJson.put("msgType", FunSDKCode.PM_ON_LOGIN);//登录
            }
            msgJson.put("userName", account.getEmail() + "::1");
            msgJson.put("userId", account.getId());
            msgJson.put("token", account.getIdToken());

            msgJson.put("loginType", FunSDKCode.LT_GOOGLE);
            LogUtil.i(TAG + ",google funsdk_login result, userId:" + account.getId());

            _callback.invoke(msgJson.toString());

            FunSDKOversea.This.onLoginSuccess(FunSDKCode.LT_GOOGLE, account.getId());

        } catch (JSONException e) {
            LogUtil.e(TAG + ":JSONObject:", e);
        }
    }

    private void logout() {
        // Sends PM_ON_LOGOUT once sign-out completes, whether or not it succeeded, since the
        // listener never checks the task.
        if(null == _googleSignInClient)
            return;
        _googleSignInClient.signOut()
                .addOnCompleteListener(_context, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        JSONObject msgJson = new JSONObject();
                        try {
                            msgJson.put("msgType", FunSDKCode.PM_ON_LOGOUT);//登出
                            _callback.invoke(msgJson.toString());
                        } catch (JSONException e) {
                            LogUtil.e(TAG + ":JSONObject:", e);
                        }
                    }
                });
    }

    private void revokeAccess() {
        if(null == _googleSignInClient)
            return;
        // Revokes access with no message to the game once it completes.
        _googleSignInClient.revokeAccess()
                .addOnCompleteListener(_context, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
    }

    /**
     * Activity result 回调需要每个SDK的 activity 中调用此回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the activity can forward every result here.
        LogUtil.i(TAG + "google on ActivityResult:" + requestCode);
        if (requestCode == FunSDKCode.REQ_GOOGLE_LOGIN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleTask(task);
        }
    }

    public void onDestroy() {
        // Clearing the client makes every entry point a no-op until init runs again.
        _context = null;
        _googleSignInClient = null;
    }

    private void validateServerClientID() {
        // Only logs when the trimmed id lacks the suffix that Google OAuth client ids carry; it
        // never stops init.
        String suffix = ".apps.googleusercontent.com";
        if (!_clientId.trim().endsWith(suffix)) {
            String message = TAG + "Invalid server client ID in strings.xml, must end with " + suffix;
            LogUtil.e(message);
        }
    }
}
