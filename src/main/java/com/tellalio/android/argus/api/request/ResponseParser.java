/*
 * Reads a whole JSON reply into a tree, rejects error replies, optionally steps down to one root
 * key, and maps what is there to a list of the model type. ofSingleObject maps the node to one
 * object in a one-element list. ofArray maps it to an array and copies the elements into a list.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Maps a JSON reply, or the node under a root key, to a list of models: one object or an array.
 */
public final class ResponseParser<T> {

    private final Class<T> mObjectClass;
    /**
     * Exactly one of the two classes is set, by the factory used, and parse takes the array path
     * when this one is non-null.
     */
    private final Class<T[]> mArrayClass;

    private ResponseParser(Class<T> objectClass, Class<T[]> arrayClass) {
        mObjectClass = objectClass;
        mArrayClass = arrayClass;
    }

    public static <T> ResponseParser<T> ofSingleObject(Class<T> objectClass) {
        return new ResponseParser<>(objectClass, null);
    }

    public static <T> ResponseParser<T> ofArray(Class<T[]> arrayClass) {
        return new ResponseParser<>(null, arrayClass);
    }

    /**
     * A null rootKey uses the whole reply. A missing key, or JSON null under it, gives an empty
     * list rather than an error; for example, rootKey "items" with {"items":null} returns []. The
     * result is always a new ArrayList that callers may change.
     */
    public List<T> parse(InputStream content, String rootKey) throws APIException {
        try {
            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            JsonNode root = mapper.readTree(content);
            // An empty body can make readTree return null, and that is an error here, unlike a
            // missing key below.
            if (root == null) {
                throw new APIException("Empty response");
            }
            AbstractAPIRequest.ensureNotErrorOrThrowException(root);
            JsonNode node = (rootKey != null) ? root.get(rootKey) : root;
            if (node == null || node.isNull()) {
                return new ArrayList<>();
            }
            if (mArrayClass != null) {
                return new ArrayList<>(Arrays.asList(mapper.treeToValue(node, mArrayClass)));
            }
            return new ArrayList<>(Collections.singletonList(mapper.treeToValue(node, mObjectClass)));
        } catch (IOException e) {
            throw new APIException(e);
        }
    }
}
