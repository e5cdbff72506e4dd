package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GETs a list at a fixed path: the reply carries it under "data".
 */
abstract class ListRequest<T> extends AbstractAPIRequest<List<T>> {

    private final String mPath;
    private final Class<T> mElementType;
    private final HashMap<String, String> mParameters = new HashMap<>();

    ListRequest(String path, Class<T> elementType) {
        super(HTTP_METHOD_GET);
        mPath = path;
        mElementType = elementType;
    }

    /** Adds a query parameter; null values are left out. */
    void putParameter(String key, String value) {
        insertIfNotNull(mParameters, key, value);
    }

    @Override
    public String getEncodedPath() {
        return mPath;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        return mParameters;
    }

    @Override
    public List<T> parseResponse(InputStream response) throws APIException {
        return Replies.list(Replies.read(response), "data", mElementType);
    }
}
