package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.UserPointer;

/**
 * Lists the users who follow a user (the signed-in user when userId is null).
 */
public class FollowersRequest extends ListRequest<UserPointer> {

    public FollowersRequest(String userId) {
        super("v2/followers", UserPointer.class);
        putParameter(HTTP_PARAM_USER_ID_KEY, userId);
    }
}
