package com.facebook;

/**
 * Stand-in for the Facebook SDK's result callback (no registry serves the Facebook SDK): how a login reports back.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
