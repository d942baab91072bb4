package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInAccount;

import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's login manager (no registry serves the Facebook SDK): signs in the one account of StandInAccount without any UI.
 */
public class LoginManager {
    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * The last registered callback gets the login results.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * Signs in the stand-in account with a new token. On the main looper the token becomes the
     * current one and the registered callback gets onSuccess. The permissions are all granted.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), StandInAccount.getId());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                if (mCallback != null) {
                    mCallback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
