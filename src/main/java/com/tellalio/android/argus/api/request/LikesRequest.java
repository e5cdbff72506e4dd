package com.tellalio.android.argus.api.request;

/**
 * A call on the signed-in user's like of an object (e.g. a check-in): {endpoint}/{id}/likes.
 */
public abstract class LikesRequest<T> extends AbstractAPIRequest<T> {

    private final EndPointType mEndPointType;
    private final String mId;

    protected LikesRequest(String method, EndPointType endPointType, String id) {
        super(method);
        mEndPointType = endPointType;
        mId = id;
    }

    @Override
    public String getEncodedPath() {
        return formatURLEncoded(mEndPointType.getEndPointPath() + "/%s/likes", mId);
    }
}
