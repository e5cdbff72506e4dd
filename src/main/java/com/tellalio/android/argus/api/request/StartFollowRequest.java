/*
 * Follows another user by posting {"followUserId": userId} as JSON to v2/following, always without
 * a session, and maps the reply to a StartFollowResponse. The reply tree goes through
 * ensureNotErrorOrThrowException before it is mapped, and any IOException is rethrown as
 * APIException.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.StartFollowResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

public class StartFollowRequest extends AbstractAPIRequest<StartFollowResponse> {

    private String userId;

    public StartFollowRequest(String userId) {
        // The only constructor, so the session passed to the superclass is always null.
        super("POST", null);

        this.userId = userId;
    }

    @Override
    public String getEncodedPath() {
        return "v2/following";
    }

    @Override
    public RequestBody getRequestBody() {
        ObjectNode jsonNode = new ObjectNode(JsonNodeFactory.instance);
        // With a null userId, Jackson's put stores a JSON null, so the body becomes
        // {"followUserId":null}.
        jsonNode.put("followUserId", userId);
        return RequestBody.create(JSON_MEDIA_TYPE, jsonNode.toString());
    }

    @Override
    public StartFollowResponse parseResponse(InputStream content) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode root = objectMapper.readTree(content);
            ensureNotErrorOrThrowException(root);

            return objectMapper.treeToValue(root, StartFollowResponse.class);
        } catch (IOException ioEx) {
            throw new APIException(ioEx);
        }
    }

}
