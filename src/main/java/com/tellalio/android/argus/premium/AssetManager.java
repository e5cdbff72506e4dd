package com.tellalio.android.argus.premium;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the screens that lead users to the premium offer.
 */
public class AssetManager {

    public static void logEvent(Context context, String source, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("value", value);
        FlurryAgent.logEvent("premium_offer_opened", params);
    }
}
