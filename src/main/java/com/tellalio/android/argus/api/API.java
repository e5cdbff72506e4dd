package com.tellalio.android.argus.api;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.api.interceptors.GZIPRequestInterceptor;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.DeviceInformation;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ProcessUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Main API client class. Wraps OKHTTP library an gives standard headers info, where required.
 * In addition, it is logging HTTP requests for debugging purposes, if NETWORK_LOG_FILE_PATH_FORMAT
 * string is defined in BuildConfig.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class API {

    /**
     * Marker variant of {@link OnAPIAsyncResponse}.
     *
     * @param <T> Return type specifier of the request.
     */
    public interface OnAPIAsyncResponseWeak<T> extends OnAPIAsyncResponse<T> {

    }

    /**
     * Interface describing the callback structure for an asynchronous request
     *
     * @param <T> Return type specifier of the request.
     */
    public interface OnAPIAsyncResponse<T> {

        /**
         * Callback invoked, if request was executed successfully.
         *
         * @param request The request that was executed.
         * @param rv      Confirmed response.
         */
        void onAPIRequestSuccess(APIRequest<T> request, T rv);

        /**
         * Callback invoked, if something happened during the execution of the request.
         *
         * @param request The request that was executed.
         * @param error   Exception detailing the problem.
         */
        void onAPIRequestFailure(APIRequest<T> request, APIException error);
    }

    /**
     * Input stream wrapper that copies all bytes read into an in-memory output stream.
     */
    private static class LoggingInputStream extends java.io.InputStream {

        /**
         * Constructor. Requires a valid input stream.
         *
         * @param wrappedInputStream Input stream to be wrapped.
         */
        public LoggingInputStream(java.io.InputStream wrappedInputStream) {
            mWrappedInputStream = wrappedInputStream;
            // 2048 is only the starting capacity. The buffer grows as needed.
            mOutputStream = new java.io.ByteArrayOutputStream(2048);
        }

        @Override
        public int available() throws IOException {
            return mWrappedInputStream.available();
        }

        @Override
        public void close() throws IOException {
            mWrappedInputStream.close();
            // Closing a ByteArrayOutputStream has no effect, so the captured bytes stay readable
            // after close.
            mOutputStream.close();
        }

        @Override
        public void mark(int readLimit) {
            mWrappedInputStream.mark(readLimit);
        }

        @Override
        public boolean markSupported() {
            return mWrappedInputStream.markSupported();
        }

        @Override
        public int read() throws IOException {
            int rv = mWrappedInputStream.read();
            // read() returns -1 at end of stream, and only real byte values 0 to 255 are copied.
            // The end marker never lands in the copy.
            if ((rv >= 0) && (rv <= 255)) {
                mOutputStream.write(rv);
            }
            return rv;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            int l = mWrappedInputStream.read(buffer);
            if (l > 0) {
                mOutputStream.write(buffer, 0, l);
            }
            return l;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            int l = mWrappedInputStream.read(buffer, byteOffset, byteCount);
            // Only the region just filled, starting at byteOffset, is copied. A -1 or 0 result
            // copies nothing.
            if (l > 0) {
                mOutputStream.write(buffer, byteOffset, l);
            }
            return l;
        }

        @Override
        public synchronized void reset() throws IOException {
            mWrappedInputStream.reset();
            // Reset clears the whole copy, not just the bytes read since mark.
            mOutputStream.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // Refusing skip means every consumed byte passes through a read method and is copied.
            throw new UnsupportedOperationException();
        }

        /**
         * Output stream used for logging, that is filled with data read from the input stream.
         *
         * @return The logging output stream.
         */
        public java.io.ByteArrayOutputStream getLoggingOutputStream() {
            return mOutputStream;
        }

        private java.io.InputStream mWrappedInputStream;
        private java.io.ByteArrayOutputStream mOutputStream;
    }

    /**
     * Retrieves or creates the default API instance. Make sure you only call it from main process
     * code.
     *
     * @return default API instance.
     */
    public static API getInstance() {
        // Double-checked locking; sInstance is volatile so the second null check sees a fully
        // built instance. The main-process check runs only when the instance is first created in
        // this process.
        if (sInstance == null) {
            synchronized (API.class) {
                if (sInstance == null) {
                    ProcessUtils.throwIfNotMainProcess("API.getInstance() is only accessible from main process");
                    sInstance = new API();
                }
            }
        }
        return sInstance;
    }

    public boolean areHeadersRequired(Uri serverUri) {

        String scheme = serverUri.getScheme();
        String authority = serverUri.getAuthority();

        // The default server matches on scheme and authority only, case-insensitively. The path is
        // ignored, and a null default server skips straight to the domain check.
        if (mServerUri != null && mServerUri.getScheme() != null && mServerUri.getAuthority() != null &&
                mServerUri.getScheme().equalsIgnoreCase(scheme) &&
                mServerUri.getAuthority().equalsIgnoreCase(authority)) {
            return true;
        }
        // Only https with a non-empty authority can match an internal domain. The suffix test runs
        // on the lowercased whole authority, port included.
        if (HTTPS.equalsIgnoreCase(scheme) &&
                !TextUtils.isEmpty(authority)) {
            authority = authority.toLowerCase();

            for (String internalDomain : INTERNAL_DOMAINS) {
                if (authority.endsWith(internalDomain)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    private static String trimTrailingZeros(String s) {
        // Zeros are stripped only after a decimal point, so "100" stays "100". A dot left with
        // nothing after it goes too: "5.000000" becomes "5".
        if (s.contains(".")) {
            return s.replaceAll("\\.?0*$", "");
        }
        return s;
    }

    public static final Uri getUserProfilePictureUrl(String userId, int size) {
        Context context = ApplicationContextProvider.getApplicationContext();
        SecretSettingsPreferences settings = SecretSettingsPreferences.getInstance(context);
        Uri.Builder ub = settings.getServerUri().buildUpon();
        try {
            // appendPath encodes userId as one segment, and "v2/users" is taken as already
            // encoded. On failure the URI built so far is returned.
            ub.appendEncodedPath("v2/users").appendPath(userId).appendPath("picture");
            // A size of zero or less omits the size parameter.
            if (size > 0) {
                ub.appendQueryParameter("size", String.valueOf(size));
            }
        } catch (Throwable ex) {
            Log.e(LOG_TAG, "Could not encode user id", ex);
        }
        return ub.build();
    }

    private static void appendHeaders(StringBuilder sb, Headers headers) {
        sb.append("H{");
        // Null or empty headers are logged as "H{}".
        int headerCount = (headers != null ? headers.size() : 0);
        if (headerCount > 0) {
            for (int index = 0; index < headerCount; ++index) {
                sb.append(headers.name(index)).append('=').append(headers.value(index)).append(';');
            }
        }
        sb.append('}');
    }


    private static boolean APIRequest(java.util.logging.Logger logger, int requestId, Request request) {

        boolean rv = false;
        if (Log.isLevelLoggable((byte) 2) && (request != null)) {
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(request.method()).append(']');
            sb.append(' ').append(request.urlString()).append(' ');
            RequestBody requestBody = request.body();
            if (requestBody != null) {
                // -1 stands for an unknown length, or a length that threw.
                long contentLength = -1L;
                try {
                    contentLength = requestBody.contentLength();
                } catch (Throwable ignore) {
                }
                MediaType mt = requestBody.contentType();
                if (mt != null) {
                    sb.append(" B[").append(mt.type()).append('/').append(mt.subtype()).append("](")
                            .append(contentLength).append(')');
                    rv = ("text".equals(mt.type()) ||
                            ("application".equals(mt.type())
                                    && ("json".equals(mt.subtype())
                                    || "xml".equals(mt.subtype())
                                    || "x-www-form-urlencoded".equals(mt.subtype())
                            )
                            )
                    );
                }
            }

            // The id is printed as eight hex digits, so 26 becomes "0000001A". "->" marks outgoing
            // and "<-" marks incoming.
            String msg = String.format(Locale.US, "[%08X](->): ", requestId) + sb.toString();
            if (logger != null) {
                logger.log(Level.INFO, msg);
            } else {
                Log.v(NETWORK_LOG_TAG, msg);
            }
        }

        return rv;
    }

    private static boolean APIRequestBody(java.util.logging.Logger logger, int requestId, Request request) {

        boolean rv = false;
        // Bodies are written only to the file logger, never to logcat. The whole body is copied
        // into memory first.
        if ((logger != null) && (request != null)) {
            StringBuilder sb = new StringBuilder();
            RequestBody requestBody = request.body();
            if (requestBody != null) {
                MediaType mt = requestBody.contentType();
                try {
                    okio.Buffer buffer = new okio.Buffer();
                    requestBody.writeTo(buffer);
                    buffer.close();

                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream((int) buffer.size());
                    buffer.writeTo(bos);
                    bos.close();

                    // Any failure, including a body with no content type, leaves the logged body
                    // empty. Without a charset the platform default is used.
                    sb.append((mt.charset() != null)
                            ? bos.toString(mt.charset().name())
                            : bos.toString()
                    );
                } catch (Throwable ignore) {
                }
            }

            logger.log(Level.INFO, String.format(Locale.US, "[%08X](->)[BODY]\n", requestId) + sb.toString());
        }

        return rv;
    }

    private static boolean APIResponse(java.util.logging.Logger logger, int requestId, Response response) {

        boolean rv = false;
        if (Log.isLevelLoggable((byte) 2) && (response != null)) {
            StringBuilder sb = new StringBuilder();
            // The status code is zero-padded to three digits, so 200 stays "200" and 99 becomes
            // "099".
            sb.append('[').append(String.format(Locale.US, "%03d", response.code())).append(']');
            sb.append(' ').append(response.message()).append(' ');
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                MediaType mt = responseBody.contentType();
                if (mt != null) {
                    long contentLength = -1L;
                    try {
                        contentLength = responseBody.contentLength();
                    } catch (Throwable ignore) {
                    }
                    sb.append(" B[").append(mt.type()).append('/').append(mt.subtype()).append("](")
                            .append(contentLength).append(')');

                    rv = ("text".equals(mt.type()) ||
                            ("application".equals(mt.type()) &&
                                    ("json".equals(mt.subtype())
                                            || "xml".equals(mt.subtype())
                                            || "x-www-form-urlencoded".equals(mt.subtype())
                                    )
                            )
                    );
                }
            }

            String msg = String.format(Locale.US, "[%08X](<-): ", requestId) + sb.toString();
            if (logger != null) {
                logger.log(Level.INFO, msg);
            } else {
                Log.v(NETWORK_LOG_TAG, msg);
            }
        }

        return rv;
    }

    // Takes bytes already read by the caller, so the response stream is not consumed here. Always
    // returns false.
    private static boolean APIResponseBody(java.util.logging.Logger logger, int requestId, Response response, byte[] bytes) {

        boolean rv = false;
        if ((logger != null) && (response != null)) {
            StringBuilder sb = new StringBuilder();
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                MediaType mt = responseBody.contentType();
                try {

                    sb.append((mt.charset() != null)
                            ? new String(bytes, mt.charset())
                            : new String(bytes)
                    );
                } catch (Throwable ignore) {
                }
            }

            logger.log(Level.INFO, String.format(Locale.US, "[%08X](<-)[BODY]\n", requestId) + sb.toString());
        }

        return rv;
    }

    /**
     * Builds common request builder that contains all standard headers that are requested by server
     * implementer.
     *
     * @return RequestBuilder
     */
    public Request.Builder createCommonRequestBuilder() {

        // The standard headers are copied first, then the per-request time headers are added.
        Request.Builder builder = new Request.Builder().headers(mStandardHeaders);

        java.util.Calendar calendar = java.util.GregorianCalendar.getInstance(java.util.Locale.getDefault());
        java.util.Date now = calendar.getTime();
        builder.addHeader(HTTP_HEADER_X_TIMEZONE, calendar.getTimeZone().getID());
        // Local time is HH:mm:ss in the zone the formatter was created with.
        synchronized (mLocalTimeFormat) {
            builder.addHeader(HTTP_HEADER_X_LOCAL_TIME, mLocalTimeFormat.format(now));
        }
        // The offset is in hours and includes daylight saving at the current instant. +5:30 is
        // 19,800,000 ms / 3,600,000 = 5.5, sent as "5.5"; +2:00 is sent as "2"; -3:30 is sent as
        // "-3.5".
        double hours = calendar.getTimeZone().getOffset(now.getTime()) / (60.0 * 60.0 * 1000); // calculate hours
        long iHours = (long) hours;
        if (iHours == hours) {
            builder.addHeader(HTTP_HEADER_X_TIMEZONE_OFFSET, String.format(Locale.US, "%d", iHours));
        } else {
            // "%f" with Locale.US gives six decimals with a '.', so "5.500000" is trimmed to
            // "5.5".
            builder.addHeader(HTTP_HEADER_X_TIMEZONE_OFFSET, trimTrailingZeros(String.format(Locale.US, "%f", hours)));
        }

        return builder;
    }

    /**
     * Builds common request builder that contains all standard headers that are requested by server
     * implementer.
     *
     * @param session @See Session
     * @return RequestBuilder
     */

    public Request.Builder createCommonRequestBuilder(Session session) {

        Request.Builder builder = createCommonRequestBuilder();
        if (session != null) {
            // The same token is sent under both header names. A null session adds neither.
            builder.addHeader(HTTP_HEADER_AUTHENTICATION, String.format(Locale.US, "OAuth %s", session.getAccessToken()));
            builder.addHeader(HTTP_HEADER_AUTHORIZATION, String.format(Locale.US, "OAuth %s", session.getAccessToken()));
        }

        return builder;
    }

    /**
     * Device UUID queried at startup from system. It contains a long unique ID identifying the device.
     *
     * @return Device UUID
     */
    @NonNull
    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    /**
     * Attempts to execute specified request in current thread. Blocks. no guarantees.
     *
     * @param request API request ot be executed.
     * @param <T>     Return type specifier of the request.
     * @return API reply typified accordingly.
     * @throws APIException Carries exception that interrupted the request execution.
     */
    public <T> T callRequest(@NonNull APIRequest<T> request) throws APIException {
        return callRequest((Uri) null, request);
    }

    /**
     * Attempts to execute specified request against given server in current thread. Blocks. no guarantees.
     *
     * @param serverUri @see Uri (optional)
     * @param request   API request ot be executed.
     * @param <T>       Return type specifier of the request.
     * @return API reply typified accordingly.
     * @throws APIException Carries exception that interrupted the request execution.
     */
    public <T> T callRequest(Uri serverUri, @NonNull APIRequest<T> request) throws APIException {

        int requestId;
        APIException exception = null;
        T rv = null;

        // Ids are taken and incremented under one lock, so concurrent calls never share an id.
        // After Integer.MAX_VALUE the counter wraps to negative and logs as "80000000".
        synchronized (mAPICallsCountLock) {
            requestId = mAPICallsCount;
            ++mAPICallsCount;
        }

        try {
            // A null argument falls back to the default server. If that is null too, the resulting
            // exception is wrapped in an APIException.
            if (serverUri == null) {
                serverUri = mServerUri;
            }

            Request.Builder requestBuilder;
            // Common headers and the OAuth token are attached only for the default server or an
            // https host on an internal domain. Any other server receives no device or auth
            // headers.
            if (areHeadersRequired(serverUri)) {
                requestBuilder = createCommonRequestBuilder(request.getSession(SessionController.getDefaultSession()));
            } else {
                requestBuilder = createCommonRequestBuilder();
            }

            Uri.Builder uriBuilder = serverUri.buildUpon();
            // Leading slashes are dropped, so "/v2/x" does not become "//v2/x".
            uriBuilder.appendEncodedPath(request.getEncodedPath().replaceFirst("^/+", ""));

            final String method = request.getHttpMethod();
            Map<String, String> params = request.getHttpParameters();
            RequestBody requestBody = request.getRequestBody();
            // For POST, PUT or DELETE without an explicit body, the parameters become a
            // form-encoded body. Every other case, including an explicit body, puts the parameters
            // in the query string.
            if ((requestBody == null)
                    && (("POST".equals(method)
                    || ("PUT".equals(method))
                    || ("DELETE".equals(method))))) {

                if ((params != null) && (params.size() > 0)) {
                    FormEncodingBuilder fe = new FormEncodingBuilder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        fe.add(param.getKey(), param.getValue());
                    }
                    requestBody = fe.build();
                } else if (("POST".equals(method)) || ("PUT".equals(method))) {
                    requestBody = RequestBody.create(APIRequest.JSON_MEDIA_TYPE, "{}");
                } else {
                    requestBody = null;
                }
            } else {
                if (params != null) {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
                    }
                }
            }
            String requestUriString = uriBuilder.build().toString();

            // OkHttp rejects POST and PUT without a body, so the empty JSON object chosen above
            // keeps those calls valid. A DELETE may go out with a null body.
            Request nativeRequest = requestBuilder.url(requestUriString).method(method, requestBody).build();
            APIRequest(mLogger, requestId, nativeRequest);
            Call call = mClient.newCall(nativeRequest);
            Response nativeResponse = call.execute();
            APIResponse(mLogger, requestId, nativeResponse);
            InputStream inputStream = nativeResponse.body().byteStream();

            // Only 200 to 206 count as success. 204 still reaches parseResponse, with an empty
            // stream.
            if (isHTTPStatusCodePositive(nativeResponse.code())) {

                try {
                    rv = request.parseResponse(inputStream);
                } finally {
                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (Throwable e) {

                        }
                    }
                }
            } else {
                // On a non-success status the error body is discarded. The caller gets only the
                // status code and message.
                printErrorLogAndClosStream(inputStream);
                Log.w(LOG_TAG, "Response code: " + nativeResponse.code() + " response message: " + nativeResponse.message());
                exception = new APIServerException(nativeResponse.code(), nativeResponse.message());
            }
        } catch (APIException e) {
            Log.w(LOG_TAG, "Error while executing callRequest method!", e);
            // rethrow exception later
            exception = e;
        } catch (Throwable e) {
            Log.w(LOG_TAG, "Error while executing callRequest method!", e);
            // wrap with APIException
            exception = new APIException(e);
        }

        if (exception != null) {
            throw exception;
        }
        return rv;
    }

    private void printErrorLogAndClosStream(InputStream is) {

        if (null != is) {
            try {
                is.close();
            } catch (Throwable e) {

            }
        }
    }

    private boolean isHTTPStatusCodePositive(int statusCode) {
        return statusCode >= HttpURLConnection.HTTP_OK && statusCode <= HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Asynchronously attempts to execute specified request on own thread. Notifies callback on main
     * thread. No guarantees.
     *
     * @param request  API request to be executed
     * @param callback Callback to be notified on main thread.
     * @param <T>      Return type specifier of the request.
     */
    public <T> void asyncCallRequest(@NonNull APIRequest<T> request, @NonNull OnAPIAsyncResponse<T> callback) {
        asyncCallRequest(null, request, callback, mMainThreadHandler);
    }

    /**
     * Asynchronously attempts to execute specified request on own thread. Notifies on specified handler thread (optional).
     * No guarantees.
     *
     * @param request  API request to be executed
     * @param callback Callback to be notified on given handler thread (optional).
     * @param <T>      Return type specifier of the request.
     */
    public <T> void asyncCallRequest(@NonNull APIRequest<T> request, @NonNull OnAPIAsyncResponse<T> callback, Handler callbackHandler) {
        asyncCallRequest(null, request, callback, callbackHandler);
    }

    /**
     * Asynchronously attempts to execute specified request on own thread. Notifies callback on main
     * thread. No guarantees.
     *
     * @param serverUri server to be executed on (optional)
     * @param request   API request to be executed
     * @param callback  Callback to be notified on main thread.
     * @param <T>       Return type specifier of the request.
     */
    public <T> void asyncCallRequest(Uri serverUri, @NonNull APIRequest<T> request, @NonNull OnAPIAsyncResponse<T> callback) {
        asyncCallRequest(serverUri, request, callback, mMainThreadHandler);
    }

    /**
     * Asynchronously attempts to execute specified request on own thread. Notifies on specified handler thread (optional).
     * No guarantees.
     *
     * @param serverUri       server to be executed on (optional)
     * @param request         API request to be executed
     * @param callback        Callback to be notified on given handler thread (optional).
     * @param callbackHandler Thread on which to execute callback (optional).
     * @param <T>             Return type specifier of the request.
     */
    public <T> void asyncCallRequest(Uri serverUri, @NonNull APIRequest<T> request, @NonNull OnAPIAsyncResponse<T> callback, Handler callbackHandler) {

        // A null handler means callbacks run on the main thread.
        Handler targetHandler = (callbackHandler != null) ? callbackHandler : mMainThreadHandler;
        AsyncHandlerRunner<T> handlerRunner = new AsyncHandlerRunner<>(serverUri, request, callback, targetHandler);
        mHTTPAsyncTasksExecutor.execute(handlerRunner);
    }

    /**
     * Sets the server used by default for all requests. Initially it is taken from build
     * configuration.
     *
     * @param server Default server to be used. Can be null for no server set.
     */
    public void setServerUri(Uri server) {
        mServerUri = server;
    }

    /**
     * Retrieves the server set.
     *
     * @return Server set as default. Can be null if not set.
     */
    public Uri getServerUri() {
        return mServerUri;
    }

    /**
     * Checks if GZIP is enabled.
     *
     * @return Whether GZIP is enabled
     */
    public boolean isServerGZIPContentEnabled() {
        // GZIP counts as enabled exactly when this instance's interceptor is in the client's list.
        return mClient.interceptors().contains(mGZIPRequestInterceptor);
    }

    /**
     * Configures API HTTP client to transfer content using GZIP. Default is true.
     *
     * @param flag Enable or disable gzip
     */
    public void setServerGZIPContentEnabled(boolean flag) {

        // The guard keeps the shared interceptor from being added twice. Add and remove act on the
        // same instance, so the check stays consistent.
        if (flag != isServerGZIPContentEnabled()) {
            if (flag) {
                // enable interceptor
                mClient.interceptors().add(mGZIPRequestInterceptor);
            } else {
                // disable interceptor
                mClient.interceptors().remove(mGZIPRequestInterceptor);
            }
        }
    }

    /**
     * HTTP Header containing client supplied ID.
     **/
    private static final String HTTP_HEADER_X_CLIENT_ID = "X-Client-ID";
    /**
     * HTTP Header containing client supplied Version
     **/
    private static final String HTTP_HEADER_X_CLIENT_VERSION = "X-Client-Version";
    /**
     * HTTP Header containing client supplied UUID
     **/
    private static final String HTTP_HEADER_X_DEVICE_UUID = "X-Device-UUID";
    /**
     * HTTP Header containing client supplied Device Model
     **/
    private static final String HTTP_HEADER_X_DEVICE_MODEL = "X-Device-Model";
    /**
     * HTTP Header containing client supplied Device Hardware Description
     **/
    private static final String HTTP_HEADER_X_DEVICE_HARDWARE = "X-Device-Hardware";
    /**
     * HTTP Header containing client supplied Device Name
     **/
    private static final String HTTP_HEADER_X_DEVICE_NAME = "X-Device-Name";
    /**
     * HTTP Header containing client supplied Local Time info
     **/
    private static final String HTTP_HEADER_X_LOCAL_TIME = "X-Local-Time";
    /**
     * HTTP Header containing client supplied device timezone ID
     **/
    private static final String HTTP_HEADER_X_TIMEZONE = "X-Timezone";
    /**
     * HTTP Header containing client supplied device timezone offset
     **/
    private static final String HTTP_HEADER_X_TIMEZONE_OFFSET = "X-Timezone-Offset";
    /**
     * HTTP Header containing Authentication supplied for this api.
     */
    private static final String HTTP_HEADER_AUTHENTICATION = "Authentication";
    /**
     * HTTP Header containing Authorization supplied for this api.
     */
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";

    /**
     * OkHttp response source android header
     */
    final static String RESPONSE_SOURCE_ANDROID = "X-Android-Response-Source";
    /**
     * OkHttp response source library header
     */
    final static String RESPONSE_SOURCE_OKHTTP = "OkHttp-Response-Source";
    /**
     * Log tag for debug logging
     */
    private static final String LOG_TAG = "API";
    /**
     * Network Log tag for debug logging
     */
    private static final String NETWORK_LOG_TAG = "NETWORK";
    /**
     * HTTPS scheme string
     */
    private static final String HTTPS = "https";
    /**
     * List of internal domains
     */
    private static final ArrayList<String> INTERNAL_DOMAINS = new ArrayList<>();

    static {
        // Each suffix starts with "." or "-", so only a subdomain or a dash-joined name matches.
        // "api.vendor.example" matches ".vendor.example", while "vendor.example" and
        // "othervendor.example" do not.
        INTERNAL_DOMAINS.add(".vendor-com.appspot.example");
        INTERNAL_DOMAINS.add("-vendor-com.appspot.example");
        INTERNAL_DOMAINS.add(".vendor.example");
    }

    /**
     * Singleton instance holder.
     */
    private static volatile API sInstance;

    /**
     * Default constructor builds an OKHTTP client wrapper, that sets the default headers.
     */
    private API() {

        Logger logger = null;
        java.io.File networkLogFile = null;
        // The do/while(false) block lets each break skip straight to the logger setup with
        // networkLogFile still null. That disables file logging.
        do {
            try {

                // The field is read reflectively, so a BuildConfig without it compiles. A missing
                // field, or a null value, disables file logging.
                Field filePathFormatField = BuildConfig.class.getDeclaredField("NETWORK_LOG_FILE_PATH_FORMAT");
                final String networkLogFilePathFormat = (String) filePathFormatField.get(null);
                if (networkLogFilePathFormat == null) {
                    break;
                }
                String filePath = FileUtils.createExternalStorageFilePath(networkLogFilePathFormat);
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS");
                // The path format is applied with two arguments, the yyyyMMddHHmmssSSS timestamp
                // and then System.nanoTime().
                networkLogFile = new File(String.format(java.util.Locale.US, filePath, sdf.format(new Date()), System.nanoTime()));
            } catch (Throwable ignore) {
                break;
            }

            try {
                networkLogFile.getParentFile().mkdirs();
            } catch (Throwable th) {
                try {
                    Log.e(LOG_TAG, "Could not make log file folder!", th);
                } catch (Throwable ignore) {
                }
            }

        } while (false);

        if (networkLogFile != null) {
            logger = Logger.getLogger("com.tellalio.android.argus.api");
            try {
                // Records go only to the file handler and are not also passed up to the root
                // logger's handlers.
                logger.setUseParentHandlers(false);

                try {
                    File logFolder = networkLogFile.getParentFile();
                    logFolder.mkdirs();
                } catch (Throwable e) {
                }

                // The file is opened in append mode, so a reused path keeps earlier content.
                FileHandler fileHandler = new FileHandler(networkLogFile.getAbsolutePath(), true);
                fileHandler.setFormatter(new SimpleFormatter());
                logger.addHandler(fileHandler);
            } catch (Throwable th) {
                // Any failure leaves mLogger null. Request and response lines then go to logcat,
                // and bodies are not logged at all.
                logger = null;
                Log.e(LOG_TAG, "Could not create logger!", th);
            }
        }

        mLogger = logger;

        Context context = ApplicationContextProvider.getApplicationContext();

        mServerUri = BuildConfig.API_SERVER;

        // OkHttp (Network layer)
        mClient = new OkHttpClient();
        // GZIP is on by default.
        mClient.interceptors().add(mGZIPRequestInterceptor);

        // OkHttp requires HTTP_1_1 to be in this list. The order gives the preference used when
        // negotiating.
        List<com.squareup.okhttp.Protocol> protocolList = new ArrayList<>();
        protocolList.add(com.squareup.okhttp.Protocol.SPDY_3);
        protocolList.add(com.squareup.okhttp.Protocol.HTTP_2);
        protocolList.add(com.squareup.okhttp.Protocol.HTTP_1_1);
        mClient.setProtocols(protocolList);

        ContentResolver cr = context.getContentResolver();
        // Read once at construction; every request then carries this value in X-Device-UUID.
        mDeviceUUID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = (packageInfo != null) ? packageInfo.versionName : null;
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not extract version from package name!", e);
        }

        DeviceInformation deviceInformation = DeviceInformation.getInstance();
        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.add(HTTP_HEADER_X_CLIENT_ID, "com.tellalio.android.sleeptime");
        headerBuilder.add(HTTP_HEADER_X_DEVICE_UUID, (mDeviceUUID != null) ? mDeviceUUID : "");
        // OkHttp header values must not be null, so a missing version is sent as an empty string.
        headerBuilder.add(HTTP_HEADER_X_CLIENT_VERSION, (versionName != null) ? versionName : "");
        headerBuilder.add(HTTP_HEADER_X_DEVICE_MODEL, deviceInformation.getDeviceModel());
        headerBuilder.add(HTTP_HEADER_X_DEVICE_HARDWARE, deviceInformation.getDeviceHardware());
        headerBuilder.add(HTTP_HEADER_X_DEVICE_NAME, deviceInformation.getDeviceName());
        mStandardHeaders = headerBuilder.build();

        mMainThreadHandler = new Handler(Looper.getMainLooper());

        // At most four requests run at once, and further ones wait in the executor's queue.
        // mThreadCount is only touched inside this factory.
        mHTTPAsyncTasksExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {

            private int mThreadCount = 0;

            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "API Thread[" + (mThreadCount++) + "]");
            }
        });
    }

    /**
     * Utility asynchronous request task runner. It makes sure the requests are handled on the given
     * handler's thread. If no handler is given, it will always be the main thread.
     *
     * @param <T> the return type expected.
     */
    private static class AsyncHandlerRunner<T> implements Runnable {

        /**
         * Constructor.
         *
         * @param serverUri       Server to be executed on
         * @param request         API request to be executed
         * @param callback        Callback to be notified after completion
         * @param callbackHandler Handler on which to execute callback on.
         */
        AsyncHandlerRunner(Uri serverUri, @NonNull APIRequest<T> request, @NonNull OnAPIAsyncResponse<T> callback, @NonNull Handler callbackHandler) {
            mServerUri = serverUri;
            mRequest = request;
            // Callbacks always go through the wrapper returned here, never directly to the
            // caller's object.
            mCallback = OnAsyncCallResponseWrapper.wrapIfNeeded(callback);
            // The handler must not be null; callers pass the main-thread handler when none is
            // given.
            mHandler = callbackHandler;
        }

        @Override
        public void run() {

            // Always run in current/background thread
            try {
                // This goes through getInstance(), so the main-process rule applies to async calls
                // too.
                final T result = API.getInstance().callRequest(mServerUri, mRequest);
                // Exactly one of the two callbacks is posted per run, always on mHandler, never on
                // the pool thread.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onAPIRequestSuccess(mRequest, result);
                    }
                });
            } catch (final Throwable t) {
                // Errors and runtime exceptions are also caught and reported as failures, wrapped
                // in an APIException.
                final APIException e = ((t instanceof APIException) ? (APIException) t : new APIException(t));
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mCallback.onAPIRequestFailure(mRequest, e);
                    }
                });
            }
        }

        private Uri mServerUri;
        private APIRequest<T> mRequest;
        private OnAPIAsyncResponse<T> mCallback;
        private Handler mHandler;
    }

    /**
     * Responsible for generating required headers for every request, if invoked by this class
     * instance.
     */
    private final Headers mStandardHeaders;

    /**
     * Request interceptor for GZIP content, enabled by default.
     */
    private GZIPRequestInterceptor mGZIPRequestInterceptor = new GZIPRequestInterceptor();

    /**
     * OKHTTP client instance.
     */
    private final OkHttpClient mClient;

    /**
     * Standard local time format used for local time header.
     */
    private java.text.SimpleDateFormat mLocalTimeFormat = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);

    /**
     * Ticker counting API calls for log purposes.
     */
    private volatile int mAPICallsCount = 0;
    /**
     * Synch object to ensure that tick is only done once per call.
     */
    private final Object mAPICallsCountLock = new Object();

    /**
     * Default server requests are built against, unless a server is given per call.
     */
    private Uri mServerUri;

    /**
     * The Android ID (Settings.Secure) identifying the device.
     */
    private String mDeviceUUID;

    /**
     * Main thread handler, used for callbacks when no other handler is given.
     */
    private final Handler mMainThreadHandler;

    /**
     * Thread executor we are using for running requests asynchronously.
     */
    private final ExecutorService mHTTPAsyncTasksExecutor;

    /**
     * loggers used to write request logs to file.
     */
    private final java.util.logging.Logger mLogger;
}
