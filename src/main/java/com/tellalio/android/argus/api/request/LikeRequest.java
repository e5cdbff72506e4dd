/*
 * POSTs to the path LikesRequest builds, {endpoint}/{id}/likes, with no session argument, and maps
 * the whole reply to one Like.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Like;

import java.io.InputStream;

/**
 * Likes an object (e.g. a check-in) as the signed-in user.
 */
public class LikeRequest extends LikesRequest<Like> {

    public LikeRequest(EndPointType endPointType, String id) {
        super(HTTP_METHOD_POST, endPointType, id);
    }

    @Override
    public Like parseResponse(InputStream response) throws APIException {
        return Replies.object(response, Like.class);
    }
}
