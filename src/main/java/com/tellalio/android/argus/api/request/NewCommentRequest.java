/*
 * Posts a comment with its tags to <endpoint path>/<parentId>/comments, where the endpoint path
 * comes from the given EndPointType. The body is a JSON object with the comment text and a "tags"
 * array built from each Tag through the shared mapper. The reply is checked for an API error and
 * mapped into the Comment the server created. The Builder requires the same four values as the
 * constructor and adds an optional session.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.Tag;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class NewCommentRequest extends AbstractAPIRequest<Comment> {
    private static final String TAG = "NewCommentRequest";
    /**
     * The leading slash joins the endpoint type's path to the parent id, and %s is replaced with
     * the URL-encoded parent id.
     */
    private static final String ENCODED_PATH_FORMAT_FOR_COMMENTS = "/%s/comments";

    private final EndPointType mEndPointType;
    private final String mParentId;
    private final String mComment;
    private final List<Tag> mTags;

    public NewCommentRequest(@NonNull EndPointType endPointType,
                             @NonNull String parentId,
                             @NonNull String comment,
                             @NonNull List<Tag> tags) {
        // Delegates with a null session to the full constructor.
        this(null, endPointType, parentId, comment, tags);
    }

    public NewCommentRequest(Session session,
                             @NonNull EndPointType endPointType,
                             @NonNull String parentId,
                             @NonNull String comment,
                             @NonNull List<Tag> tags) {
        super("POST", session);
        mEndPointType = endPointType;
        mParentId = parentId;
        mComment = comment;
        mTags = tags;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getComment() {
        return mComment;
    }

    @Nullable
    public List<Tag> getTag() {
        return mTags;
    }

    public EndPointType getEndPointType() {
        return mEndPointType;
    }

    @Override
    public String getEncodedPath() {
        // For example, if getEndPointPath returned "v2/checkins" and the parent id were "abc", the
        // format "v2/checkins/%s/comments" would become "v2/checkins/abc/comments".
        return formatURLEncoded(getEndPointType().getEndPointPath()
                + ENCODED_PATH_FORMAT_FOR_COMMENTS, getParentId());
    }

    @Override
    public RequestBody getRequestBody() {
        RequestBody returnRequest = null;

        try {
            final ObjectNode commentJsonNode = new ObjectNode(JsonNodeFactory.instance);
            // The comment text is stored under the "comment" key exactly as given.
            commentJsonNode.put("comment", mComment);

            // A null tag list leaves out the "tags" key, while an empty list sends an empty array.
            if (mTags != null) {
                final ArrayNode tagsArray = commentJsonNode.putArray("tags");

                for (Tag tag : mTags) {
                    // Each Tag is converted to a JSON tree by the shared mapper and appended in
                    // list order.
                    tagsArray.add(getSharedObjectMapper().valueToTree(tag));
                }
            }

            final String commentJsonString = getSharedObjectMapper().writeValueAsString(commentJsonNode);
            returnRequest = RequestBody.create(JSON_MEDIA_TYPE, commentJsonString);

        } catch (Throwable t) {
            // Any failure while building the JSON is logged, and the method then returns a null
            // body.
            Log.e(TAG, "Could not create request body!", t);
        }

        return returnRequest;
    }

    @Override
    public Comment parseResponse(InputStream response) throws APIException {
        try {
            final ObjectMapper mapper = getSharedObjectMapper();
            JsonNode payload = mapper.readTree(response);

            ensureNotErrorOrThrowException(payload);

            // The whole reply object is mapped, so the created comment's fields must be at the
            // root of the payload.
            final Comment comment = mapper.treeToValue(payload, Comment.class);

            return comment;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

    /**
     * All four values are required when the Builder is created; only the session is optional, set
     * through addSession.
     */
    public static class Builder implements AbstractAPIRequest.Builder<Comment> {

        // Mandatory non-null fields
        private final EndPointType mEndPointType;
        private final String mParentId;
        private final String mComment;
        private final List<Tag> mTags;

        // Optional fields
        private Session mSession;

        public Builder(@NonNull EndPointType endPointType,
                       @NonNull String parentId,
                       @NonNull String comment,
                       @NonNull List<Tag> tags) {
            mEndPointType = endPointType;
            mParentId = parentId;
            mComment = comment;
            mTags = tags;
        }

        public Builder addSession(Session session) {
            mSession = session;
            return this;
        }

        /**
         * Creates the {@link NewCommentRequest}.
         *
         * @return {@link NewCommentRequest}
         */
        @Override
        public NewCommentRequest build() {
            // Each build creates a new request from the stored values, using a null session if
            // addSession was never called.
            return new NewCommentRequest(mSession, mEndPointType, mParentId, mComment, mTags);
        }
    }
}
