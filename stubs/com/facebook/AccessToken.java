// Stand-in for the Facebook SDK's access token: the token that the last sign-in issued, with the
// profile that came with it, kept as the current token until a log-out.
package com.facebook;

import java.util.Date;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expirationTime;
    final JSONObject profile;

    public AccessToken(String token, String applicationId, String userId, Date expirationTime, JSONObject profile) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expirationTime = expirationTime;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expirationTime);
    }
}
