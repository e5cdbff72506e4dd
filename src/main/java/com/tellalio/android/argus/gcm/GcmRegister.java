/*
 * Creates one process-wide holder that registers with GCM on a background AsyncTask and keeps the
 * resulting token. getGcmToken returns null until registration finishes or if it fails, and
 * getInstance returns null before init is called.
 */
package com.tellalio.android.argus.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmRegister {

    private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    private static final String LOG_TAG = GcmRegister.class.getSimpleName();

    private static GcmRegister instance;

    private String gcmToken;
    private volatile GoogleCloudMessaging gcm;

    /**
     * Only the first call creates the instance and starts registration; later calls do nothing,
     * even with another context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new GcmRegister(context);
        }
    }

    @Nullable
    public static GcmRegister getInstance() {
        return instance;
    }

    private GcmRegister(Context context) {
        gcm = GoogleCloudMessaging.getInstance(context);
        gcmToken = null;
        new GcmRegisterTask().execute();
    }

    @Nullable
    public String getGcmToken() {
        return gcmToken;
    }

    private class GcmRegisterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String key = null;
            try {
                key = gcm.register(PROJECT_NUMBER);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "Error occurred while trying to register to GCM", t);
            }
            return key;
        }

        @Override
        protected void onPostExecute(String key) {
            super.onPostExecute(key);

            // A failed registration leaves the token null; the log reports only whether a token
            // exists, not the token itself.
            gcmToken = key;
            Log.i(LOG_TAG, "GCM_TOKEN received: " + (gcmToken != null));
        }
    }
}
