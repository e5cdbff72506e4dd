package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads API replies: checks them for the error format and maps them to models.
 */
final class Replies {

    private Replies() {
    }

    /** The reply as a tree, or null for an empty body; throws for an error reply. */
    static JsonNode read(InputStream content) throws APIException {
        try {
            JsonNode root = ObjectMapperProvider.getSharedJsonInstance().readTree(content);
            if (root == null || root.isMissingNode()) {
                return null;
            }
            AbstractAPIRequest.ensureNotErrorOrThrowException(root);
            return root;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }

    /** True for any reply that is not an error, an empty body included. */
    static Boolean success(InputStream content) throws APIException {
        read(content);
        return Boolean.TRUE;
    }

    static <T> T object(InputStream content, Class<T> type) throws APIException {
        return object(read(content), type);
    }

    static <T> T object(JsonNode node, Class<T> type) throws APIException {
        if (node == null) {
            throw new APIException("Empty reply");
        }
        try {
            return ObjectMapperProvider.getSharedJsonInstance().treeToValue(node, type);
        } catch (IOException e) {
            throw new APIException(e);
        }
    }

    /** The array under the key, mapped element by element; a missing key gives an empty list. */
    static <T> List<T> list(JsonNode root, String key, Class<T> elementType) throws APIException {
        ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
        List<T> rv = new ArrayList<>();
        JsonNode array = root != null ? root.get(key) : null;
        if (array != null) {
            if (!array.isArray()) {
                throw new APIException("\"" + key + "\" is not an array");
            }
            try {
                for (JsonNode item : array) {
                    rv.add(mapper.treeToValue(item, elementType));
                }
            } catch (IOException e) {
                throw new APIException(e);
            }
        }
        return rv;
    }
}
