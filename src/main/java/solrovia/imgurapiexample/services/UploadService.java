/*
 * Sends one Upload's file, with its optional title and description, as a multipart POST in
 * doInBackground, parses the JSON reply with Gson and passes the result to the listener in
 * onPostExecute. On every path the listener gets a non-null ImageResponse. The HTTP status read
 * before any later failure is carried into the failure reply. As an AsyncTask, each instance runs
 * one upload.
 */
package solrovia.imgurapiexample.services;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import solrovia.imgurapiexample.imgurmodel.ImageResponse;
import solrovia.imgurapiexample.imgurmodel.Upload;
import solrovia.imgurapiexample.utils.aLog;

/**
 * Uploads one image as multipart/form-data off the UI thread and hands the host's reply to the
 * listener on the UI thread. A failed upload is reported as a response with success false.
 */
public class UploadService extends AsyncTask<Void, Void, ImageResponse> {
    public static final String TAG = UploadService.class.getSimpleName();

    public static final String UPLOAD_URL = "http://upload.forum.example/upload";

    private Upload mUpload;
    private OnImageUploadedListener mListener;

    public UploadService(Upload upload, OnImageUploadedListener listener) {
        mUpload = upload;
        mListener = listener;
    }

    @Override
    protected ImageResponse doInBackground(Void... params) {
        // Stays 0 until a status line has been read, so a failure reply with status 0 means no
        // HTTP reply came back.
        int status = 0;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(UPLOAD_URL);

            // The file goes in the "image" part; title and description are sent only when set.
            MultipartEntity entity = new MultipartEntity();
            // UTF-8 text parts keep non-ASCII titles and descriptions intact.
            Charset chars = Charset.forName("UTF-8");
            // FileBody reads the file while the request is written, so a missing file throws
            // inside execute and lands in the catch.
            entity.addPart("image", new FileBody(mUpload.image));
            if (mUpload.title != null) {
                entity.addPart("title", new StringBody(mUpload.title, chars));
            }
            if (mUpload.description != null) {
                entity.addPart("description", new StringBody(mUpload.description, chars));
            }
            httpPost.setEntity(entity);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            status = httpResponse.getStatusLine().getStatusCode();
            // The body is read whatever the status code, so an error reply with a JSON body is
            // still parsed.
            String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

            // Gson gives null for an empty body and throws on a body that is not JSON; both end in
            // failure(status).
            ImageResponse imageResponse = new Gson().fromJson(body, ImageResponse.class);
            if (imageResponse != null) {
                // success and status here come from the reply body, not from the HTTP status line.
                return imageResponse;
            }
            aLog.w(TAG, "Empty reply from " + UPLOAD_URL);
        } catch (Exception e) {
            aLog.w(TAG, "Upload failed: " + e.toString());
        }
        return failure(status);
    }

    @Override
    protected void onPostExecute(ImageResponse imageResponse) {
        // With no listener the result is dropped.
        if (mListener != null) {
            mListener.onImageUploaded(imageResponse);
        }
    }

    /**
     * data stays null, so a listener must check success before reading data.link.
     */
    private ImageResponse failure(int status) {
        ImageResponse imageResponse = new ImageResponse();
        imageResponse.success = false;
        imageResponse.status = status;
        return imageResponse;
    }
}
