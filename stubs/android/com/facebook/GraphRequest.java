package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request (no registry serves the Facebook SDK): /me answers with the stand-in account's id, name and email.
 */
public class GraphRequest {
    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Answers on the main looper. The "fields" parameter (comma-separated) picks the fields;
     * without it id and name come back, as from the Graph API. A token other than the current one
     * gets an error and a null object.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (mAccessToken == null || current == null || !current.getToken().equals(mAccessToken.getToken())) {
                    mCallback.onCompleted(null, new GraphResponse(new FacebookException("Invalid OAuth access token.")));
                    return;
                }
                String fields = mParameters == null ? null : mParameters.getString("fields");
                if (fields == null) {
                    fields = "id,name";
                }
                JSONObject object = new JSONObject();
                try {
                    for (String field : fields.split(",")) {
                        field = field.trim();
                        if (field.equals("id")) {
                            object.put("id", StandInAccount.getId());
                        } else if (field.equals("name")) {
                            object.put("name", StandInAccount.getName());
                        } else if (field.equals("email")) {
                            object.put("email", StandInAccount.getEmail());
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                mCallback.onCompleted(object, new GraphResponse(null));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
