/*
 * An OkHttp interceptor added to Picasso's client asks getHeaders about each request URL and, when
 * it gets any headers, sends a copy of the request with them set.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.picasso.OkHttpDownloader;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.authentication.SessionController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Picasso downloader that sends the app's API headers (time zone, session token) to the app's
 * own servers, and to no other host.
 */
public class OkHttpsDownloader extends OkHttpDownloader {

    public OkHttpsDownloader(Context context) {
        super(context);
        getClient().interceptors().add(new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Map<String, String> headers = getHeaders(request.urlString());
                // Requests to other hosts pass through untouched.
                if (headers.isEmpty()) {
                    return chain.proceed(request);
                }
                Request.Builder builder = request.newBuilder();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // header() replaces any value already set under that name.
                    builder.header(header.getKey(), header.getValue());
                }
                return chain.proceed(builder.build());
            }
        });
    }

    /**
     * Empty unless the URL points at the app's API server or an internal https domain.
     */
    public static Map<String, String> getHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        API api = API.getInstance();
        // A null URL, or one the API says needs no headers, yields an empty map.
        if (url == null || !api.areHeadersRequired(Uri.parse(url))) {
            return headers;
        }
        // A full request is built only to read the headers the API's common builder adds for the
        // default session; the URL is set because OkHttp cannot build a request without one.
        Headers requestHeaders = api.createCommonRequestBuilder(SessionController.getDefaultSession())
                .url(url).build().headers();
        for (int i = 0; i < requestHeaders.size(); i++) {
            // Repeated header names keep only their last value in the map.
            headers.put(requestHeaders.name(i), requestHeaders.value(i));
        }
        return headers;
    }
}
