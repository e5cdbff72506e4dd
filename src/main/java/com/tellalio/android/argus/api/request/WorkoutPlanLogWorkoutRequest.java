/*
 * POSTs the JSON body {"workout_id": ...} to the schedule's log path. Replies.success reports
 * true, throws APIException for an error reply, and accepts an empty body.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;

/**
 * Reports a plan workout of a schedule as done.
 */
public class WorkoutPlanLogWorkoutRequest extends AbstractAPIRequest<Boolean> {

    private final String mScheduleId;
    private final String mWorkoutId;

    public WorkoutPlanLogWorkoutRequest(String scheduleId, String workoutId) {
        super(HTTP_METHOD_POST);
        mScheduleId = scheduleId;
        mWorkoutId = workoutId;
    }

    @Override
    public String getEncodedPath() {
        return formatURLEncoded("programs/v1/schedules/%s/log", mScheduleId);
    }

    @Override
    public RequestBody getRequestBody() {
        // The body is rebuilt from the stored id on each call, and ObjectNode.put writes a null
        // workout id as JSON null.
        ObjectNode body = new ObjectNode(JsonNodeFactory.instance);
        body.put("workout_id", mWorkoutId);
        return RequestBody.create(JSON_MEDIA_TYPE, body.toString());
    }

    @Override
    public Boolean parseResponse(InputStream response) throws APIException {
        return Replies.success(response);
    }
}
