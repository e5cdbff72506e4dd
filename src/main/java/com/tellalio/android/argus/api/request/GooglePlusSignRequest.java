package com.tellalio.android.argus.api.request;

/**
 * Signs in with a Google OAuth token (v2/oauth/google).
 */
public class GooglePlusSignRequest extends OAuthSignRequest {

    public GooglePlusSignRequest(String googleOAuthToken) {
        super("v2/oauth/google", googleOAuthToken);
    }
}
