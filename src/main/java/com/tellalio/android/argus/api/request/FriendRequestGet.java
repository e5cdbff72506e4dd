package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.FriendRequestResponse;

/**
 * Lists the friend requests the signed-in user has received.
 */
public class FriendRequestGet extends ListRequest<FriendRequestResponse> {

    public FriendRequestGet() {
        super("v2/friendrequests", FriendRequestResponse.class);
    }
}
