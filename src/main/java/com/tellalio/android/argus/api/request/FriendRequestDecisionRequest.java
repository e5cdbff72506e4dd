/*
 * Answers a friend request with a PUT to v2/friendrequest/<userId>, sending the decision as
 * {"status": decision}. The three public constants are the decision strings this class defines.
 * parseResponse only checks the reply for an API error and returns true when none is found.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

public class FriendRequestDecisionRequest extends AbstractAPIRequest<Boolean> {


    public static final String ACCEPTED = "accepted";
    public static final String IGNORED = "ignored";
    public static final String REVOKED = "revoked";


    /**
     * The %s is filled with the user id through the base class's formatURLEncoded in
     * getEncodedPath.
     */
    private static final String PATH = "v2/friendrequest/%s";

    private String userId;
    private String decision;

    public FriendRequestDecisionRequest(String userId, String decision) {
        super("PUT");
        this.decision = decision;
        this.userId = userId;
    }

    @Override
    public RequestBody getRequestBody() {

        ObjectNode body = new ObjectNode(JsonNodeFactory.instance);
        // For example a decision of ACCEPTED produces the body {"status":"accepted"}.
        body.put("status", decision);

        return RequestBody.create(JSON_MEDIA_TYPE, body.toString());
    }

    @Override
    public String getEncodedPath() {

        return formatURLEncoded(PATH, userId);
    }

    @Override
    public Boolean parseResponse(InputStream response) throws APIException {

        try {
            // The mapper comes straight from ObjectMapperProvider's shared JSON instance, not from
            // getSharedObjectMapper.
            final ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            JsonNode payload = mapper.readTree(response);
            ensureNotErrorOrThrowException(payload);


        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
        // True is reached only when ensureNotErrorOrThrowException returned without throwing; the
        // rest of the reply is ignored.
        return true;
    }
}
