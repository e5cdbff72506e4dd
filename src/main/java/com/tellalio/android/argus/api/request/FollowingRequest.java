package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.UserPointer;

/**
 * Lists the users a user follows (the signed-in user when userId is null).
 */
public class FollowingRequest extends ListRequest<UserPointer> {

    public FollowingRequest(String userId) {
        super("v2/following", UserPointer.class);
        putParameter(HTTP_PARAM_USER_ID_KEY, userId);
    }
}
