/*
 * Sends only the changed user profile fields to v2/users/me as a POST form body and reads back the
 * updated profile. Constructors either take a ready difference or compute one from an old and a
 * new profile with UserProfile.generateDifferenceUserProfile, and the session is optional. The
 * difference is serialised by the shared mapper and URL-encoded into one json form field. The
 * reply's "general" object is mapped back to a UserProfile.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class UpdateUserProfileRequest extends AbstractAPIRequest<UserProfile> {
    private static final String ENCODED_PATH_FORMAT_FOR_USER = "v2/users/me";

    private static final String LOG_TAG = "UpdateUserProfileRequest";

    private UserProfile mUserProfileDifference;

    public UpdateUserProfileRequest(UserProfile oldUserProfile, UserProfile newUserProfile) {
        this(UserProfile.generateDifferenceUserProfile(oldUserProfile, newUserProfile));
    }

    public UpdateUserProfileRequest(UserProfile userDifference) {
        // The cast selects the (Session, UserProfile) constructor; a bare null would be ambiguous
        // against the (UserProfile, UserProfile) overload.
        this((Session) null, userDifference);
    }

    public UpdateUserProfileRequest(Session session, UserProfile oldUserProfile, UserProfile newUserProfile) {
        this(session, UserProfile.generateDifferenceUserProfile(oldUserProfile, newUserProfile));
    }

    public UpdateUserProfileRequest(Session session, UserProfile userDifference) {
        super("POST", session);

        mUserProfileDifference = userDifference;
    }

    public UserProfile getUserProfileDifference() {
        return mUserProfileDifference;
    }

    @Override
    public String getEncodedPath() {
        return ENCODED_PATH_FORMAT_FOR_USER;
    }

    @Override
    public RequestBody getRequestBody() {
        RequestBody res = null;
        // A null difference yields a null body rather than an error.
        if (mUserProfileDifference != null) {
            try {
                ObjectMapper objectMapper = getSharedObjectMapper();

                String jsonStr = objectMapper.writeValueAsString(mUserProfileDifference);
                // Braces and quotes in the JSON become %7B and %22, so the whole object travels as
                // one form value.
                jsonStr = "json=" + URLEncoder.encode(jsonStr,"UTF-8");
                res = RequestBody.create(URL_ENCODED_X_WWW_FORM_MEDIA_TYPE, jsonStr);
            } catch (Throwable t) {
                // Catching Throwable also covers URLEncoder's checked exception; res stays null
                // after logging.
                Log.e(LOG_TAG, "Could not create user profile url encoded form representation!", t);
            }
        }

        return res;
    }

    @Override
    public UserProfile parseResponse(InputStream content) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode root = objectMapper.readTree(content);

            ensureNotErrorOrThrowException(root);

            // Only the "general" property is mapped. A reply without it raises JsonParseException,
            // which, being an IOException, is caught below and rethrown as APIException.
            JsonNode userProfileNode = root.get("general");
            if (userProfileNode != null) {
                return objectMapper.treeToValue(userProfileNode, UserProfile.class);
            } else {
                throw new JsonParseException("Could not find \"general\" property!", null);
            }
        } catch (IOException ioEx) {
            throw new APIException(ioEx);
        }
    }
}
