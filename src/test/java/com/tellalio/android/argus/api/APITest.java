/*
 * Checks API.callRequest against a local HTTP server that records each request. Before each test a
 * fresh Recorder starts and the API is pointed at it; after each test the gzip switch and the API
 * target are put back and the server stops. Tests set the Recorder's status and reply, make a
 * call, then compare the recorded path, Content-Encoding or body, or the APIServerException
 * thrown.
 */
package com.tellalio.android.argus.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.AppSettingsRequest;
import com.tellalio.android.argus.api.request.CheckInRequest;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * How API.callRequest sends requests and reads replies: gzip bodies, paths without doubled
 * slashes, and error replies turned into APIServerException by every request class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class APITest {

    /** Answers every request with the set status and body, and keeps the last request. */
    private static final class Recorder {
        final HttpServer mServer;
        /**
         * Shared between the test thread and the server's handler thread, hence volatile; tests
         * set the status and reply, and the other fields hold only the last request.
         */
        volatile int mStatus = 200;
        volatile String mReply = "{}";
        volatile String mPath;
        volatile String mEncoding;
        volatile byte[] mBody;

        Recorder() throws IOException {
            // Port 0 lets the system pick a free port on the loopback address, which base() reads
            // back; a backlog of 0 means the system default.
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            mServer.createContext("/", this::answer);
            mServer.start();
        }

        String base() {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        }

        private void answer(HttpExchange exchange) throws IOException {
            // The raw path keeps percent escapes, so a test sees a%2F rather than a decoded slash.
            mPath = exchange.getRequestURI().getRawPath();
            mEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            mBody = readAll(exchange.getRequestBody());
            byte[] reply = mReply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(mStatus, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        }
    }

    private Recorder mRecorder;

    @Before
    public void startRecorder() throws IOException {
        mRecorder = new Recorder();
        StandInBackend.pointApiAt(Uri.parse(mRecorder.base()));
    }

    @After
    public void stopRecorder() {
        // API is a shared instance, so gzip is switched back on to keep later tests from
        // inheriting the off state.
        API.getInstance().setServerGZIPContentEnabled(true);
        StandInBackend.pointApiAt(null);
        mRecorder.mServer.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static HashSet<String> formFields(byte[] body) {
        // A set compares form fields regardless of order, e.g. "a=1&b=2" gives {a=1, b=2}.
        return new HashSet<>(Arrays.asList(new String(body, StandardCharsets.UTF_8).split("&")));
    }

    @Test
    public void bodiesGoOutGzippedUnlessGzipIsTurnedOff() throws Exception {
        HashSet<String> signIn = new HashSet<>(Arrays.asList("grant_type=password", "email=a%40b.example", "password=pw"));
        mRecorder.mReply = "{\"access_token\":\"t1\",\"user_id\":\"u1\"}";
        Session session = API.getInstance().callRequest(new SignRequest("a@b.example", "pw", SignRequest.Mode.IN));
        assertEquals("t1", session.getAccessToken());
        assertEquals("gzip", mRecorder.mEncoding);
        // The body arrives gzipped; decompressing it must give the same form fields, with the at
        // sign sent as %40.
        assertEquals(signIn, formFields(readAll(new GZIPInputStream(new ByteArrayInputStream(mRecorder.mBody)))));

        API.getInstance().setServerGZIPContentEnabled(false);
        API.getInstance().callRequest(new SignRequest("a@b.example", "pw", SignRequest.Mode.IN));
        // With gzip off no Content-Encoding header arrives, so getFirst gives null, and the body
        // is the plain form.
        assertNull(mRecorder.mEncoding);
        assertEquals(signIn, formFields(mRecorder.mBody));
    }

    @Test
    public void pathsArriveWithoutDoubledSlashesAndWithEncodedIds() throws APIException {
        API.getInstance().callRequest(new AppSettingsRequest());
        // The base URL ends in a slash and the request path is appended without adding another.
        assertEquals("/appsupport/com.tellalio.android.sleeptime/3575/settings", mRecorder.mPath);
        API.getInstance().callRequest(new CheckInRequest("a/b c"));
        // The id stays one path segment: its slash and space are escaped as %2F and %20 instead of
        // splitting the path.
        assertEquals("/v2/checkins/a%2Fb%20c/", mRecorder.mPath);

        StandInBackend.pointApiAt(Uri.parse(mRecorder.base() + "api/"));
        API.getInstance().callRequest(new AppSettingsRequest());
        // A base URL with its own path keeps it as a prefix.
        assertEquals("/api/appsupport/com.tellalio.android.sleeptime/3575/settings", mRecorder.mPath);
    }

    @Test
    public void errorRepliesBecomeAPIServerExceptionWithTheirCode() throws APIException {
        Session session = new Session("u1", "t1");
        List<APIRequest<?>> requests = Arrays.<APIRequest<?>>asList(
                new SignRequest("a@b.example", "pw", SignRequest.Mode.IN),
                new UserProfileRequest(session),
                new CheckInsRequest.Builder().setSession(session).build(),
                new CheckInRequest.Builder("c1").setSession(session).build(),
                new NewCheckInRequest(session, new CheckIn("running")),
                new AppSettingsRequest());
        // A 200 reply carrying an error object must still throw, with the object's code and its
        // errorDetail as the message.
        mRecorder.mReply = "{\"error\":{\"code\":1042,\"errorDetail\":\"Quota exceeded\"}}";
        for (APIRequest<?> request : requests) {
            assertServerError(1042, "Quota exceeded", request);
        }
        // The body still says 1042, yet the expected code is 503, so the HTTP status wins over the
        // body here; the message is not checked.
        mRecorder.mStatus = 503;
        for (APIRequest<?> request : requests) {
            assertServerError(503, null, request);
        }
    }

    private static void assertServerError(int code, String detail, APIRequest<?> request) throws APIException {
        try {
            API.getInstance().callRequest(request);
            // fail throws AssertionError, which the catch below does not take, so an accepted
            // reply fails the test; other APIExceptions pass out through the throws clause.
            fail(request.getClass().getSimpleName() + " accepted an error reply");
        } catch (APIServerException e) {
            assertEquals(request.getClass().getSimpleName(), code, e.getCode());
            if (detail != null) {
                assertEquals(detail, e.getMessage());
            }
        }
    }
}
