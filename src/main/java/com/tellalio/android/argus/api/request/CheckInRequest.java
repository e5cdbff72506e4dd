/*
 * Fetches one check-in by id with a GET. The query always states whether to expand and whether to
 * include deleted entries, and adds a user id only when one is given. The result is parsed,
 * checked for an error object, mapped to CheckIn and sanitized. The nested Builder collects the
 * same options and passes them to the full constructor.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.sanitizers.CheckInSanitizers;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests a check-in by id.
 */
public class CheckInRequest extends AbstractAPIRequest<CheckIn> {
    /**
     * Combined with the base in getEncodedPath, this gives "v2/checkins/<id>/".
     */
    private final static String SUFFIX = "/%s/";
    private final String mId;
    private final String mUserId;
    private final boolean mExpand;
    private final boolean mIncludeDeleted;

    public CheckInRequest(@NonNull String pId) {
        // No session, so the caller's default applies; no user id; not expanded; deleted entries
        // excluded.
        this(null, pId, null, false, false);
    }

    public CheckInRequest(Session pSession, @NonNull String pId, String pUserId, boolean pExpand, boolean pIncludeDeleted) {
        super(HTTP_METHOD_GET, pSession);
        // The assignment happens inside the test, so the final field is set and a null id fails at
        // once with a NullPointerException; @NonNull by itself is only a hint.
        if ((mId = pId) == null) {
            throw new NullPointerException("CheckIn id cannot be null!");
        }
        mUserId = pUserId;
        mExpand = pExpand;
        mIncludeDeleted = pIncludeDeleted;
    }

    @Override
    public String getEncodedPath() {
        // The id is URL-encoded before substitution, so id "ab 1" gives "v2/checkins/ab%201/".
        return formatURLEncoded("v2/checkins"+SUFFIX, mId);
    }


    public String getUserId() {
        return mUserId;
    }

    public boolean isExpandingCheckIns() {
        return mExpand;
    }

    public boolean isIncludingDeleted() {
        return mIncludeDeleted;
    }

    @NonNull
    public String getId() {
        return mId;
    }


    @Override
    public Map<String, String> getHttpParameters() {
        // Holds at most three entries.
        HashMap<String, String> params = new HashMap<>(8);
        // Both flags are always sent: "all" or "none" for expansion, and "true" or "false" for
        // deleted entries.
        params.put(HTTP_PARAM_EXPAND_KEY, isExpandingCheckIns() ? HTTP_PARAM_EXPAND_VALUE_ALL : HTTP_PARAM_EXPAND_VALUE_NONE);
        params.put(HTTP_PARAM_INCLUDE_DELETED_KEY, String.valueOf(isIncludingDeleted()));
        if (mUserId != null) {
            params.put(HTTP_PARAM_USER_ID_KEY, mUserId);
        }
        return params;
    }

    @Override
    public CheckIn parseResponse(InputStream response) throws APIException {
        try {
            // Convert from input stream to JSON tree.
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);

            // Ensure parsed node is not error.
            ensureNotErrorOrThrowException(node);

            // Return the sanitized check-in.
            CheckIn result = objectMapper.treeToValue(node, CheckIn.class);
            // Sanitizing runs on the same object that is returned, after the error check and
            // mapping.
            CheckInSanitizers.sanitizeCheckIn(result);
            return result;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

    /**
     * Every option defaults to null or false. Because build calls the checking constructor, a null
     * id fails at build time and not when the Builder is created.
     */
    public static class Builder implements AbstractAPIRequest.Builder<CheckIn> {
        private final String mId;
        private Session mSession;
        private String mUserId;
        private boolean mExpand;
        private boolean mIncludeDeleted;

        /**
         * The id is stored unchecked here.
         */
        public Builder(@NonNull String pId) {
            mId = pId;
        }

        public Builder setSession(Session pSession) {
            mSession = pSession;
            return this;
        }

        public Builder setExpandCheckIns(boolean pExpand) {
            mExpand = pExpand;
            return this;
        }

        public Builder setUserId(String pUserId) {
            mUserId = pUserId;
            return this;
        }

        public Builder setIncludeDeleted(boolean pIncludeDeleted) {
            mIncludeDeleted = pIncludeDeleted;
            return this;
        }

        @Override
        public CheckInRequest build() {
            // Each call creates a new request from the Builder's current values, so one Builder
            // can produce several requests.
            return new CheckInRequest(mSession, mId, mUserId, mExpand, mIncludeDeleted);
        }
    }
}
