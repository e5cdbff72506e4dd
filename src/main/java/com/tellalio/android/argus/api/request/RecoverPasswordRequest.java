/*
 * Builds a POST to the same token path that SignRequest uses, but with the client-credentials
 * grant and a recover-password flag instead of a password, so the server reads it as a reset
 * request for the e-mail address. Replies.success turns the reply into true, or an APIException
 * for an error reply.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server to e-mail a password reset to the address.
 */
public class RecoverPasswordRequest extends AbstractAPIRequest<Boolean> {

    private final String mEmailAddress;

    public RecoverPasswordRequest(String emailAddress) {
        super(HTTP_METHOD_POST);
        mEmailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    @Override
    public String getEncodedPath() {
        // The path is shared with SignRequest, so only the parameters below tell a reset apart
        // from a sign-in.
        return SignRequest.PATH;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        HashMap<String, String> params = new HashMap<>();
        params.put(HTTP_PARAM_GRANT_TYPE_KEY, HTTP_PARAM_GRANT_TYPE_VALUE_CLIENT_CREDENTIALS);
        insertIfNotNull(params, HTTP_PARAM_EMAIL_KEY, mEmailAddress);
        params.put(HTTP_PARAM_RECOVER_PASSWORD_KEY, "true");
        return params;
    }

    @Override
    public Boolean parseResponse(InputStream response) throws APIException {
        return Replies.success(response);
    }
}
