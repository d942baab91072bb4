/*
 * Holds the shared error codes and method names for HTTP calls, and runs JSONParser requests off
 * the main thread through an AsyncTask that hands the result string to a callback. A caller fills
 * a GetPostParam and executes GetPostAsyncTask with it. getMsgError maps the negative codes to the
 * localized text that JSONParser.makeError puts in its error JSON.
 */
package com.brirolia.wtt.transpoters;

import android.content.Context;
import android.os.AsyncTask;

import com.brirolia.webtretho.R;

import java.util.List;

import org.apache.http.NameValuePair;

public class LanaTransporter {
    /**
     * The five codes run from -1001 to -1005 and each has a matching case in getMsgError.
     */
    public static final int ERROR_UNSUPPORTED_ENCODING = -1001;
    public static final int ERROR_CLIENT_PROTOCOL = -1002;
    public static final int ERROR_IO = -1003;
    public static final int ERROR_READ_BUFFER = -1004;
    public static final int ERROR_REQUEST_METHOD_INVALID = -1005;
    /**
     * JSONParser compares the method with equals, so callers must pass these exact uppercase
     * strings.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";

    public static class GetPostAsyncTask extends
            AsyncTask<GetPostParam, Integer, String> {
        GetPostParam param;
        GetPostDone callback;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(GetPostParam... params) {
            // With no parameters the result is null and callback stays unset, so onPostExecute
            // calls nothing.
            if (params.length == 0) {
                return null;
            }
            param = params[0];
            callback = param.callback;
            JSONParser jsonparser = new JSONParser();
            return jsonparser.makeHttpRequest(param.context, param.url,
                    param.method, param.kvps);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread; the result is response text, a JSON error string, or null.
            if (callback != null) {
                callback.onGetDone(result);
            }
        }
    }

    public static class GetPostParam {
        public Context context = null;
        public String url = null;
        public String method = null;
        public List<NameValuePair> kvps = null;
        public GetPostDone callback = null;

        public GetPostParam(Context context) {
            this.context = context;
        }
    }

    public interface GetPostDone {
        public void onGetDone(String result);
    }

    /**
     * Codes outside the five constants give an empty message.
     */
    public static String getMsgError(Context context, int error) {
        String msg = "";

        switch (error) {
            case ERROR_UNSUPPORTED_ENCODING:
                msg = context.getString(R.string.error_msg_1);
                break;
            case ERROR_CLIENT_PROTOCOL:
                msg = context.getString(R.string.error_msg_2);
                break;
            case ERROR_IO:
                msg = context.getString(R.string.error_msg_3);
                break;
            case ERROR_READ_BUFFER:
                msg = context.getString(R.string.error_msg_4);
                break;
            case ERROR_REQUEST_METHOD_INVALID:
                msg = context.getString(R.string.error_msg_5);
                break;
        }

        return msg;
    }
}
