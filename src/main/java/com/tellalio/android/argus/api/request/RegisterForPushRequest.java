/*
 * Builds a POST to v1/registerforpush whose JSON body carries the given push token under the key
 * "token", and turns the JSON reply into a PushRegisterResponse. The session is optional, and the
 * one-argument constructor passes null for it. Parsing reads the whole body into a tree once,
 * hands that tree to ensureNotErrorOrThrowException, and then maps the same tree, so the stream is
 * never read twice.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.PushRegisterResponse;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

public class RegisterForPushRequest extends AbstractAPIRequest<PushRegisterResponse> {

    private final String pushToken;

    public RegisterForPushRequest(@NonNull String encodedPushToken) {
        this(null, encodedPushToken);
    }

    public RegisterForPushRequest(Session session, @NonNull String encodedPushToken) {
        super("POST", session);
        pushToken = encodedPushToken;
    }

    @Override
    public RequestBody getRequestBody() {
        // The body is a single-field object such as {"token":"abc"}; Jackson escapes the token
        // when the node is serialised.
        ObjectNode jsonNode = new ObjectNode(JsonNodeFactory.instance);
        jsonNode.put("token", pushToken);

        return RequestBody.create(JSON_MEDIA_TYPE, jsonNode.toString());
    }

    @Override
    public String getEncodedPath() {
        return "v1/registerforpush";
    }

    @Override
    public PushRegisterResponse parseResponse(InputStream content) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode root = objectMapper.readTree(content);
            ensureNotErrorOrThrowException(root);

            return objectMapper.treeToValue(root, PushRegisterResponse.class);
        } catch (IOException ioEx) {
            throw new APIException(ioEx);
        }
    }
}
