/*
 * Sends Google Now credentials to the server with a POST to v2/googlenow/authtoken. getRequestBody
 * serializes the GoogleNowAuthData given to the constructor as the JSON body. parseResponse only
 * checks the reply for an API error and returns true when none is found.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.GoogleNowAuthData;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

public class GoogleNowAddCredentialsRequest
        extends AbstractAPIRequest<Boolean> {

    private static final String LOG_TAG = "GoogleNowAddCredentialsRequest";

    private GoogleNowAuthData mAuthData;

    public GoogleNowAddCredentialsRequest(GoogleNowAuthData authData) {
        // Delegates with a null session to the two-argument constructor.
        this(null, authData);
    }

    public GoogleNowAddCredentialsRequest(Session session, GoogleNowAuthData authData) {
        super("POST", session);

        mAuthData = authData;
    }

    @Override
    public String getEncodedPath() {
        return "v2/googlenow/authtoken";
    }

    @Override
    public RequestBody getRequestBody() {
        RequestBody returnRequest = null;

        try {
            // The auth data is turned into a tree and then into a string with the shared mapper; a
            // failure in either step is caught below.
            final JsonNode checkInJsonNode = getSharedObjectMapper().valueToTree(mAuthData);
            final String checkinJsonString = getSharedObjectMapper().writeValueAsString(checkInJsonNode);
            returnRequest = RequestBody.create(JSON_MEDIA_TYPE, checkinJsonString);

        } catch (Throwable t) {
            // On any failure the error is logged and the method falls through to return a null
            // body.
            Log.e(LOG_TAG, "Could not create check in json representation!", t);
        }

        return returnRequest;
    }

    @Override
    public Boolean parseResponse(InputStream response)
            throws APIException {

        try {
            final ObjectMapper mapper = getSharedObjectMapper();
            JsonNode payload = mapper.readTree(response);

            ensureNotErrorOrThrowException(payload);

            // Nothing from the reply is kept: success means only that the payload held no API
            // error.
            return true;

        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
