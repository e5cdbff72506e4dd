/*
 * Reports a day's step count to v2/ping as a POST with a JSON body and no query parameters. The
 * body nests the four values under a "steps" object, for example steps 1200, day 19000, timestamp
 * 1600000000 and offset 2.0 give
 * {"steps":{"steps":1200,"daynumber":19000,"timestamp":1600000000,"timezone":2.0}}. The reply is
 * only passed through the error check, and success is reported as true.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class StepsPingRequest extends AbstractAPIRequest<Boolean> {
    private final static String TAG = StepsPingRequest.class.getSimpleName();
    private int mSteps;
    private long mDayNumber;
    private long mTimestamp;
    private double mTimezoneOffset;

    public StepsPingRequest(int steps, long dayNumber, long timestamp, double timezoneOffset) {
        this(null, steps, dayNumber, timestamp, timezoneOffset);
    }

    public StepsPingRequest(Session session, int steps, long dayNumber, long timestamp, double timezoneOffset) {
        super("POST", session);

        this.mSteps = steps;
        this.mDayNumber = dayNumber;
        this.mTimestamp = timestamp;
        this.mTimezoneOffset = timezoneOffset;
    }

    @Override
    public String getEncodedPath() {
        return "v2/ping";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // Returns null in place of the inherited parameters, so this request supplies none.
        return null;
    }

    @Override
    public RequestBody getRequestBody() {
        RequestBody res = null;
        try {
            ObjectNode sharedJSONNode = new ObjectNode(JsonNodeFactory.instance);
            ObjectNode sharedJSONNode2 = new ObjectNode(JsonNodeFactory.instance);
            sharedJSONNode2.put("steps", mSteps);
            sharedJSONNode2.put("daynumber", mDayNumber);
            sharedJSONNode2.put("timestamp", mTimestamp);
            // The offset is a double, so a fractional value such as 5.5 is sent unchanged.
            sharedJSONNode2.put("timezone", mTimezoneOffset);
            sharedJSONNode.set("steps", sharedJSONNode2);

            String jsonStr = getSharedObjectMapper().writeValueAsString(sharedJSONNode);
            res = RequestBody.create(JSON_MEDIA_TYPE, jsonStr);
        } catch (Throwable t) {
            Log.e(TAG, "Could not create request body!", t);
        }

        return res;
    }

    @Override
    public Boolean parseResponse(InputStream content) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode root = objectMapper.readTree(content);

            ensureNotErrorOrThrowException(root);
        } catch (IOException ioEx) {
            throw new APIException(ioEx);
        }

        // Reached only when the error check returns normally; the reply body is otherwise ignored,
        // so this method never returns false.
        return true;
    }
}
