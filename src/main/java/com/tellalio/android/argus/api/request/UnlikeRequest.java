package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;

import java.io.InputStream;

/**
 * Withdraws the signed-in user's like of an object (e.g. a check-in).
 */
public class UnlikeRequest extends AbstractAPIRequest<Boolean> {

    private final EndPointType mEndPointType;
    private final String mId;

    public UnlikeRequest(EndPointType endPointType, String id) {
        super(HTTP_METHOD_DELETE);
        mEndPointType = endPointType;
        mId = id;
    }

    @Override
    public String getEncodedPath() {
        return formatURLEncoded(mEndPointType.getEndPointPath() + "/%s/likes", mId);
    }

    @Override
    public Boolean parseResponse(InputStream response) throws APIException {
        return Replies.success(response);
    }
}
