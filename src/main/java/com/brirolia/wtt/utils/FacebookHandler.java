package com.brirolia.wtt.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;

/**
 * Facebook profile lookup and sharing for one activity.
 */
public class FacebookHandler {

    private Activity mActivity;

    public FacebookHandler(Activity activity) {
        mActivity = activity;
    }

    /**
     * @param callbackManager the one the caller forwards its onActivityResult to. Nothing here
     * reports through it: the profile lookup answers its own callback and sharing gives no result.
     */
    public FacebookHandler(Activity activity, CallbackManager callbackManager) {
        this(activity);
    }

    /**
     * Asks the Graph API for the signed-in user's id, name and email. The callback runs on the
     * main thread; its object is null when the request failed.
     */
    public void getInfo(AccessToken accessToken, GraphRequest.GraphJSONObjectCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, callback);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shares the link with its title and content through the apps that take text. A chooser gives
     * back no result, so onSuccess (with the link) means the chooser opened; onError means no app
     * can share.
     */
    public void shareOnlyContent(String title, String content, String link, IShareDone shareDone) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        String text = (content == null || content.length() == 0) ? link : content + "\n" + link;
        share.putExtra(Intent.EXTRA_TEXT, text);
        try {
            mActivity.startActivity(Intent.createChooser(share, "Chia sẻ bài viết"));
            shareDone.onSuccess(link);
        } catch (ActivityNotFoundException e) {
            shareDone.onError(e.toString());
        }
    }

    public interface IShareDone {
        public void onSuccess(String result);

        public void onCancel();

        public void onError(String error);
    }
}
