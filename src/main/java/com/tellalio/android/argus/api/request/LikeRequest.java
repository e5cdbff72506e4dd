package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Like;

import java.io.InputStream;

/**
 * Likes an object (e.g. a check-in) as the signed-in user.
 */
public class LikeRequest extends AbstractAPIRequest<Like> {

    private final EndPointType mEndPointType;
    private final String mId;

    public LikeRequest(EndPointType endPointType, String id) {
        super(HTTP_METHOD_POST);
        mEndPointType = endPointType;
        mId = id;
    }

    @Override
    public String getEncodedPath() {
        return formatURLEncoded(mEndPointType.getEndPointPath() + "/%s/likes", mId);
    }

    @Override
    public Like parseResponse(InputStream response) throws APIException {
        return Replies.object(response, Like.class);
    }
}
