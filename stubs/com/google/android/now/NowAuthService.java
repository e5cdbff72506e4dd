// Stand-in for Google Now's NowAuthService (not served); Google Now is not available here.
package com.google.android.now;

import android.content.Context;

import java.io.IOException;

public class NowAuthService {
    /**
     * Ignores both arguments and always throws UnauthorizedException; the Google Now library can
     * instead return an auth code.
     */
    public static String getAuthCode(Context context, String clientId) throws IOException, TooManyRequestsException,
            UnauthorizedException, DisabledException, HaveTokenAlreadyException {
        throw new UnauthorizedException("Google Now is not available");
    }

    public static class TooManyRequestsException extends Exception {
        public TooManyRequestsException(String message) {
            super(message);
        }
    }

    public static class UnauthorizedException extends Exception {
        public UnauthorizedException(String message) {
            super(message);
        }
    }

    public static class DisabledException extends Exception {
        public DisabledException(String message) {
            super(message);
        }
    }

    public static class HaveTokenAlreadyException extends Exception {
        private final String mAccessToken;

        public HaveTokenAlreadyException(String accessToken) {
            super("An access token is already granted");
            mAccessToken = accessToken;
        }

        public String getAccessToken() {
            return mAccessToken;
        }
    }
}
