/*
 * Sends the OAuth password grant with e-mail and password to the token path, and Replies.object
 * maps the reply to a Session. Mode UP adds the create-account flag, so the one class serves both
 * sign-in and sign-up. An error reply or an empty body raises APIException.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in, or signs up, with e-mail and password (OAuth password grant on v2/oauth/token).
 */
public class SignRequest extends AbstractAPIRequest<Session> {

    /**
     * Package-visible so that RecoverPasswordRequest posts to the same token path.
     */
    static final String PATH = "v2/oauth/token";

    /**
     * IN signs in to an existing account, UP creates the account first.
     */
    public enum Mode {
        IN, UP
    }

    private final String mEmail;
    private final String mPassword;
    private final Mode mMode;

    public SignRequest(String email, String password, Mode mode) {
        super(HTTP_METHOD_POST);
        mEmail = email;
        mPassword = password;
        mMode = mode;
    }

    @Override
    public String getEncodedPath() {
        return PATH;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        HashMap<String, String> params = new HashMap<>();
        params.put(HTTP_PARAM_GRANT_TYPE_KEY, HTTP_PARAM_GRANT_TYPE_VALUE_PASSWORD);
        insertIfNotNull(params, HTTP_PARAM_EMAIL_KEY, mEmail);
        insertIfNotNull(params, HTTP_PARAM_PASSWORD_KEY, mPassword);
        // Only UP adds the flag. IN sends no create-account key at all rather than "false", and a
        // null mode acts like IN.
        if (mMode == Mode.UP) {
            params.put(HTTP_PARAM_CREATE_ACCOUNT_KEY, "true");
        }
        return params;
    }

    @Override
    public Session parseResponse(InputStream response) throws APIException {
        return Replies.object(response, Session.class);
    }
}
