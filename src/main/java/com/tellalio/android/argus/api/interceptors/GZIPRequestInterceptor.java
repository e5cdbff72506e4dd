/*
 * An OkHttp interceptor that replaces each request body with a gzip-compressed copy before passing
 * the request down the chain. The body is compressed in memory first, which gives the new body a
 * known length. Requests without a body, or already carrying a Content-Encoding header, pass
 * through unchanged.
 */
package com.tellalio.android.argus.api.interceptors;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Compresses request bodies with gzip and marks them with "Content-Encoding: gzip".
 */
public class GZIPRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        // Skipping bodies that already declare an encoding avoids compressing twice.
        if (original.body() == null || original.header("Content-Encoding") != null) {
            return chain.proceed(original);
        }
        // Rebuilding with the same method is how the compressed body replaces the original one.
        Request compressed = original.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(original.method(), gzip(original.body()))
                .build();
        return chain.proceed(compressed);
    }

    private static RequestBody gzip(final RequestBody body) throws IOException {
        final Buffer buffer = new Buffer();
        BufferedSink gzipSink = Okio.buffer(new GzipSink(buffer));
        body.writeTo(gzipSink);
        // Closing the gzip sink flushes the rest of the data and writes the gzip trailer into the
        // buffer. Without it the body would be cut short.
        gzipSink.close();
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // The compressed size is known because everything was written to the buffer before
                // the request is sent.
                return buffer.size();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // snapshot() copies the bytes without consuming the buffer, so the body can be
                // written more than once.
                sink.write(buffer.snapshot());
            }
        };
    }
}
