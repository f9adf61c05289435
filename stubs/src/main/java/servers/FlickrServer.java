// Stand-in for the Flickr web service (a server that can't be had here), for one account: the REST
// calls flickr.auth.getFrob, getToken and checkToken, the authorisation page (a request for it
// grants its frob), and the upload, which stores the photo (<id>.jpg and <id>.properties with its
// title and privacy flags) and answers its id. Programs reach it as their HTTP proxy
// (http.proxyHost/http.proxyPort), so they keep the service's own host names.
//   java -cp stubs/target/classes servers.FlickrServer [port] [uploadDir]
package servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FlickrServer {
    private static final String USER = "<user nsid=\"10001@N00\" username=\"pepper\" fullname=\"Pepper User\"/>";
    private final HttpServer server;
    private final File dir;
    private final Map<String, String> frobs = new HashMap<>();   // frob -> granted perms, "" until granted
    private final Map<String, String> tokens = new HashMap<>();  // token -> perms
    private int lastPhotoId;

    public FlickrServer(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        lastPhotoId = 1000 + dir.list().length;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }
    public int getPort() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/services/rest")) {
                reply(ex, "text/xml", rest(query(ex.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/services/upload")) {
                reply(ex, "text/xml", upload(ex));
            } else if (path.startsWith("/services/auth")) {
                String frob = query(ex.getRequestURI().getRawQuery()).get("frob");
                boolean known = frobs.containsKey(frob);
                if (known) frobs.put(frob, query(ex.getRequestURI().getRawQuery()).getOrDefault("perms", "read"));
                reply(ex, "text/html", page(known ? "The program may now upload to your Flickr account. Go back to it."
                        : "This authorisation request is not valid."));
            } else if (path.startsWith("/tools/uploader_edit.gne")) {
                StringBuilder list = new StringBuilder("Your uploaded photos:");
                for (String id : query(ex.getRequestURI().getRawQuery()).getOrDefault("ids", "").split(",")) {
                    list.append(' ').append(id).append(": ").append(uploaded(id).getProperty("title"));
                }
                reply(ex, "text/html", page(list.toString()));
            } else {
                reply(ex, "text/html", page("Flickr stand-in: no page at " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, "text/xml", fail("0", String.valueOf(e)));
        }
    }

    private String rest(Map<String, String> p) {
        String method = p.getOrDefault("method", "");
        System.out.println("[flickr] " + method);
        // Neither api_key nor api_sig is read here, so calls with any key or no signature succeed
        // in this stub, unlike the Flickr REST API, which rejects auth calls that lack a valid key
        // and signature.
        switch (method) {
        case "flickr.auth.getFrob":
            String frob = UUID.randomUUID().toString();
            frobs.put(frob, "");
            return ok("<frob>" + frob + "</frob>");
        case "flickr.auth.getToken":
            String perms = frobs.remove(p.get("frob"));
            if (perms == null || perms.isEmpty()) return fail("108", "Invalid frob");
            String token = UUID.randomUUID().toString();
            tokens.put(token, perms);
            return auth(token, perms);
        case "flickr.auth.checkToken":
            String known = tokens.get(p.get("auth_token"));
            return known == null ? fail("98", "Invalid auth token") : auth(p.get("auth_token"), known);
        default:
            return fail("112", "Method \"" + method + "\" not found");
        }
    }

    private String upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, byte[]> parts = multipart(body, "--" + type.substring(type.indexOf("boundary=") + 9));
        // Only auth_token is checked. The api_key and api_sig parts are ignored in this stub,
        // while Flickr refuses an upload whose signature does not match.
        String perms = tokens.get(text(parts.get("auth_token")));
        if (perms == null || perms.equals("read")) return fail("98", "Invalid auth token");
        if (parts.get("photo") == null) return fail("2", "No photo specified");
        String id = String.valueOf(++lastPhotoId);
        Files.write(new File(dir, id + ".jpg").toPath(), parts.get("photo"));
        Properties meta = new Properties();
        for (String name : new String[] {"title", "is_public", "is_friend", "is_family"}) {
            if (parts.containsKey(name)) meta.setProperty(name, text(parts.get(name)));
        }
        try (OutputStream out = new FileOutputStream(new File(dir, id + ".properties"))) {
            meta.store(out, null);
        }
        System.out.println("[flickr] uploaded " + id + " " + meta);
        return ok("<photoid>" + id + "</photoid>");
    }
    /** The stored title and flags of an uploaded photo (empty for an unknown id). */
    public Properties uploaded(String id) throws IOException {
        Properties meta = new Properties();
        File f = new File(dir, id + ".properties");
        if (f.exists()) {
            try (InputStream in = new java.io.FileInputStream(f)) {
                meta.load(in);
            }
        }
        return meta;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int at = latin.indexOf(boundary);
        while (at >= 0) {
            int next = latin.indexOf(boundary, at + boundary.length());
            int headEnd = latin.indexOf("\r\n\r\n", at);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = latin.substring(at, headEnd);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(body, headEnd + 4, next - 2 - (headEnd + 4));
                parts.put(name, value.toByteArray());
            }
            at = next;
        }
        return parts;
    }
    private static String text(byte[] b) { return b == null ? null : new String(b, StandardCharsets.UTF_8); }

    /**
     * Parameters are taken only from the URL query, so a form-encoded POST body is not read in
     * this stub, unlike the Flickr REST endpoint, which takes its arguments by GET or POST.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }
    private static String ok(String payload) { return "<rsp stat=\"ok\">" + payload + "</rsp>"; }
    private static String fail(String code, String msg) {
        return "<rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + msg.replace("\"", "'").replace("<", "(") + "\"/></rsp>";
    }
    private static String auth(String token, String perms) {
        return ok("<auth><token>" + token + "</token><perms>" + perms + "</perms>" + USER + "</auth>");
    }
    private static String page(String text) {
        return "<html><head><title>Flickr</title></head><body><p>" + text.replace("<", "(") + "</p></body></html>";
    }
    private static void reply(HttpExchange ex, String type, String text) throws IOException {
        byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File dir = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/flickr-uploads");
        FlickrServer s = new FlickrServer(port, dir);
        System.out.println("Flickr stand-in on 127.0.0.1:" + s.getPort() + ", uploads in " + dir.getAbsolutePath());
    }
}
