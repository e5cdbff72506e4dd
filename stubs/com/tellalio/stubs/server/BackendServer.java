/*
 * Stand-in for the app's backend server (the API behind BuildConfig.API_SERVER), which cannot be had:
 * a small HTTP server on 127.0.0.1 that keeps accounts, profiles, check-ins, social data, foods,
 * reports and workout schedules in memory and answers the app's requests from that state.
 */
package com.tellalio.stubs.server;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The stand-in backend: HTTP plumbing and a router by method and path pattern over {@link Store}. */
public final class BackendServer {

    /** One endpoint's work: returns a JsonNode (sent as JSON) or a {@link Call.Raw}. */
    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private static final String JSON = "application/json; charset=utf-8";

    private final List<Route> mRoutes = new ArrayList<>();
    private final Store mStore = new Store();
    private HttpServer mServer;
    private final List<HttpServer> mHostServers = new ArrayList<>();
    private ExecutorService mExecutor;

    private BackendServer() {
        AccountRoutes.register(this, mStore);
        CheckInRoutes.register(this, mStore);
        CommunityRoutes.register(this, mStore);
        FoodRoutes.register(this, mStore);
        WorkoutRoutes.register(this, mStore);
        CommonApiRoutes.register(this, mStore);
        StaticRoutes.register(this);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.mExecutor = Executors.newFixedThreadPool(4);
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.createContext("/", server::serve);
        server.mServer.start();
        return server;
    }

    public String baseUri() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * Also answers on 127.0.0.1:80 and, over https with the certificate in stubs/hosts.p12, on 127.0.0.1:443: the app's
     * fixed hosts (api.example, assets.example, images.example, ...) lead there through the JVM's host mapping
     * stubs/hosts (-Djdk.net.hosts.file), and the test JVM trusts that certificate (-Djavax.net.ssl.trustStore).
     * Waits up to a minute while another run on this machine holds the ports.
     */
    public BackendServer listenOnHosts() throws IOException, GeneralSecurityException, InterruptedException {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The test JVM's trust store is this same file.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/hosts.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own TLS can't start.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{HttpServer.create(), https}) {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), server == https ? 443 : 80);
            for (long deadline = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
                try {
                    server.bind(address, 0);
                    break;
                } catch (BindException busy) {
                    if (System.currentTimeMillis() > deadline) {
                        throw busy;
                    }
                }
            }
            server.setExecutor(mExecutor);
            server.createContext("/", this::serve);
            server.start();
            mHostServers.add(server);
        }
        return this;
    }

    public void stop() {
        mServer.stop(0);
        for (HttpServer server : mHostServers) {
            server.stop(0);
        }
        mExecutor.shutdownNow();
    }

    /** Test hook: makes the account (by e-mail or user id) premium or not; nothing else changes it. */
    public void setPremium(String emailOrUserId, boolean premium) {
        synchronized (mStore) {
            mStore.accountByEmailOrId(emailOrUserId).setPremium(premium, mStore.now());
        }
    }

    /** Test hook: makes the account's workout-plan subscription active or not. */
    public void setWorkoutSubscription(String emailOrUserId, boolean active) {
        synchronized (mStore) {
            mStore.accountByEmailOrId(emailOrUserId).workoutSubscription = active;
        }
    }

    /** Test hook: the push tokens the account (by e-mail or user id) has registered. */
    public List<String> pushTokens(String emailOrUserId) {
        List<String> tokens = new ArrayList<>();
        synchronized (mStore) {
            for (ObjectNode registration : mStore.accountByEmailOrId(emailOrUserId).pushRegistrations) {
                tokens.add(registration.path("token").asText());
            }
        }
        return tokens;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in listening on " + server.baseUri());
        try {
            server.listenOnHosts();
            System.out.println("and on 127.0.0.1:80/443 for the app's fixed hosts");
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            System.out.println("but not on ports 80/443 for the app's fixed hosts: " + e);
        }
    }

    void on(String method, String pathRegex, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = JSON;
        try {
            Call.Raw reply = dispatch(exchange);
            out = reply.data;
            type = reply.type;
        } catch (Call.Failure f) {
            status = f.status;
            out = errorBody(f.status, f.getMessage());
        } catch (Exception e) {
            status = 500;
            out = errorBody(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] errorBody(int code, String detail) throws IOException {
        ObjectNode root = Store.obj();
        root.putObject("error").put("code", code).put("errorDetail", detail);
        return Store.MAPPER.writeValueAsBytes(root);
    }

    private Call.Raw dispatch(HttpExchange exchange) throws Exception {
        // The request target as sent: parsed as a URI, a leading "//x" would turn into an authority.
        String target = exchange.getRequestURI().toString();
        int q = target.indexOf('?');
        String rawQuery = q < 0 ? null : target.substring(q + 1);
        String rawPath = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/").replaceAll("^/|/$", "");
        String method = exchange.getRequestMethod().toUpperCase();
        boolean pathKnown = false;
        for (Route route : mRoutes) {
            Matcher m = route.pattern.matcher(rawPath);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            String[] vars = new String[m.groupCount()];
            for (int i = 0; i < vars.length; i++) {
                vars[i] = Call.decode(m.group(i + 1));
            }
            byte[] body = readAll(exchange.getRequestBody());
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if (encoding != null && encoding.toLowerCase().contains("gzip") && body.length > 0) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = (exchange instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
            Call call = new Call(method, vars, rawQuery,
                    exchange.getRequestHeaders().getFirst("Content-Type"), body, base, token(exchange));
            synchronized (mStore) {
                Object result = route.handler.handle(call);
                return result instanceof Call.Raw ? (Call.Raw) result
                        : new Call.Raw(JSON, Store.MAPPER.writeValueAsBytes(result != null ? result : Store.obj()));
            }
        }
        throw pathKnown ? new Call.Failure(405, "Method " + method + " not allowed on /" + rawPath)
                : new Call.Failure(404, "No such resource: /" + rawPath);
    }

    private static String token(HttpExchange exchange) {
        for (String name : new String[]{"Authorization", "Authentication"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                String[] words = value.trim().split("\\s+");
                String token = words[words.length - 1];
                if (!token.isEmpty() && !"null".equals(token)) {
                    return token;
                }
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    static Call.Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Call.escape(title)
                + "</title></head><body><h1>" + Call.escape(title) + "</h1>" + body + "</body></html>";
        return new Call.Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
