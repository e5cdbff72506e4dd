package com.tellalio.android.argus.api.request;

/**
 * Signs in with a Facebook access token (v2/oauth/facebook).
 */
public class FacebookSignRequest extends OAuthSignRequest {

    public FacebookSignRequest(String facebookAccessToken) {
        super("v2/oauth/facebook", facebookAccessToken);
    }
}
