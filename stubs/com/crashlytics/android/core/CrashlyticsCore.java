// Stand-in for Crashlytics' CrashlyticsCore (crash reporting SDK, not served); records nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public void setUserIdentifier(String identifier) {
    }

    public void setString(String key, String value) {
    }

    public void setUserEmail(String email) {
    }
}
