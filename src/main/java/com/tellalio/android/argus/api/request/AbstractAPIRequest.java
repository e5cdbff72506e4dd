package com.tellalio.android.argus.api.request;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.RequestBody;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base request. A session given at construction overrides the caller's default. By default there
 * is no body and there are no parameters.
 */
public abstract class AbstractAPIRequest<T> implements APIRequest<T>
{
    private final static String LOG_TAG = "AbstractAPIRequest";
    private final String mMethod;
    private Session mSession;
    /**
     * Each request gets its own bundle, so getUserInfo never returns null. Callers mutate the
     * returned bundle directly.
     */
    private Bundle mUserInfo = new Bundle();

    protected AbstractAPIRequest(@NonNull String pMethod) {
        this(pMethod, null);
    }

    protected AbstractAPIRequest(@NonNull String pMethod, Session pSession) {
        super();
        mMethod = pMethod;
        mSession = pSession;
    }

    @Override
    public final String getHttpMethod() {
        return mMethod;
    }

    @Override
    public RequestBody getRequestBody() {
        return null;
    }

    @Override
    public Session getSession(Session pDefault) {
        return mSession != null ? mSession : pDefault;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        return null;
    }

    /**
     * Null values are skipped, so the map never holds null. An existing key is overwritten.
     */
    protected void insertIfNotNull(HashMap<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    @Override
    @NonNull
    public Bundle getUserInfo() {
        return mUserInfo;
    }

    /**
     * URL encodes the specified format string and arguments for the US local.
     * @param format the format string.
     * @param attrs the arguments of the format string.
     */
    protected static String formatURLEncoded(@NonNull String format, String... attrs) {
        // Locale.US keeps formatting independent of the device locale.
        return formatURLEncoded(Locale.US, format, attrs);
    }

    /**
     * URL formats the specified format string and arguments for the provided local.
     * @param locale the local to use.
     * @param format the format string.
     * @param attrs the arguments of the format string.
     */
    protected static String formatURLEncoded(@NonNull Locale locale, @NonNull String format, String... attrs) {
        // URL encode if applicable.
        if (attrs != null && attrs.length > 0) {
            // Every argument is URL-encoded before substitution. For example, "a b/c" becomes
            // "a%20b%2Fc", so a slash in an id cannot add a path segment. On any failure, the
            // unformatted format string is returned. With no arguments, the format is returned
            // unchanged.
            try {
                String[] encodedAttrs = new String[attrs.length];
                for (int i = 0; i < attrs.length; i++) {
                    encodedAttrs[i] = URLEncoder.encode(attrs[i], "UTF-8").replace("+", "%20");
                }
                format = String.format(locale, format, (Object[]) encodedAttrs);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not encode url!", t);
            }
        }
        return format;
    }

    /**
     * Returns the shared object mapper used for JSON parsing/marshalling.
     * @return the object mapper
     */
    protected static ObjectMapper getSharedObjectMapper() {
        return ObjectMapperProvider.getSharedJsonInstance();
    }

    // =================================================================================================================
    // Error handling and Throwing Exceptions.
    // =================================================================================================================
    /**
     * Parses the response for obvious error format (error - code/errorDetail)
     * @param node The parsed node.
     * @throws APIServerException in case an error is found and properly parsed.
     */
    public static void ensureNotErrorOrThrowException(JsonNode node) throws APIServerException {
        // Without an "error" key this returns normally. A missing detail becomes "". A missing or
        // non-numeric code becomes 0.
        if (node.has("error")) {
            JsonNode errorNode = node.get("error");
            String errorDetail = "";
            if (errorNode.has("errorDetail")) {
                errorDetail = errorNode.get("errorDetail").asText("");
            }
            int code = 0;
            if (errorNode.has("code")) {
                code = errorNode.get("code").asInt(0);
            }
            throw new APIServerException(code, errorDetail);
        }
    }

    /*
     * The request builder interface.
     */
    public interface Builder<T>{
        public APIRequest<T> build();
    }
}
