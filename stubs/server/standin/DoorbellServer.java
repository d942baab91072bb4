// Stand-in for the Doorbell feedback server (doorbell.io), which can't be reached from here. It
// answers the io.doorbell android-sdk library's three calls over HTTPS on port 443 of the address
// stubs/hosts gives doorbell.io: POST /api/applications/{id}/open, /impression and /submit, each
// with ?key=. Submissions are kept in memory; an empty message or a malformed e-mail is refused.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DoorbellServer {
    private static final Pattern CALL = Pattern.compile("/api/applications/([^/]+)/(open|impression|submit)");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final List<Submission> SUBMISSIONS = new CopyOnWriteArrayList<>();

    private DoorbellServer() { }

    /** One feedback as the library submitted it. */
    public static final class Submission {
        public final String applicationId, key, message, email, name, properties;

        Submission(String applicationId, StandInServer.Params p) {
            this.applicationId = applicationId;
            key = p.get("key", "");
            message = p.get("message", "");
            email = p.get("email", "");
            name = p.get("name", "");
            properties = p.get("properties", "{}");
        }
    }

    public static List<Submission> submissions() {
        return SUBMISSIONS;
    }

    /**
     * Its key pair is the one keytool made at build (pom.xml), which the app's JVM trusts as its
     * trust store; the library checks the certificate as any HTTPS client does.
     */
    static void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/doorbell.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("doorbell.io"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer.serve(server, DoorbellServer::handle, "standin-doorbell");
    }

    private static void handle(HttpExchange ex) {
        try {
            StandInServer.Params p = StandInServer.parse(ex);
            Matcher call = CALL.matcher(ex.getRequestURI().getRawPath());
            // The library fails on an empty body, so every answer carries a text.
            if (!"POST".equals(ex.getRequestMethod()) || !call.matches()) {
                StandInServer.send(ex, 404, "text/plain; charset=utf-8", "Not found");
            } else if (!call.group(2).equals("submit")) {
                StandInServer.send(ex, 201, "text/plain; charset=utf-8", "OK");
            } else if (p.get("message", "").trim().isEmpty()) {
                StandInServer.send(ex, 400, "text/plain; charset=utf-8", "Your message is empty");
            } else if (!EMAIL.matcher(p.get("email", "").trim()).matches()) {
                StandInServer.send(ex, 400, "text/plain; charset=utf-8", "Your email address is not valid");
            } else {
                SUBMISSIONS.add(new Submission(call.group(1), p));
                StandInServer.send(ex, 201, "text/plain; charset=utf-8", "Thanks for your feedback!");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            ex.close();
        }
    }
}
