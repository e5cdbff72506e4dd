package com.tellalio.android.argus;

import android.app.Application;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.gcm.GcmRegister;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.tracking.steps.StepCounterService;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;

/**
 * Sets up the process-wide services before any activity runs: image loading, push registration,
 * the backend server chosen in the secret settings and the step counter.
 */
public class ArgusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PicassoHttps.init(this);
        GcmRegister.init(this);
        API.getInstance().setServerUri(SecretSettingsPreferences.getInstance(this).getServerUri());
        StepCounterService.startStepCounter(this, false);
    }
}
