package com.tellalio.android.argus.workoutplan.picasso;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;

/**
 * Leaves the image unchanged and saves a copy to the program image cache under the given name.
 */
public class CacheTransformation implements Transformation {

    private final String mFileName;

    public CacheTransformation(String fileName) {
        mFileName = fileName;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        WorkoutPlanCache.saveToCache(source, WorkoutPlanCache.loadFromCache(mFileName,
                ApplicationContextProvider.getApplicationContext()).getAbsolutePath());
        return source;
    }

    @Override
    public String key() {
        return "cache:" + mFileName;
    }
}
