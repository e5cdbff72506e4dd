/*
 * Serialises the local plan settings to JSON with the shared object mapper and sends them with the
 * HTTP method and path the caller gives. Replies.object maps the reply to a
 * WorkoutPlanPostServerModel.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanPostServerModel;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.TPUserSettings;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;
import java.util.Locale;

/**
 * Creates (POST programs/v1/schedules) or updates (PUT programs/v1/schedules/<id>) the user's
 * workout-plan schedule from the local plan settings.
 */
public class WorkoutPlanPostServerRequest extends AbstractAPIRequest<WorkoutPlanPostServerModel> {

    private static final String LOG_TAG = "WorkoutPlanPostServerRequest";

    private final String mPath;
    private final TPUserSettings mSettings;

    public WorkoutPlanPostServerRequest(String url, String method, TPUserSettings settings) {
        // Upper-casing with Locale.US turns "put" into "PUT" whatever the device locale is.
        super(method.toUpperCase(Locale.US));
        // The url becomes the path exactly as given, with no encoding, so callers pass it already
        // encoded.
        mPath = url;
        mSettings = settings;
    }

    @Override
    public String getEncodedPath() {
        return mPath;
    }

    @Override
    public RequestBody getRequestBody() {
        // Any failure while serialising, even an Error, is logged and yields a null body instead
        // of an exception.
        try {
            return RequestBody.create(JSON_MEDIA_TYPE, getSharedObjectMapper().writeValueAsString(mSettings));
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not create the schedule json representation!", t);
            return null;
        }
    }

    @Override
    public WorkoutPlanPostServerModel parseResponse(InputStream response) throws APIException {
        return Replies.object(response, WorkoutPlanPostServerModel.class);
    }
}
