/*
 * Sends DELETE with the given session to SignRequest.PATH, reusing that path, and returns whatever
 * Replies.success reports for the reply.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;

import java.io.InputStream;

/**
 * Revokes the session's access token on the server.
 */
public class LogoutRequest extends AbstractAPIRequest<Boolean> {

    public LogoutRequest(Session session) {
        super(HTTP_METHOD_DELETE, session);
    }

    @Override
    public String getEncodedPath() {
        return SignRequest.PATH;
    }

    @Override
    public Boolean parseResponse(InputStream response) throws APIException {
        return Replies.success(response);
    }
}
