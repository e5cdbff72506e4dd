package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in with a Google OAuth token (v2/oauth/google).
 */
public class GooglePlusSignRequest extends AbstractAPIRequest<Session> {

    private final String mToken;

    public GooglePlusSignRequest(String googleOAuthToken) {
        super(HTTP_METHOD_POST);
        mToken = googleOAuthToken;
    }

    @Override
    public String getEncodedPath() {
        return "v2/oauth/google";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        HashMap<String, String> params = new HashMap<>();
        insertIfNotNull(params, "access_token", mToken);
        return params;
    }

    @Override
    public Session parseResponse(InputStream response) throws APIException {
        return Replies.object(response, Session.class);
    }
}
