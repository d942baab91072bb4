package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token (no registry serves the Facebook SDK): a token string for the signed-in stand-in account, kept as the current token until logout.
 */
public class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * @return the token of the last login, or null when signed out
     */
    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }
}
