/*
 * Posts an outside service's access token to the path a subclass supplies, sending it as the
 * access_token parameter, and maps the whole reply to a Session. Subclasses only choose the path.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in with another service's access token, posted to that service's oauth path.
 */
public abstract class OAuthSignRequest extends AbstractAPIRequest<Session> {

    private final String mPath;
    private final String mToken;

    protected OAuthSignRequest(String path, String accessToken) {
        super(HTTP_METHOD_POST);
        mPath = path;
        mToken = accessToken;
    }

    @Override
    public String getEncodedPath() {
        return mPath;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // A fresh map each call, so callers get no shared state.
        HashMap<String, String> params = new HashMap<>();
        // A null token is left out, so the POST then carries no access_token and the map is empty.
        insertIfNotNull(params, "access_token", mToken);
        return params;
    }

    @Override
    public Session parseResponse(InputStream response) throws APIException {
        return Replies.object(response, Session.class);
    }
}
