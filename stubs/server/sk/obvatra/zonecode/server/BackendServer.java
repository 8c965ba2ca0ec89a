// Stand-in for the ZoneCode backend (a server that can't be had), for tests and local runs: HTTP front end on 127.0.0.1.
package sk.obvatra.zonecode.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves the app's backend calls under http://127.0.0.1:port/ (paths listed in {@link #route}). Secure calls carry
 * "?sid=TOKEN"; a bad or expired SID answers 403 {"ErrorType":1}. GET under /img/ answers a generated PNG; secure
 * paths also take a GET (no body).
 * Run alone: java -cp ... sk.obvatra.zonecode.server.BackendServer [port] [seed.json]
 */
public class BackendServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final java.util.Set<String> SECURE_PATHS = new java.util.HashSet<String>(java.util.Arrays.asList(
            "news", "news/read", "news/detail", "coupons", "coupons/read", "coupons/detail", "coupons/use",
            "ventures", "ventures/map", "ventures/around", "ventures/search", "ventures/search/map",
            "venture", "venture/detail", "venture/member", "venture/rating", "reviews", "reviews/send",
            "user/address", "user/password", "user/card", "user/card/delete", "user/saved"));

    private final int port;
    private final Store store;
    private HttpServer http;
    private ExecutorService pool;
    private volatile boolean verbose;

    /** port 0 picks a free port (see {@link #getPort()}). */
    public BackendServer(int port, File seedFile) throws IOException {
        this.port = port;
        try {
            this.store = new Store(new String(Files.readAllBytes(seedFile.toPath()), UTF8));
        } catch (JSONException e) {
            throw new IOException("bad seed file " + seedFile + ": " + e.getMessage(), e);
        }
    }

    public void setVerbose(boolean verbose) { this.verbose = verbose; }

    public Store getStore() { return store; }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null; pool = null;
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** "http://127.0.0.1:PORT/" – the base the client's paths are appended to. */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        while (path.startsWith("/")) path = path.substring(1);
        String method = ex.getRequestMethod();
        int status = 200;
        byte[] out; String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("img/") && ("GET".equals(method) || "HEAD".equals(method))) {
                out = png(48, 48, path.hashCode());
                type = "image/png";
            } else if (!"POST".equals(method) && !("GET".equals(method) && SECURE_PATHS.contains(path))) {
                throw new Store.ApiError(405, 2, "POST only");
            } else {
                String body = readBody(ex.getRequestBody());
                out = route(path, sid(ex.getRequestURI().getRawQuery()), body).toString().getBytes(UTF8);
            }
        } catch (Store.ApiError e) {
            status = e.status;
            out = ("{\"ErrorType\":" + e.type + "}").getBytes(UTF8);
            if (verbose) System.out.println("  -> " + e.status + " ErrorType " + e.type + ": " + e.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = "{\"ErrorType\":2}".getBytes(UTF8);
            if (verbose) System.out.println("  -> 400 bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            out = "{\"ErrorType\":0}".getBytes(UTF8);
            e.printStackTrace();
        }
        if (verbose) System.out.println(method + " /" + path + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(method)) { ex.sendResponseHeaders(status, -1); ex.close(); return; }
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), UTF8).trim();
    }

    private static String sid(String rawQuery) {
        if (rawQuery == null) return null;
        for (String part : rawQuery.split("&")) if (part.startsWith("sid=")) return part.substring(4);
        return null;
    }

    /** Empty body -> {}; otherwise the body must be a JSON object. */
    private static JSONObject object(String body) throws JSONException {
        if (body.isEmpty()) return new JSONObject();
        Object v = new JSONTokener(body).nextValue();
        if (!(v instanceof JSONObject)) throw Store.bad("body must be a JSON object");
        return (JSONObject) v;
    }

    /** Path (without leading "/") -> answer; the Store methods describe the bodies. */
    Object route(String path, String sid, String body) throws JSONException {
        switch (path) {   // calls without SID
            case "login": return store.login(object(body));
            case "register": return store.register(object(body));
            case "cities": return store.cities();
            case "categories": return store.categories();
            case "token/refresh": return store.refresh(sid, object(body));
            case "logout": return store.logout(sid);
            default: break;
        }
        if (!SECURE_PATHS.contains(path)) throw new Store.ApiError(404, 2, "unknown path " + path);
        int uid = store.auth(sid);
        switch (path) {
            case "news": return store.news(uid, object(body));
            case "news/read": return store.newsRead(uid, object(body));
            case "news/detail": return store.newsDetail(uid, object(body));
            case "coupons": return store.coupons(uid, object(body));
            case "coupons/read": return store.couponsRead(uid, object(body));
            case "coupons/detail": return store.couponDetail(uid, object(body));
            case "coupons/use": return store.couponUse(uid, body.isEmpty() ? null : new JSONTokener(body).nextValue());
            case "ventures": return store.ventures(uid, object(body));
            case "ventures/map": return store.venturesMap(uid, object(body));
            case "ventures/around": return store.venturesAround(uid, object(body));
            case "ventures/search": return store.searchVentures(uid, object(body));
            case "ventures/search/map": return store.searchMap(uid, object(body));
            case "venture": return store.venture(uid, object(body));
            case "venture/detail": return store.ventureDetail(uid, object(body));
            case "venture/member": return store.addMember(uid, body);
            case "venture/rating": return store.rate(uid, object(body));
            case "reviews": return store.reviews(uid, object(body));
            case "reviews/send": return store.sendReview(uid, object(body));
            case "user/address": return store.changeAddress(uid, object(body));
            case "user/password": return store.changePassword(uid, object(body));
            case "user/card": return store.assignCard(uid, object(body));
            case "user/card/delete": return store.deleteCard(uid);
            case "user/saved": return store.saved(uid);
            default: throw new Store.ApiError(404, 2, "unknown path " + path);
        }
    }

    /** A solid-colour RGB PNG (colour from the request path) with a lighter diagonal band. */
    static byte[] png(int w, int h, int seed) throws IOException {
        int r = 64 + (seed & 0x7f), g = 64 + ((seed >> 8) & 0x7f), b = 64 + ((seed >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < h; y++) {
            z.write(0);
            for (int x = 0; x < w; x++) {
                boolean band = Math.abs(x - y) < w / 8;
                z.write(band ? (r + 255) / 2 : r); z.write(band ? (g + 255) / 2 : g); z.write(band ? (b + 255) / 2 : b);
            }
        }
        z.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(png);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w); hd.writeInt(h); hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(UTF8);
        d.writeInt(data.length); d.write(t); d.write(data);
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/seed.json");
        final BackendServer s = new BackendServer(port, seed);
        s.setVerbose(true);
        s.start();
        System.out.println("ZoneCode stand-in backend on " + s.getBaseUrl() + " (seed " + seed + ")");
        Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { s.stop(); } });
    }
}
