/*
 * Sends one HTTP request per call and returns the response body as text, or a JSON error object
 * from makeError when sending or reading fails. makeHttpRequest first pulls any image_path pair
 * out of the parameters, adds signing parameters chosen by the URL, and sorts the pairs by key. It
 * then sends a POST through a new Apache client, as multipart when an image path is present and
 * form-encoded otherwise, or a GET through the shared OkHttp client with the pairs in the query
 * string. In both cases the response stream lands in the field is, which a second step reads to a
 * string.
 */
package com.brirolia.wtt.transpoters;

import android.content.Context;

import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call opens a fresh stream into this field, and the read step closes it once the body is
 * consumed or its read fails.
 */
public class JSONParser {
    InputStream is = null;
    /**
     * One OkHttp client per parser instance, used only by the GET branch; the POST branch creates
     * a new DefaultHttpClient on every call.
     */
    OkHttpClient client = new OkHttpClient();

    public JSONParser() {
    }

    // Method to make HttpRequest
    public String makeHttpRequest(Context context, String url, String method, List<NameValuePair> details) {
        // Stays null when context is null, so that case returns null rather than an error JSON
        // string.
        String json = null;
        if (context == null) {
            LogUtils.f("context is null, can't make a request to server");
        } else {
            String img = null;
            // The caller's list is changed in place: remove and addAll act on it before sorting.
            if (details != null) {
                for (int i = 0; i < details.size(); i++) {
                    NameValuePair nvp = details.get(i);
                    // Only the first image_path pair is taken out; the break stops the scan, which
                    // also avoids indexing a list that has just shrunk.
                    if (nvp.getName().equals("image_path")) {
                        img =  nvp.getValue();
                        details.remove(nvp);
                        break;
                    }
                }

                // Login, Facebook-login, register and guest-authenticate URLs get generated-key
                // parameters, and the settings URL gets none. Every other URL is signed over the
                // pairs as they stand at this point, which no longer hold image_path.
                if (url.contains("/users/login.php") || url.contains("/users/fblogin.php")
                        || url.contains("/users/register.php") || url.contains("/users/guestauthenticate.php")) {
                    details.addAll(AppUtils.getAdditionalGenerateSignedKeyParams(context));
                } else if (!url.contains("/settings/getsettings.php")) {
                    String strParams = AppUtils.formatParams(details);
                    String signedParams = AppUtils.getWttApiSignedKey(context, strParams);
                    details.addAll(AppUtils.getAdditionalParams(context, signedParams));
                }

                // Sorting comes after the additions, so the added parameters are ordered by key
                // along with the caller's own.
                details = AppUtils.sortByKey(details);
            }

            try {
                if (method.equals(LanaTransporter.POST)) {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url);

                    // img can only be set when details is non-null, so the first check adds
                    // nothing. An empty path falls through to the form-encoded branch and the
                    // image is not sent.
                    if ((details != null) && (img != null) && !img.equals("")) {
                        MultipartEntity entity = new MultipartEntity();

                        Charset chars = Charset.forName("UTF-8");
                        File f = new File(img);
                        FileBody fb = new FileBody(f);
                        // The file goes under the part name "upload", and each remaining pair
                        // becomes a UTF-8 text part under its own name.
                        entity.addPart("upload", fb);
                        for (int i = 0; i < details.size(); i++) {
                            NameValuePair nvp = details.get(i);
                            StringBody sb = new StringBody(nvp.getValue(), chars);
                            entity.addPart(nvp.getName(), sb);
                        }
                        httpPost.setEntity(entity);

                    } else if (details != null) {
                        UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(details, HTTP.UTF_8);
                        httpPost.setEntity(postEntity);
                    }
                    HttpResponse httpresponse = httpClient.execute(httpPost);
                    HttpEntity httpentity = httpresponse.getEntity();
                    is = httpentity.getContent();
                } else if (method.equals(LanaTransporter.GET)) {
                    long time = System.currentTimeMillis();
                    if (details != null) {
                        String paramString = URLEncodedUtils.format(details, HTTP.UTF_8);
                        // The encoded pairs are appended after "?"; with details null the URL is
                        // used unchanged.
                        url += "?" + paramString;
                    }
                    Request request = new Request.Builder().url(url).build();

                    is = client.newCall(request).execute().body().byteStream();
                    time = System.currentTimeMillis() - time;
                    LogUtils.f("ALL TIME = " + time);
                } else {
                    // Any method string other than the two constants returns the -1005 error JSON
                    // without sending anything.
                    return makeError(context, LanaTransporter.ERROR_REQUEST_METHOD_INVALID);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return makeError(context, LanaTransporter.ERROR_UNSUPPORTED_ENCODING);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return makeError(context, LanaTransporter.ERROR_CLIENT_PROTOCOL);
            } catch (Exception e) {
                e.printStackTrace();
                return makeError(context, LanaTransporter.ERROR_IO);
            }
            try {
                // The reader buffer holds 8 chars. readLine drops line terminators and each line
                // gets "\n" back, so a body "a\r\nb" comes out as "a\nb\n".
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, HTTP.UTF_8), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                json = sb.toString();
            } catch (Exception e) {
                LogUtils.f("Buffer error converting result " + e.toString());
                try {
                    // The stream is closed on the failure path too; a failure while closing is
                    // only printed.
                    is.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
                return makeError(context, LanaTransporter.ERROR_READ_BUFFER);
            }
        }
        return json;
    }

    /**
     * Builds {"status": error, "message": ..., "result": ""}, for example status -1003 with the
     * ERROR_IO text from getMsgError; a JSONException is printed and the partly filled object is
     * returned.
     */
    public String makeError(Context context, int error) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("status", error);
            jo.put("message", LanaTransporter.getMsgError(context, error));
            jo.put("result", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
