/*
 * Describes one API call. An implementation supplies the HTTP method, the encoded path, a
 * parameter map, an optional body and an optional session. It then turns the raw response stream
 * into a typed result T. Shared constants give the parameter names and values, the media types and
 * the method strings.
 */
package com.tellalio.android.argus.api.request;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;
import java.util.Map;

public interface APIRequest<T>
{
    /*
     *  Constants.
     */
    String HTTP_PARAM_USER_ID_KEY = "userId";
    String HTTP_PARAM_USERS_KEY = "users";
    String HTTP_PARAM_LATITUDE_KEY = "lat";
    String HTTP_PARAM_LONGITUDE_KEY = "long";
    String HTTP_PARAM_EXPAND_KEY = "_expand";
    String HTTP_PARAM_INCLUDE_DELETED_KEY = "_includeDeleted";
    String HTTP_PARAM_EXPAND_VALUE_NONE = "none";
    String HTTP_PARAM_EXPAND_VALUE_ALL = "all";
    String HTTP_PARAM_LIMIT_KEY = "limit";
    String HTTP_PARAM_TIMESTAMP_BEFORE_KEY = "beforeTimestamp";
    String HTTP_PARAM_TIMESTAMP_AFTER_KEY = "afterTimestamp";
    String HTTP_PARAM_MODIFIED_BEFORE_KEY = "modifiedBefore";
    String HTTP_PARAM_MODIFIED_AFTER_KEY = "modifiedAfter";
    String HTTP_PARAM_TYPE_KEY = "type";
    String HTTP_PARAM_SUBTYPE_KEY = "subtype";
    String HTTP_PARAM_TAG_KEY = "tag";
    String HTTP_PARAM_TAG_S_KEY = "s";
    String HTTP_PARAM_GRANT_TYPE_KEY = "grant_type";
    /**
     * The two values for grant_type: client-credentials or password login.
     */
    String HTTP_PARAM_GRANT_TYPE_VALUE_CLIENT_CREDENTIALS = "client_credentials";
    String HTTP_PARAM_GRANT_TYPE_VALUE_PASSWORD = "password";
    String HTTP_PARAM_EMAIL_KEY = "email";
    String HTTP_PARAM_PASSWORD_KEY = "password";
    String HTTP_PARAM_RECOVER_PASSWORD_KEY = "recoverPassword";
    String HTTP_PARAM_CREATE_ACCOUNT_KEY = "createAccount";
    String HTTP_PARAM_COMMENTS_KEY = "comments";
    String HTTP_PARAM_LIKES_KEY = "likes";
    /**
     * Content types for form-encoded and JSON bodies, both declaring UTF-8.
     */
    MediaType URL_ENCODED_X_WWW_FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    String HTTP_METHOD_GET = "GET";
    String HTTP_METHOD_POST = "POST";
    String HTTP_METHOD_PUT = "PUT";
    String HTTP_METHOD_DELETE = "DELETE";

    String getHttpMethod();

    RequestBody getRequestBody();

    Map<String, String> getHttpParameters();

    /**
     * The path must already be URL-encoded; AbstractAPIRequest.formatURLEncoded builds such paths
     * by encoding each argument before substitution.
     */
    String getEncodedPath();

    /**
     * The caller passes its default session; AbstractAPIRequest returns its own session when one
     * was set and that default otherwise.
     */
    Session getSession(Session defaultSession);


    T parseResponse(InputStream response) throws APIException;

    /**
     * Must not return null. AbstractAPIRequest returns a Bundle created with the request, which
     * callers can fill with extra data.
     */
    @NonNull
    Bundle getUserInfo();
}
