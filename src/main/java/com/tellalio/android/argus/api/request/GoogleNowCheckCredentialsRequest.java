/*
 * Fetches Google Now credentials with a GET to v2/googlenow/refreshtoken and no body. After the
 * base class's error check, the whole reply object is mapped into a GoogleNowAuthData.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.GoogleNowAuthData;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class GoogleNowCheckCredentialsRequest
        extends AbstractAPIRequest<GoogleNowAuthData> {

    private static final String LOG_TAG = "GoogleNowCheckCredentialsRequest";

    public GoogleNowCheckCredentialsRequest() {
        // Delegates with a null session to the constructor that takes one.
        this(null);
    }

    public GoogleNowCheckCredentialsRequest(Session session) {
        super("GET", session);
    }

    @Override
    public String getEncodedPath() {
        return "v2/googlenow/refreshtoken";
    }

    @Override
    public GoogleNowAuthData parseResponse(InputStream response)
            throws APIException {

        try {
            final ObjectMapper mapper = getSharedObjectMapper();
            JsonNode payload = mapper.readTree(response);

            ensureNotErrorOrThrowException(payload);
            // The root of the payload is mapped directly, so the auth fields are expected at the
            // top level of the reply.
            GoogleNowAuthData googleAuth = mapper.treeToValue(payload, GoogleNowAuthData.class);
            return googleAuth;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
