/*
 * Sends a new friend request with a POST to v2/friendrequests, naming the target user in a "to"
 * array. The reply is checked for an API error and then mapped as a whole into a
 * FriendRequestResponse.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FriendRequestResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

public class FriendRequestPost extends AbstractAPIRequest<FriendRequestResponse> {

    private String userId;

    public FriendRequestPost(String userId){
        super("POST");
        this.userId = userId;
    }
    @Override
    public String getEncodedPath() {

        return "v2/friendrequests";
    }

    @Override
    public RequestBody getRequestBody() {

        RequestBody body = null;
        // With a null userId no JSON is built and the method returns a null body.
        if(userId != null) {
            ObjectNode root = new ObjectNode(JsonNodeFactory.instance);
            final ArrayNode to = root.putArray("to");
            // The id is prefixed in the array entry, for example userId "42" gives
            // {"to":["id:42"]}.
            to.add("id:" + userId);

            body = RequestBody.create(JSON_MEDIA_TYPE, root.toString());
        }
        return body;
    }

    @Override
    public FriendRequestResponse parseResponse(InputStream response) throws APIException {

        try {
            final ObjectMapper mapper = getSharedObjectMapper();
            JsonNode payload = mapper.readTree(response);

            // An error payload throws here, before any attempt to map it as a
            // FriendRequestResponse.
            ensureNotErrorOrThrowException(payload);

            // The whole top-level object is mapped, so the response fields must sit at the root of
            // the reply.
            FriendRequestResponse r = mapper.treeToValue(payload, FriendRequestResponse.class);

            return r;
        } catch (IOException ioException) {
            // Both read and mapping failures are IOExceptions in Jackson and end up as
            // APIException.
            throw new APIException(ioException);
        }
    }
}
