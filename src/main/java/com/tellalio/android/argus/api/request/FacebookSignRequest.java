package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in with a Facebook access token (v2/oauth/facebook).
 */
public class FacebookSignRequest extends AbstractAPIRequest<Session> {

    private final String mToken;

    public FacebookSignRequest(String facebookAccessToken) {
        super(HTTP_METHOD_POST);
        mToken = facebookAccessToken;
    }

    @Override
    public String getEncodedPath() {
        return "v2/oauth/facebook";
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
