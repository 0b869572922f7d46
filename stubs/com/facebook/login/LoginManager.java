// Stand-in for the Facebook SDK's sign-in: logInWithReadPermissions starts the sign-in screen
// (action SIGN_IN) for a result. The screen answers with extras: "id", "name", "email", "picture"
// (the avatar's URL), optionally "token" and "expires" (seconds), or "error". A result handed to
// the callback manager makes the current AccessToken and calls onSuccess, or calls onCancel or
// onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    public static final String SIGN_IN = "com.facebook.login.SIGN_IN";
    public static final int REQUEST_CODE = 0xface;
    private static final long DEFAULT_EXPIRES_SECONDS = 60L * 24 * 3600;
    private static final LoginManager instance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(SIGN_IN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Only the token is cleared here. The real LoginManager also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        String userId = data == null ? null : data.getStringExtra("id");
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data != null && data.hasExtra("error")) {
            callback.onError(new FacebookAuthorizationException(data.getStringExtra("error")));
        } else if (userId == null) {
            callback.onError(new FacebookException("the sign-in screen returned no user"));
        } else {
            AccessToken accessToken;
            try {
                JSONObject profile = new JSONObject().put("id", userId)
                        .putOpt("name", data.getStringExtra("name"))
                        .putOpt("email", data.getStringExtra("email"))
                        .put("picture", new JSONObject().put("data", new JSONObject().put("url", data.getStringExtra("picture"))));
                String token = data.hasExtra("token") ? data.getStringExtra("token") : UUID.randomUUID().toString();
                long expires = data.hasExtra("expires") ? Long.parseLong(data.getStringExtra("expires")) : DEFAULT_EXPIRES_SECONDS;
                accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                        new Date(System.currentTimeMillis() + expires * 1000), profile);
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return true;
            }
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}
