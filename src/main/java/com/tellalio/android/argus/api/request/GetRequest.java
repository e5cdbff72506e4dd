package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;

import java.io.InputStream;

/**
 * GETs one object at a fixed path and maps the whole reply to the model.
 */
abstract class GetRequest<T> extends AbstractAPIRequest<T> {

    private final String mPath;
    private final Class<T> mType;

    GetRequest(Session session, String path, Class<T> type) {
        super(HTTP_METHOD_GET, session);
        mPath = path;
        mType = type;
    }

    @Override
    public String getEncodedPath() {
        return mPath;
    }

    @Override
    public T parseResponse(InputStream response) throws APIException {
        return Replies.object(response, mType);
    }
}
