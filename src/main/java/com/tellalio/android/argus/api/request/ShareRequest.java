/*
 * Posts a check-in share to v2/share as a form body whose single field, json, holds
 * {"checkin":{"id":...}} URL-encoded, and maps the JSON reply to a ShareResponse. Building the
 * body catches and logs every Throwable instead of throwing, so getRequestBody can return null.
 * Parsing passes the reply tree to ensureNotErrorOrThrowException before mapping it.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.ShareResponse;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class ShareRequest extends AbstractAPIRequest<ShareResponse> {
    private final static String TAG = ShareRequest.class.getSimpleName();
    private String checkinId;

    public ShareRequest(@NonNull String checkinId) {
        this(null, checkinId);
    }

    public ShareRequest(Session session, @NonNull String checkinId) {
        super("POST", session);
        this.checkinId = checkinId;
    }


    @Override
    public RequestBody getRequestBody() {
        RequestBody res = null;
        try {
            // The inner object holds the id, and the outer one nests it under "checkin".
            ObjectNode sharedJSONNode2 = new ObjectNode(JsonNodeFactory.instance);
            sharedJSONNode2.put("id", checkinId);
            ObjectNode sharedJSONNode = new ObjectNode(JsonNodeFactory.instance);
            sharedJSONNode.set("checkin", sharedJSONNode2);

            // URLEncoder percent-escapes the serialised JSON, for example { as %7B, " as %22 and :
            // as %3A, so the whole object fits in one form field named json.
            String jsonStr = "json=" + URLEncoder.encode(getSharedObjectMapper().writeValueAsString(sharedJSONNode),"UTF-8");
            res = RequestBody.create(URL_ENCODED_X_WWW_FORM_MEDIA_TYPE, jsonStr);
        } catch (Throwable t) {
            Log.e(TAG, "Could not create check in url encoded form representation!", t);
        }

        return res;
    }

    @Override
    public String getEncodedPath() {
        return "v2/share";
    }

    @Override
    public ShareResponse parseResponse(InputStream content) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode root = objectMapper.readTree(content);

            ensureNotErrorOrThrowException(root);

            return objectMapper.treeToValue(root, ShareResponse.class);
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
