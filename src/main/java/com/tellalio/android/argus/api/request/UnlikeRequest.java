package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;

import java.io.InputStream;

/**
 * Withdraws the signed-in user's like of an object (e.g. a check-in).
 */
public class UnlikeRequest extends LikesRequest<Boolean> {

    public UnlikeRequest(EndPointType endPointType, String id) {
        super(HTTP_METHOD_DELETE, endPointType, id);
    }

    @Override
    public Boolean parseResponse(InputStream response) throws APIException {
        return Replies.success(response);
    }
}
