package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.UserPointer;

/**
 * Lists the friends of a user (the signed-in user when userId is null).
 */
public class FriendsFlatRequest extends ListRequest<UserPointer> {

    public FriendsFlatRequest(String userId) {
        super("v2/friends", UserPointer.class);
        putParameter(HTTP_PARAM_USER_ID_KEY, userId);
    }
}
