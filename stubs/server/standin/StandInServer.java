// Stand-in for the forum's API servers, which can't be reached from here; serves
// ../shared/server-contract.md from in-memory data. This file: startup, routing by Host header
// (api, search, img, upload and web hosts of stubs/hosts), request parsing, the reply envelope,
// api_sig checks, generated pictures and image uploads. ForumData.java holds state and commands;
// DoorbellServer.java, started with it, stands in for the feedback server.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String API = "/api/3.1.1/";
    private static final Map<String, byte[]> PICTURES = new ConcurrentHashMap<>();
    private static ForumData data;

    private StandInServer() { }

    /** Starts the server once per JVM (the guard is a System property, shared by all class loaders). */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty("standin.started") != null) return;
            try {
                String seed = System.getProperty("standin.seed", "stubs/server/seed.json");
                data = ForumData.load(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
                // Listens where the hosts setting points the app's hosts (stubs/hosts: 127.0.0.1).
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("api.forum.example"), 80);
                serve(HttpServer.create(address, 0), StandInServer::handle, "standin-http");
                System.setProperty("standin.started", address.toString());
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server could not start", e);
            }
        }
        // Out of the lock: loading its key store takes TimeZone's lock, which Flurry's thread
        // holds while it waits for the system properties.
        try {
            DoorbellServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("feedback stand-in could not start", e);
        }
    }

    /** Serves on daemon threads, started from a daemon thread so the dispatcher thread is one too. */
    static void serve(HttpServer server, HttpHandler handler, String name) throws InterruptedException {
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(server::start, name + "-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on " + System.getProperty("standin.started"));
        new CountDownLatch(1).await();
    }

    static final class Part {
        final String filename, type; final byte[] bytes;
        Part(String filename, String type, byte[] bytes) { this.filename = filename; this.type = type; this.bytes = bytes; }
    }

    static final class Params {
        final List<String[]> list = new ArrayList<>();
        final Map<String, Part> files = new HashMap<>();

        String get(String name) {
            for (String[] kv : list) if (kv[0].equals(name)) return kv[1];
            return null;
        }

        String get(String name, String def) { String v = get(name); return v == null ? def : v; }

        int num(String name, int def) {
            try { return Integer.parseInt(get(name).trim()); } catch (RuntimeException e) { return def; }
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            Params p = parse(ex);
            String path = ex.getRequestURI().getRawPath();
            if (host.startsWith("img.")) picture(ex, path);
            else if (host.startsWith("search.")) {
                JsonElement r;
                if (path.equals("/v1/get-posts")) synchronized (data) { r = data.search(p); }
                else r = ForumData.o("error", "not found");
                send(ex, path.equals("/v1/get-posts") ? 200 : 404, "application/json; charset=utf-8", GSON.toJson(r));
            } else if (host.startsWith("upload.")) upload(ex, path, p);
            else if (host.startsWith("api.")) api(ex, path, p);
            else {
                String html;
                synchronized (data) { html = data.pageHtml(path); }
                send(ex, 200, "text/html; charset=utf-8", html);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try { envelope(ex, new ForumData.Reply(500, "Lỗi máy chủ: " + t, ForumData.el(""))); } catch (IOException ignored) { /* closed */ }
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, String path, Params p) throws IOException {
        String norm = path.replaceAll("/+", "/");
        String cmd = norm.startsWith(API) ? norm.substring(API.length()) : "";
        ForumData.Cmd c = data.routes.get(cmd);
        if (c == null) {
            envelope(ex, ForumData.fail(404, "Không tìm thấy API " + path));
            return;
        }
        ForumData.Reply r;
        synchronized (data) {
            ForumData.Session s = null;
            if (!ForumData.UNSIGNED.contains(cmd)) {
                s = data.session(p.get("api_c"), p.get("api_s"));
                if (s == null) r = ForumData.fail(10, "Phiên làm việc không hợp lệ hoặc đã hết hạn");
                else if (!signature(p, s.secret).equals(p.get("api_sig"))) r = ForumData.fail(10, "Chữ ký yêu cầu không hợp lệ");
                else r = c.run(p, s);
            } else {
                r = c.run(p, null);
            }
        }
        envelope(ex, r);
    }

    /** MD5 of the non-api_ params (image_path excluded) sorted by name, form-encoded as URLEncodedUtils.format does, plus the secret. */
    static String signature(Params p, String secret) {
        List<String[]> signed = new ArrayList<>();
        for (String[] kv : p.list) if (!kv[0].startsWith("api_") && !kv[0].equals("image_path")) signed.add(kv);
        signed.sort(Comparator.comparing((String[] kv) -> kv[0]));
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] kv : signed) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(kv[0], "UTF-8")).append('=').append(URLEncoder.encode(kv[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return ForumData.md5(sb + secret);
    }

    private static void envelope(HttpExchange ex, ForumData.Reply r) throws IOException {
        JsonObject j = new JsonObject();
        j.addProperty("status", r.status);
        j.addProperty("message", r.message == null ? "" : r.message);
        j.add("result", r.result);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(j));
    }

    private static void picture(HttpExchange ex, String path) throws IOException {
        String key = path.replaceAll("^/+", "");
        Object[] stored;
        synchronized (data) { stored = data.files.get(key); }
        if (stored != null) {
            send(ex, 200, (String) stored[0], (byte[]) stored[1]);
            return;
        }
        byte[] png = PICTURES.get(key);
        if (png == null) {
            Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})").matcher(key);
            int w = 64, h = 64;
            if (m.find()) { w = Math.min(400, Math.max(1, Integer.parseInt(m.group(1)))); h = Math.min(400, Math.max(1, Integer.parseInt(m.group(2)))); }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((key.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.setUseCache(false);
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            PICTURES.put(key, png);
        }
        send(ex, 200, "image/png", png);
    }

    private static void upload(HttpExchange ex, String path, Params p) throws IOException {
        Part image = p.files.get("image");
        if (image == null && p.get("image") != null) {
            try { image = new Part(null, null, Base64.getMimeDecoder().decode(p.get("image"))); } catch (IllegalArgumentException e) { image = null; }
        }
        JsonObject r;
        if (!path.equals("/upload") || !"POST".equals(ex.getRequestMethod())) {
            r = ForumData.o("status", 404, "success", false, "data", ForumData.o("error", "POST /upload only"));
        } else if (image == null || image.bytes.length == 0) {
            r = ForumData.o("status", 400, "success", false, "data", ForumData.o("error", "No image part"));
        } else {
            String link;
            int n;
            synchronized (data) { n = data.nextUpload++; link = data.store("uploads/" + n, image); }
            r = ForumData.o("status", 200, "success", true, "data", ForumData.o("id", "" + n, "link", link,
                    "title", p.get("title", ""), "description", p.get("description", ""), "size", image.bytes.length));
        }
        send(ex, r.get("status").getAsInt(), "application/json; charset=utf-8", GSON.toJson(r));
    }

    static Params parse(HttpExchange ex) throws IOException {
        Params p = new Params();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) return p;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("(?i)boundary=(\"?)([^\";]+)\\1").matcher(type == null ? "" : type);
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/") && b.find()) multipart(body, b.group(2), p);
        else form(new String(body, StandardCharsets.UTF_8), p);
        return p;
    }

    private static void form(String s, Params p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.list.add(new String[]{decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))});
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IllegalArgumentException | UnsupportedEncodingException e) { return s; }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([\\w.:-]+)");

    /** multipart/form-data as Apache httpmime's MultipartEntity writes it (and as browsers and OkHttp do). */
    private static void multipart(byte[] body, String boundary, Params p) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            if (body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int end = indexOf(body, next, headerEnd + 4);
            if (end < 0) break;
            String name = null, filename = null, type = null;
            for (String h : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int c = h.indexOf(':');
                if (c < 0) continue;
                String hn = h.substring(0, c).trim().toLowerCase(Locale.ROOT), hv = h.substring(c + 1).trim();
                if (hn.equals("content-type")) type = hv;
                if (!hn.equals("content-disposition")) continue;
                Matcher m = NAME.matcher(hv);
                if (m.find()) name = m.group(1);
                m = FILENAME.matcher(hv);
                if (m.find()) filename = m.group(1);
            }
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
            if (name != null && filename != null) p.files.put(name, new Part(filename, type, content));
            else if (name != null) {
                Matcher cs = CHARSET.matcher(type == null ? "" : type);
                Charset charset = StandardCharsets.UTF_8;
                try { if (cs.find()) charset = Charset.forName(cs.group(1)); } catch (RuntimeException e) { /* keep UTF-8 */ }
                p.list.add(new String[]{name, new String(content, charset)});
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
