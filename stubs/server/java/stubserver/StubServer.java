// A replacement of the app's backend for the tests and the start (the real one can't be had): a small
// HTTP server on the JDK's com.sun.net.httpserver, its state in memory, read from stubs/server/seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The backend on 127.0.0.1 at a free port: {@link #start()} gives the base URL for AppHelper.baseUrl,
 * {@link #chatUrl()} the chat host's for AppHelper.chatUrl. Each instance starts from a fresh state
 * read from the seed (the working directory is the project root). A route maps a path to a handler,
 * which returns a Reply (bytes), a String (text), null (404) or anything Gson writes as JSON.
 */
public class StubServer {
    public interface Handler { Object handle(Req r) throws Exception; }

    /** Bytes of a type; a 200 answers a Range request with its part. */
    public static class Reply {
        final int code; final String type; final byte[] body;
        public Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    /** One request: its query and form parameters, and the user its `token` header names (null: a guest). */
    public static class Req {
        public final StubServer srv; public final State st; public final HttpExchange ex;
        public final Map<String, String> p = new HashMap<>();
        public final State.User user;

        Req(StubServer srv, HttpExchange ex) throws IOException {
            this.srv = srv; st = srv.state; this.ex = ex;
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parse(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            user = st.byToken(ex.getRequestHeaders().getFirst("token"));
        }

        void parse(String s) {
            if (s == null) return;
            for (String kv : s.split("&")) {
                String[] a = kv.split("=", 2);
                if (!a[0].isEmpty()) p.put(URLDecoder.decode(a[0], UTF_8), a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "");
            }
        }

        public String s(String k) { return p.get(k); }
        public long l(String k, long def) { try { return Long.parseLong(p.get(k)); } catch (Exception e) { return def; } }
        public int i(String k, int def) { return (int) l(k, def); }
    }

    public final State state;
    final Map<String, Handler> routes = new HashMap<>();
    HttpServer http;
    String baseUrl;

    public StubServer() throws IOException {
        state = State.load("stubs/server/seed.json");
        Feed.register(this);
        ChatHost.register(this);
        Media.register(this);
        Create.register(this);
        Posts.register(this);
        Account.register(this);
        Profiles.register(this);
        Comments.register(this);
        Search.register(this);
        Push.register(this);
        Moderation.register(this);
    }

    public void route(String path, Handler h) { routes.put(path, h); }

    /** Starts listening and returns the base URL, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
        return baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }
    public String baseUrl() { return baseUrl; }
    public String chatUrl() { return baseUrl + "/chat"; }

    /** A JSON object from key, value pairs, in order; a null value leaves its key out. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    synchronized void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] b;
        try {
            Handler h = routes.get(ex.getRequestURI().getPath());
            Object o = h == null ? null : h.handle(new Req(this, ex));
            if (o == null) { code = 404; type = "text/plain"; b = "Not found".getBytes(UTF_8); }
            else if (o instanceof String) { type = "text/plain; charset=utf-8"; b = ((String) o).getBytes(UTF_8); }
            else if (o instanceof Reply) {
                Reply y = (Reply) o;
                code = y.code; type = y.type; b = y.body;
                String range = ex.getRequestHeaders().getFirst("Range");
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                if (code == 200 && range != null && range.startsWith("bytes=")) {
                    String[] a = range.substring(6).split("-", 2);
                    int from = Integer.parseInt(a[0]), to = a[1].isEmpty() ? b.length - 1 : Math.min(Integer.parseInt(a[1]), b.length - 1);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
                    b = Arrays.copyOfRange(b, from, to + 1);
                    code = 206;
                }
            } else b = State.GSON.toJson(o).getBytes(UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500; type = "text/plain"; b = String.valueOf(e).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
