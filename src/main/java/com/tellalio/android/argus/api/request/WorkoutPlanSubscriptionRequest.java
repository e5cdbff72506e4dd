/*
 * Sends a GET to a fixed asset path and maps the whole JSON reply to a WorkoutPlanSubscription.
 * The reply tree is passed to ensureNotErrorOrThrowException before mapping, and read or mapping
 * failures are rethrown as APIException.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanSubscription;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public final class WorkoutPlanSubscriptionRequest extends AbstractAPIRequest<WorkoutPlanSubscription> {

    public WorkoutPlanSubscriptionRequest() {
        // There is no session overload; this uses the one-argument superclass constructor.
        super("GET");
    }

    @Override
    public String getEncodedPath() {
        return "v2/assets/com.fitnessbuddy.premium";
    }

    @Override
    public WorkoutPlanSubscription parseResponse(InputStream content) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode root = objectMapper.readTree(content);

            ensureNotErrorOrThrowException(root);
            return objectMapper.treeToValue(root, WorkoutPlanSubscription.class);
        } catch (IOException ioEx) {
            throw new APIException(ioEx);
        }
    }
}
