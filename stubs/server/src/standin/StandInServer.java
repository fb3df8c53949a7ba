/*
 * Serves the WordPress REST API's routes from an in-memory store over HTTP and HTTPS on the
 * loopback address. Each request is parsed into a Req, matched against the routes registered
 * through on() in registration order, and answered with a Reply. A thrown Fail carries a ready
 * error reply, and any other exception becomes a 500. start() builds the routes through Reads and
 * Writes, loads the key store and binds both ports before any server starts.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the quiz site's WordPress server: plain JDK HTTP and HTTPS servers on the loopback address (ports 80
 * and 443), one site for every host name the app uses, answering from {@link Store}. Routes: {@link Reads} and
 * {@link Writes}. Standalone: {@code java standin.StandInServer <seed.json> <server.p12> <password> [http https]}.
 */
public final class StandInServer {
    static boolean log;

    final Store store;
    private final List<Object[]> routes = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    interface Handler {
        Reply run(Req r, String[] groups) throws Exception;
    }

    private StandInServer(Store store) {
        this.store = store;
        new Reads(this);
        new Writes(this);
    }

    /** Registers a route; path is a regex over the path without its trailing slash, method null for any. */
    void on(String method, String path, Handler h) {
        routes.add(new Object[]{method, Pattern.compile(path), h});
    }

    /** Binds HTTPS first, so a port already served (another run's server) fails with BindException before anything starts. */
    static StandInServer start(Path seed, Path keystore, String password, int httpPort, int httpsPort) throws Exception {
        StandInServer s = new StandInServer(new Store(seed));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", tlsProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine().getSupportedCipherSuites();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        s.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        try {
            s.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        } catch (IOException e) {
            s.https.stop(0);
            throw e;
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer server : new HttpServer[]{s.http, s.https}) {
            server.createContext("/", s::handle);
            server.setExecutor(s.executor);
            server.start();
        }
        return s;
    }

    /**
     * Conscrypt's TLS when it is on the class path (the test run), else the JDK's. Once Robolectric puts Conscrypt
     * first among the JVM's providers, a SunJSSE server takes Conscrypt's XDH/EC key generators and every handshake
     * fails; the SunJSSE warm-up above does not prevent that, a Conscrypt server context does.
     */
    private static Provider tlsProvider() throws ReflectiveOperationException {
        try {
            return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ClassNotFoundException e) {
            return Security.getProvider("SunJSSE");
        }
    }

    void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        log = true;
        int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 80, httpsPort = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        start(Paths.get(args[0]), Paths.get(args[1]), args[2], httpPort, httpsPort);
        System.out.println("Stand-in server on loopback ports " + httpPort + " and " + httpsPort + "; Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            // Every request runs under the store's lock, so this server handles one request at a
            // time. A real WordPress site runs its PHP requests concurrently.
            synchronized (store) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "standin_error", String.valueOf(e));
        }
        if (log) System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req r) throws Exception {
        for (Object[] route : routes) {
            if (route[0] != null && !route[0].equals(r.method)) continue;
            Matcher m = ((Pattern) route[1]).matcher(r.path);
            if (!m.matches()) continue;
            String[] groups = new String[m.groupCount()];
            for (int g = 0; g < groups.length; g++) groups[g] = m.group(g + 1);
            return ((Handler) route[2]).run(r, groups);
        }
        return error(404, "rest_no_route", "Nie znaleziono trasy pasującej do adresu URL i metody żądania.");
    }

    // ---- auth

    /** The user of the request's Bearer token, null without an Authorization header; a refused token fails with the JWT plugin's 403. */
    Integer viewer(Req r) {
        if (r.auth == null) return null;
        Integer id = r.auth.startsWith("Bearer ") ? store.tokens.get(r.auth.substring(7).trim()) : null;
        if (id == null || !store.users.containsKey(id))
            throw new Fail(error(403, "jwt_auth_invalid_token", "Token jest nieprawidłowy lub wygasł."));
        return id;
    }

    /** The token's user, where the endpoint needs one; without an Authorization header, WordPress' 401. */
    int user(Req r) {
        Integer id = viewer(r);
        if (id == null) throw new Fail(error(401, "rest_not_logged_in", "Nie jesteś zalogowany."));
        return id;
    }

    // ---- replies

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class Fail extends RuntimeException {
        final Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(JsonElement body) {
        return json(200, body);
    }

    static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A WordPress error body: {code, message, data: {status}}. */
    static Reply error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        o.add("data", data);
        return json(status, o);
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        return o;
    }

    /** One page of a list, with WordPress' X-WP-Total / X-WP-TotalPages headers; past the end an empty array. */
    static Reply page(List<JsonObject> all, int page, int perPage, Function<JsonObject, JsonElement> view) {
        JsonArray out = new JsonArray();
        int from = Math.max(0, (page - 1) * perPage);
        for (JsonObject o : all.subList(Math.min(from, all.size()), Math.min(from + perPage, all.size()))) out.add(view.apply(o));
        Reply reply = json(out);
        reply.headers.put("X-WP-Total", String.valueOf(all.size()));
        reply.headers.put("X-WP-TotalPages", String.valueOf((all.size() + perPage - 1) / perPage));
        return reply;
    }

    /** Keeps only the fields named by items= (it may come more than once); everything without it. */
    static JsonObject pick(JsonObject o, Req r) {
        Set<String> names = new LinkedHashSet<>();
        for (String v : r.all("items")) names.addAll(Arrays.asList(v.split(",")));
        names.remove("");
        if (names.isEmpty()) return o;
        JsonObject out = new JsonObject();
        for (String n : names) if (o.has(n)) out.add(n, o.get(n));
        return out;
    }

    // ---- requests

    static final class Req {
        final String method, path, auth;
        /** Query, then form or multipart text fields, in order; a key without "=" has the value "". */
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            auth = ex.getRequestHeaders().getFirst("Authorization");
            parse(ex.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8));
            else if (type.startsWith("multipart/form-data")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                // Keys are stored exactly as written, so "a[]=1" lands under "a[]". PHP, which
                // WordPress runs on, would turn that into an array under "a".
                add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        private void add(String k, String v) {
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
                int head = pos + delim.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
                int next = indexOf(body, delim, headEnd + 4);
                if (headEnd < 0 || next < 0) return;
                String headers = new String(body, head, headEnd - head, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) files.put(name, content);
                else add(name, new String(content, StandardCharsets.UTF_8));
                pos = next;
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

        List<String> all(String k) {
            return params.getOrDefault(k, Collections.emptyList());
        }

        String p(String k) {
            List<String> v = params.get(k);
            return v == null ? null : v.get(v.size() - 1);
        }

        int n(String k, int otherwise) {
            try {
                return Integer.parseInt(p(k).trim());
            } catch (RuntimeException e) {
                return otherwise;
            }
        }
    }
}
