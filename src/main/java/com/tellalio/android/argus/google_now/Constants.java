/*
 * Intent action, extra keys and method values that the two Google Now services use to tell each
 * other which step to run, plus the revoke endpoint and an alarm request code.
 */
package com.tellalio.android.argus.google_now;

class Constants {
    static final String BROADCAST_ACTION = "com.tellalio.android.sleeptime.google_now.BROADCAST";
    static final String METHOD_EXTRA = "method";
    static final String METHOD_EXTRA_VALUE_CHECK_CREDENTIALS = "method_check";
    static final String METHOD_EXTRA_VALUE_ADD_CREDENTIALS = "method_add";
    static final String METHOD_EXTRA_VALUE_REVOKE_CREDENTIALS = "method_revoke";
    static final String AUTH_CODE_EXTRA = "authCode";
    static final String ACCESS_TOKEN_EXTRA = "accessToken";
    static final String GOOGLE_REVOKE_CREDENTIALS_URL = "https://accounts.google.com/o/oauth2/revoke";
    public static final int ALARM_SERVICE_REQUEST_CODE = 0;
}
