/*
 * Builds a GET request for check-ins at v2/checkins and turns the JSON reply into a CheckIns list
 * with a more-results flag. Filters come in through the constructors or the nested Builder and are
 * kept in final fields. getHttpParameters turns them into query parameters: two flags are always
 * sent, each other filter only when it is non-null, and a push token is added once one is known.
 * parseResponse checks the whole payload for an API error first, then maps each array element on
 * its own, so one unreadable check-in is logged and dropped instead of failing the whole page.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.sanitizers.CheckInSanitizers;
import com.tellalio.android.argus.gcm.GcmRegister;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CheckInsRequest
        extends AbstractAPIRequest<CheckIns> {
    private static final String LOG_TAG = "CheckInsRequest";

    private final String mUserId;
    private final String mType;
    private final String mSubtype;
    private final boolean mExpand;
    private final boolean mIncludeDeleted;
    /**
     * Boxed Long and Integer types let null mean "not set", and getHttpParameters leaves a null
     * filter out of the query entirely.
     */
    private final Long mTimestampBefore;
    private final Long mTimestampAfter;


    private final Long mModifiedAfter;
    private final Integer mLimit;

    public CheckInsRequest(String userId,
                           String type,
                           String subtype,
                           Long timestampBefore,
                           Long timestampAfter,
                           Long modifiedAfter,
                           Integer limit,
                           boolean expand,
                           boolean includeDeleted) {
        // Passes a null session to the base class; the Builder reaches the same constructor with
        // whatever session it was given.
        this(null, userId, type, subtype, timestampBefore, timestampAfter,
                modifiedAfter, limit, expand, includeDeleted);
    }

    public CheckInsRequest(Session session,
                           String userId,
                           String type,
                           String subtype,
                           Long timestampBefore,
                           Long timestampAfter,
                           Long modifiedAfter,
                           Integer limit,
                           boolean expand,
                           boolean includeDeleted) {
        // The HTTP method is fixed to GET; every filter travels as a query parameter, never in a
        // body.
        super("GET", session);

        mUserId = userId;
        mType = type;
        mSubtype = subtype;
        mExpand = expand;
        mIncludeDeleted = includeDeleted;
        mTimestampBefore = timestampBefore;
        mTimestampAfter = timestampAfter;
        mModifiedAfter = modifiedAfter;
        mLimit = limit;
    }

    @Override
    public String getEncodedPath() {
        return "v2/checkins";
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isExpandingCheckIns() {
        return mExpand;
    }

    public boolean isIncludingDeleted() {
        return mIncludeDeleted;
    }

    public Long getModifiedAfter() {
        return mModifiedAfter;
    }

    public Long getTimestampBefore() {
        return mTimestampBefore;
    }

    public Long getTimestampAfter() {
        return mTimestampAfter;
    }

    public Integer getLimit() {
        return mLimit;
    }

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    @Override
    public Map<String, String> getHttpParameters() {

        // Only "_expand" and "_includeDeleted" are always present; each later key is added only
        // when its source value is non-null.
        final HashMap<String, String> requestParameters = new HashMap<>(8);
        // The boolean becomes one of two words, for example expand true sends _expand=all and
        // false sends _expand=none.
        requestParameters.put("_expand", isExpandingCheckIns() ? "all" : "none");
        // String.valueOf on a boolean yields "true" or "false", so a default request sends
        // _includeDeleted=false.
        requestParameters.put("_includeDeleted", String.valueOf(isIncludingDeleted()));

        if (mUserId != null) {
            requestParameters.put("userId", mUserId);
        }

        // Numeric filters are sent as plain decimal strings, for example 1500L becomes
        // beforeTimestamp=1500.
        if (mTimestampBefore != null) {
            requestParameters.put("beforeTimestamp", String.valueOf(mTimestampBefore));
        }

        if (mTimestampAfter != null) {
            requestParameters.put("afterTimestamp", String.valueOf(mTimestampAfter));
        }

        if (mModifiedAfter != null) {
            requestParameters.put("modifiedAfter", String.valueOf(mModifiedAfter));
        }

        if (mType != null) {
            requestParameters.put("type", mType);
        }

        if (mSubtype != null) {
            requestParameters.put("subtype", mSubtype);
        }

        if (mLimit != null) {
            requestParameters.put("limit", String.valueOf(mLimit));
        }

        // Add registration token for push notifications
        final GcmRegister gcmRegister = GcmRegister.getInstance();

        // Once a GcmRegister instance has its token, the token is sent with an "android_" prefix,
        // e.g. token "abc" gives "android_abc".
        if (gcmRegister != null && gcmRegister.getGcmToken() != null) {
            // The token is fetched a second time here, so the value sent is whatever getGcmToken
            // returns at this call.
            requestParameters.put("_registerForPushWithToken",
                    "android_" + gcmRegister.getGcmToken());
        }

        return requestParameters;
    }

    @Override
    public CheckIns parseResponse(InputStream response)
            throws APIException {

        // Any IOException from reading the stream or mapping the tree is wrapped in an
        // APIException below.
        try {
            final ObjectMapper mapper = getSharedObjectMapper();
            JsonNode payload = mapper.readTree(response);

            // The error check runs before any field is read, so an error payload throws here and
            // never reaches the hasMore or checkins lookups.
            ensureNotErrorOrThrowException(payload);

            // Get if there are more Check-ins

            final boolean hasMore = payload.get("hasMore").asBoolean(true);

            // Get Check-ins

            final ArrayNode checkInsArrayNode = (ArrayNode) payload.get("checkins");
            final int nCheckIns = checkInsArrayNode.size();
            // The list is sized for every element, but it can end up shorter because entries that
            // fail to parse are skipped.
            final ArrayList<ICheckIn> checkInArrayList = new ArrayList<ICheckIn>(nCheckIns);

            for (int i = 0; i < nCheckIns; i++) {
                JsonNode nextCheckInNode = checkInsArrayNode.get(i);

                // The try is per element: a throw from mapping or sanitizing one check-in drops
                // only that entry, and the others keep their order.
                try {
                    CheckIn nextCheckIn = mapper.treeToValue(nextCheckInNode, CheckIn.class);
                    // The sanitizer runs on each mapped check-in before it is added, so the
                    // returned list holds only entries that passed through it without throwing.
                    CheckInSanitizers.sanitizeCheckIn(nextCheckIn);
                    checkInArrayList.add(nextCheckIn);

                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Could not parse json as check in!\nJSON:\n" + nextCheckInNode, t);
                }
            }

            // hasMore comes from asBoolean(true), so a value Jackson cannot read as a boolean
            // counts as true, while "false" or 0 give false.
            final CheckIns returnValue = new CheckIns(checkInArrayList, hasMore);

            return returnValue;

        } catch (IOException ioException) {
            // Callers see only APIException, so read or mapping failures surface the same way as
            // API errors.
            throw new APIException(ioException);
        }
    }

    /**
     * Builder for {@link CheckInsRequest}.
     */

    public static class Builder implements AbstractAPIRequest.Builder<CheckIns> {

        /**
         * The session stays null unless setSession is called, and it is passed as null to the
         * request in that case.
         */
        private Session mSession;

        // Optional fields
        private Long mModifiedAfter;
        private Long mTimestampBefore;
        private Long mTimestampAfter;
        private Integer mLimit;
        private String mType;
        private String mSubtype;
        /**
         * Both booleans default to false, so an unconfigured Builder sends _expand=none and
         * _includeDeleted=false.
         */
        private boolean mExpand;
        private String mUserId;
        private boolean mIncludeDeleted;

        /**
         * Each setter returns the same Builder so calls can be chained before build.
         */
        public Builder setSession(Session session) {
            mSession = session;
            return this;
        }

        public Builder setModifiedAfter(Long modifiedAfter) {
            mModifiedAfter = modifiedAfter;
            return this;
        }

        public Builder setTimestampBefore(Long timestampBefore) {
            mTimestampBefore = timestampBefore;
            return this;
        }

        public Builder setTimestampAfter(Long timestampAfter) {
            mTimestampAfter = timestampAfter;
            return this;
        }

        public Builder setLimit(Integer limit) {
            mLimit = limit;
            return this;
        }

        public Builder setExpandCheckIns(boolean expand) {
            mExpand = expand;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setSubtype(String subtype) {
            mSubtype = subtype;
            return this;
        }

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setIncludeDeleted(boolean includeDeleted) {
            mIncludeDeleted = includeDeleted;
            return this;
        }

        /**
         * Creates the {@link CheckInsRequest}.
         *
         * @return {@link CheckInsRequest}
         */
        @Override
        public CheckInsRequest build() {
            // Each build call creates a new request from the builder's current values, so later
            // setter calls do not change requests already built.
            return new CheckInsRequest(
                    mSession,
                    mUserId,
                    mType,
                    mSubtype,
                    mTimestampBefore,
                    mTimestampAfter,
                    mModifiedAfter,
                    mLimit,
                    mExpand,
                    mIncludeDeleted);
        }
    }
}
