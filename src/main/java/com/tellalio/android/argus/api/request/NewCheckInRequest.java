/*
 * Creates a check-in on the server with a POST to v2/checkins. The check-in given to the
 * constructor, directly or through the Builder, is passed through CheckInSanitizers, and the
 * object the sanitizer returns is what gets stored. getRequestBody serializes that stored object
 * as JSON. parseResponse maps the reply into a CheckIn, which is the saved version the server
 * sends back.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.sanitizers.CheckInSanitizers;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

import junit.framework.Assert;

public class NewCheckInRequest
        extends AbstractAPIRequest<CheckIn> {

    private static final String LOG_TAG = "NewCheckInRequest";

    /**
     * Builder for {@link NewCheckInRequest}.
     */

    public static class Builder
            implements AbstractAPIRequest.Builder<CheckIn> {

        // Mandatory non-null fields

        private final ICheckIn mCheckIn;

        // Optional fields

        private Session mSession;

        /**
         * The Builder only holds the check-in; sanitizing happens later, when build calls the
         * request constructor.
         */
        public Builder(@NonNull ICheckIn checkIn) {
            mCheckIn = checkIn;
        }

        public Builder setSession(Session session) {
            mSession = session;
            return this;
        }

        /**
         * Creates the {@link NewCheckInRequest}.
         *
         * @return {@link NewCheckInRequest}
         */

        @Override
        public NewCheckInRequest build() {
            // A session that was never set reaches the request as null.
            return new NewCheckInRequest(mSession, mCheckIn);
        }
    }

    // Required fields

    private final ICheckIn mCheckIn;

    public NewCheckInRequest(@NonNull ICheckIn checkIn) {
        this(null, checkIn);
    }

    public NewCheckInRequest(Session session, @NonNull ICheckIn checkIn) {
        super("POST", session);

        // The field holds the sanitizer's return value, not necessarily the object passed in, and
        // getCheckIn and the body both use that value.
        mCheckIn = CheckInSanitizers.sanitizeCheckIn(checkIn);
        // If the sanitizer returns null, the assertion throws an AssertionFailedError and the
        // request is never created.
        Assert.assertNotNull("Check-in cannot be null at this point!", mCheckIn);
    }

    @Override
    public String getEncodedPath() {
        return "v2/checkins";
    }

    @NonNull
    public ICheckIn getCheckIn() {
        return mCheckIn;
    }

    @Override
    public RequestBody getRequestBody() {
        RequestBody returnRequest = null;

        try {
            // Serialization goes through a tree and then a string; any failure is logged and a
            // null body is returned.
            final JsonNode checkInJsonNode = getSharedObjectMapper().valueToTree(mCheckIn);
            final String checkinJsonString = getSharedObjectMapper().writeValueAsString(checkInJsonNode);
            returnRequest = RequestBody.create(JSON_MEDIA_TYPE, checkinJsonString);

        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not create check in json representation!", t);
        }

        return returnRequest;
    }

    @Override
    public CheckIn parseResponse(InputStream response)
            throws APIException {

        try {
            final ObjectMapper mapper = getSharedObjectMapper();
            JsonNode payload = mapper.readTree(response);

            ensureNotErrorOrThrowException(payload);

            // The returned check-in is mapped from the reply as is, without the sanitizer pass
            // that CheckInsRequest applies to listed check-ins.
            CheckIn checkInSaved = mapper.treeToValue(payload, CheckIn.class);

            return checkInSaved;

        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
