/*
 * Cancels a workout schedule with a PUT to programs/v1/schedules/<id>/cancel, carrying an empty
 * JSON object as the body. It returns the reply's "canceled" flag after the reply passes
 * ensureNotErrorOrThrowException. A missing flag gives false, and asBoolean(false) also falls back
 * to false for values it cannot read as a boolean.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

public final class WorkoutPlanCancelProgramRequest extends AbstractAPIRequest<Boolean> {

    private static final String TAG = "WorkoutPlanCancelProgramRequest";
    private static final String ENCODED_PATH_FORMAT_FOR_USER = "programs/v1/schedules/%s/cancel";
    private String scheduleID;

    public WorkoutPlanCancelProgramRequest(@NonNull String scheduleId) {
        super("PUT");
        scheduleID = scheduleId;

        // Logs the id at verbose level on every construction.
        Log.v(TAG, "scheduleId " + scheduleId);
    }

    @Override
    public String getEncodedPath() {
        // The raw id fills the %s slot through formatURLEncoded, so id "abc" gives
        // programs/v1/schedules/abc/cancel.
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER, scheduleID);
    }

    @Override
    public RequestBody getRequestBody() {
        // The body is an empty JSON object, {}, rather than no body at all.
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, "{}");
        return requestBody;
    }

    @Override
    public Boolean parseResponse(InputStream content) throws APIException {
        // Starts false, so a reply that passes the error check but lacks "canceled" still returns
        // false.
        Boolean res = false;
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode root = objectMapper.readTree(content);
            ensureNotErrorOrThrowException(root);

            if (root.has("canceled")) {
                res = root.get("canceled").asBoolean(false);
            }
        } catch (IOException ioEx) {
            throw new APIException(ioEx);
        }
        return res;
    }
}
