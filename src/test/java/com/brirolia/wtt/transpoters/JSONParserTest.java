/*
 * Runs JSONParser.makeHttpRequest against a local HttpServer that echoes back the raw query string
 * and the form body as JSON, so each test reads exactly what the parser sent. Before each test,
 * startEcho opens the server on a free port and stores the client id, access token and secret that
 * the expected values below are built from; stopEcho closes it after the test. The tests cover a
 * signed post path, an account path, the settings path, and the error replies for a refused
 * connection and an unknown method.
 */
package com.brirolia.wtt.transpoters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The extra params and signature JSONParser adds per path, and its error replies. */
@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
    private HttpServer echo;
    private String base;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startEcho() throws Exception {
        // Answers with what it was sent: the query string and the form body.
        echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the whole request body before replying; the loop ends once read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            String query = exchange.getRequestURI().getRawQuery();
            byte[] reply;
            try {
                // A missing query string is echoed as "", so a request with no query can be
                // checked with assertEquals against "".
                reply = new JSONObject().put("query", query == null ? "" : query)
                        .put("body", body.toString("UTF-8")).toString().getBytes(StandardCharsets.UTF_8);
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
            // The exact length is sent, so the parser gets a fixed-length reply.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        echo.start();
        base = "http://127.0.0.1:" + echo.getAddress().getPort() + "/api/3.1.1/";
        // The parser reads these three values from prefs, and the expected values below use them
        // verbatim.
        PrefsUltis.saveToPrefs(context, "KEY_API_CLIENT_ID", "client-1");
        PrefsUltis.saveToPrefs(context, "KEY_API_ACCESS_TOKEN", "token-1");
        PrefsUltis.saveToPrefs(context, "KEY_API_SECRET_ID", "secret-1");
    }

    @After
    public void stopEcho() {
        echo.stop(0);
    }

    private JSONObject send(String path, String method, List<NameValuePair> params) throws Exception {
        // The parser returns a string, either the echoed JSON or its own error object with status,
        // message and result.
        return new JSONObject(new JSONParser().makeHttpRequest(context, base + path, method, params));
    }

    @Test
    public void otherPathsAreSignedOverTheSortedCallerParamsWithoutImagePath() throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("title", "xin chào"));
        // An empty image_path appears neither in the expected body nor in the signed string.
        params.add(new BasicNameValuePair("image_path", ""));
        params.add(new BasicNameValuePair("content", "a&b"));
        String body = send("/posts/newpost.php", LanaTransporter.POST, params).getString("body");

        // The caller's params, sorted by name and form-encoded: "a&b" becomes a%26b, the space
        // becomes "+", and "à" becomes its UTF-8 bytes %C3%A0.
        String signed = "content=a%26b&title=xin+ch%C3%A0o";
        // api_sig is the MD5 of the signed string with the secret appended. The whole body is in
        // name order: api_c, api_s, api_sig and api_v sort before content and title.
        assertEquals("api_c=client-1&api_s=token-1&api_sig=" + AppUtils.MD5(signed + "secret-1")
                + "&api_v=3.1.1&" + signed, body);
    }

    @Test
    public void accountPathsGetClientParamsAndNoSignature() throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", "lan"));
        String body = send("/users/login.php", LanaTransporter.POST, params).getString("body");

        // The app name is form-encoded, so each space is sent as "+".
        assertTrue(body.contains("clientname=" + context.getString(R.string.app_name).replace(' ', '+')));
        assertTrue(body.contains("platformname=android"));
        // The unique id differs per device, so only the key is checked.
        assertTrue(body.contains("uniqueid="));
        // No api_ param means this path gets neither the credentials nor a signature.
        assertFalse(body.contains("api_"));
    }

    @Test
    public void settingsGetsNoExtraParams() throws Exception {
        // A GET with no caller params must reach the server with an empty query.
        JSONObject reply = send("/settings/getsettings.php", LanaTransporter.GET, new ArrayList<NameValuePair>());
        assertEquals("", reply.getString("query"));
    }

    @Test
    public void errorsComeBackInTheReplyShape() throws Exception {
        int closedPort;
        // Binding to a free port and closing it leaves a port that is very likely closed, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        JSONParser parser = new JSONParser();
        JSONObject io = new JSONObject(parser.makeHttpRequest(context, "http://127.0.0.1:" + closedPort + "/x",
                LanaTransporter.GET, new ArrayList<NameValuePair>()));
        // A refused connection comes back as ERROR_IO with the error_msg_3 text and an empty
        // result, in the same keys as a server reply.
        assertEquals(LanaTransporter.ERROR_IO, io.getInt("status"));
        assertEquals(context.getString(R.string.error_msg_3), io.getString("message"));
        assertEquals("", io.getString("result"));

        // A method other than GET or POST is reported as ERROR_REQUEST_METHOD_INVALID in the same
        // reply shape.
        JSONObject method = new JSONObject(parser.makeHttpRequest(context, base + "/x", "PUT", new ArrayList<NameValuePair>()));
        assertEquals(LanaTransporter.ERROR_REQUEST_METHOD_INVALID, method.getInt("status"));
    }
}
