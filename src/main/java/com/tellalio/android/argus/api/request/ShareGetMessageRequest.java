/*
 * A GET on v2/share/message that sends the check-in id and short link as request parameters.
 * Replies.object maps the JSON reply to a ShareGetMessageResponse and throws an APIException for
 * an error reply or an empty body.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ShareGetMessageResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the text to share with the short link of a shared check-in.
 */
public class ShareGetMessageRequest extends AbstractAPIRequest<ShareGetMessageResponse> {

    private final String mCheckInId;
    private final String mShortLink;

    public ShareGetMessageRequest(String checkInId, String shortLink) {
        super(HTTP_METHOD_GET);
        mCheckInId = checkInId;
        mShortLink = shortLink;
    }

    /**
     * Only the short link is exposed; the check-in id is read only when the parameters are built.
     */
    public String getShortLink() {
        return mShortLink;
    }

    @Override
    public String getEncodedPath() {
        return "v2/share/message";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        HashMap<String, String> params = new HashMap<>();
        insertIfNotNull(params, "checkinId", mCheckInId);
        insertIfNotNull(params, "shortlink", mShortLink);
        return params;
    }

    @Override
    public ShareGetMessageResponse parseResponse(InputStream response) throws APIException {
        return Replies.object(response, ShareGetMessageResponse.class);
    }
}
