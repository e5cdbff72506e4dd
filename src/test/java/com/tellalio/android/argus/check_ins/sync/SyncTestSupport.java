/*
 * Builds the shared fixture for sync tests. It starts a local backend server on a free port and
 * puts an HTTP pass-through in front of it that logs every request line. It signs up a new session
 * and sets it as the default, and it creates a CheckInsSyncService with Robolectric, registered so
 * that binding to the service returns this instance. The app's API is pointed at the pass-through,
 * so each call it makes is recorded in requests before being forwarded. Tests use post and
 * serverCheckIns to act on the server directly, await to run the main looper until a condition
 * holds, and stop when done.
 */
package com.tellalio.android.argus.check_ins.sync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.stubs.server.BackendServer;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in behind a recording pass-through, a signed-up user and a created, bindable
 * check-in sync service, for tests of the sync and of the screens using it.
 */
public class SyncTestSupport {

    /**
     * Each entry is the method, a space and the URI with its query. A copy-on-write list is used
     * because the HTTP server's thread appends while the test thread reads.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Session session;
    public final CheckInsSyncService service;
    private final BackendServer mBackend;
    private final HttpServer mRecorder;

    public SyncTestSupport(Application application) throws Exception {
        // Port 0 lets each server take any free port, so tests never compete for a fixed one.
        mBackend = BackendServer.start(0);
        mRecorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mRecorder.createContext("/", this::forward);
        mRecorder.start();
        // All API traffic goes to the pass-through rather than the backend, so every request can
        // be recorded.
        API.getInstance().setServerUri(Uri.parse("http://127.0.0.1:" + mRecorder.getAddress().getPort() + "/"));
        // nanoTime makes each signed-up address unique.
        session = API.getInstance().callRequest(new SignRequest("user" + System.nanoTime() + "@example.com", "secret1", SignRequest.Mode.UP));
        SessionController.setDefaultSession(session);
        // Only create() is run, so the service exists without any start command; tests call
        // onStartCommand themselves.
        service = Robolectric.buildService(CheckInsSyncService.class).create().get();
        // Registers the service's binder, so app code that binds to CheckInsSyncService gets this
        // same instance.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, CheckInsSyncService.class),
                service.onBind(new Intent(application, CheckInsSyncService.class)));
    }

    public void stop() {
        // Clears the session first, then destroys the service, then stops the pass-through before
        // the backend it forwards to.
        SessionController.setDefaultSession(null);
        service.onDestroy();
        mRecorder.stop(0);
        mBackend.stop();
    }

    /** Stores a check-in on the server as if it had been made on another device. */
    public ICheckIn post(ICheckIn checkIn) throws APIException {
        return API.getInstance().callRequest(new NewCheckInRequest(session, checkIn));
    }

    public List<ICheckIn> serverCheckIns(String type) {
        try {
            // The checked APIException is rethrown unchecked, so this method can be called inside
            // BooleanSupplier lambdas.
            return API.getInstance().callRequest(new CheckInsRequest.Builder().setSession(session).setType(type).build()).getCheckIns();
        } catch (APIException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 10, condition);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds. */
    public static void await(String what, long seconds, BooleanSupplier condition) throws InterruptedException {
        // The deadline is measured in wall-clock time, while the looper's clock moves only as
        // idleFor advances it.
        long end = System.currentTimeMillis() + seconds * 1000;
        // One idle pass first runs any work already queued, so a condition that is already met
        // returns at once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // Each pass sleeps 20 ms of real time for background threads and advances the looper
            // clock by the same 20 ms, so delayed posts fall due. fail throws, which ends the
            // loop.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Forwards one exchange to the backend and relays the status, content type and body back to
     * the caller.
     */
    private void forward(HttpExchange exchange) {
        try {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // The leading slash is dropped because the URI is appended directly to baseUri;
            // "/v2/ping" becomes baseUri followed by "v2/ping".
            URL url = new URL(mBackend.baseUri() + exchange.getRequestURI().toString().substring(1));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                // Repeated header values are joined with commas into one request property.
                connection.setRequestProperty(header.getKey(), String.join(",", header.getValue()));
            }
            byte[] body = readAll(exchange.getRequestBody());
            // HttpURLConnection turns a GET into a POST once output is enabled, so output is
            // opened only when there is a body to send.
            if (body.length > 0) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // For statuses of 400 and above, the body is on the error stream, and getInputStream
            // would throw.
            byte[] reply = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (connection.getContentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", connection.getContentType());
            }
            // For HttpExchange, -1 means no body while 0 would mean chunked, so an empty reply is
            // sent as -1.
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            // Any failure closes the exchange, so the client gets a broken connection instead of
            // waiting.
            exchange.close();
        }
    }

    /**
     * Reads to the end and closes the stream. A null stream, which getErrorStream can return,
     * gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }
}
