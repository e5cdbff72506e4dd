/*
 * GETs v2/users/me and maps only its "general" object to a UserProfile; the rest of the reply is
 * ignored.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;

/**
 * Fetches the signed-in user's profile from v2/users/me (the profile under "general").
 */
public class UserProfileRequest extends AbstractAPIRequest<UserProfile> {

    public UserProfileRequest() {
        this(null);
    }

    public UserProfileRequest(Session session) {
        super(HTTP_METHOD_GET, session);
    }

    @Override
    public String getEncodedPath() {
        return "v2/users/me";
    }

    @Override
    public UserProfile parseResponse(InputStream response) throws APIException {
        JsonNode root = Replies.read(response);
        // An empty body, for which read returns null, and a reply without "general" both end in
        // this one APIException; error replies have already thrown inside Replies.read.
        if (root == null || !root.has("general")) {
            throw new APIException("Could not find \"general\" property!");
        }
        return Replies.object(root.get("general"), UserProfile.class);
    }
}
