/*
 * GETs the social data of one object with the given session and splits the reply into two lists.
 * The path comes from the endpoint type plus the id, and parsing reads the reply tree once, then
 * pulls likes and comments out of it as a Pair.
 */
package com.tellalio.android.argus.api.request;

import android.util.Pair;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.List;

/**
 * Fetches the likes and comments of an object (e.g. a check-in) from <endpoint>/<id>/social.
 */
public class CommentsAndLikesRequest extends AbstractAPIRequest<Pair<List<Like>, List<Comment>>> {

    private final EndPointType mEndPointType;
    private final String mId;

    public CommentsAndLikesRequest(Session session, EndPointType endPointType, String id) {
        super(HTTP_METHOD_GET, session);
        mEndPointType = endPointType;
        mId = id;
    }

    @Override
    public String getEncodedPath() {
        // The id fills the %s slot; e.g. CHECK_IN with id "42" gives v2/checkins/42/social.
        return formatURLEncoded(mEndPointType.getEndPointPath() + "/%s/social", mId);
    }

    @Override
    public Pair<List<Like>, List<Comment>> parseResponse(InputStream response) throws APIException {
        JsonNode root = Replies.read(response);
        // Both lists come from the same parsed root: likes under HTTP_PARAM_LIKES_KEY first,
        // comments under HTTP_PARAM_COMMENTS_KEY second.
        return new Pair<>(Replies.list(root, HTTP_PARAM_LIKES_KEY, Like.class),
                Replies.list(root, HTTP_PARAM_COMMENTS_KEY, Comment.class));
    }
}
