/*
 * GETs v2/users with the query under HTTP_PARAM_TAG_S_KEY; a null query is left out, and
 * ListRequest reads the users from "data".
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.UserPointer;

/**
 * Searches users by name or e-mail.
 */
public class FriendSearchRequest extends ListRequest<UserPointer> {

    public FriendSearchRequest(String query) {
        super("v2/users", UserPointer.class);
        putParameter(HTTP_PARAM_TAG_S_KEY, query);
    }
}
