/*
 * Turns a camera heart-rate reading into a "heartrate" check-in. It builds the check-in from the
 * activity definition for the current user, or as a bare check-in when no definition is found. It
 * sets the bpm as the value and adds the tags given at construction. It then asks
 * CheckInsSyncService to insert the check-in and opens its detail screen.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Application;
import android.content.Intent;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import java.util.ArrayList;

/**
 * Saves a camera heart-rate measurement as a "heartrate" check-in and shows it.
 */
public class HeartRateMeasurementController {
    private final Application mApplication;
    private final ArrayList<String> mTags;

    public HeartRateMeasurementController(Application application, ArrayList<String> tags) {
        mApplication = application;
        mTags = tags;
    }

    public void handleHeartRateMeasurement(int bpm) {
        ActivityDefinition definition = ActivityDefinitionsProvider.getInstance().getActivityForType("heartrate", null);
        CheckIn checkIn = definition != null ? APIObjectUtils.createCheckInWithCurrentUserId(definition) : new CheckIn("heartrate");
        checkIn.setValue(bpm);
        // A null or empty tag list leaves the check-in's tags as they were created.
        if (mTags != null && !mTags.isEmpty()) {
            checkIn.setTags(mTags);
        }
        Intent intent = new Intent(mApplication, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        mApplication.startService(intent);
        // The detail screen opens with the same in-memory check-in and does not wait for the
        // service's insert.
        CheckinDetailActivity.start(checkIn);
    }
}
