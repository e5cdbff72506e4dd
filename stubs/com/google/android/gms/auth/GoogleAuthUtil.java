// Stand-in for Play services' GoogleAuthUtil (play-services-base): without Play services no token can be issued.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE: Google Play services are not available");
    }

    public static void invalidateToken(Context context, String token) {
    }
}
