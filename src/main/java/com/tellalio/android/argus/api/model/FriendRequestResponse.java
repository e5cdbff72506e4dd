package com.tellalio.android.argus.api.model;

/**
 * A friend request as listed for the user: the other user (id, display name).
 */
public class FriendRequestResponse extends UserPointer {

    public static final Creator<FriendRequestResponse> CREATOR = JsonParcels.creator(FriendRequestResponse.class);
}
