/*
 * Fetches app settings with a GET request and returns the response body as a Jackson JSON tree.
 * The tree is checked for an error payload before it is returned, and read or parse failures
 * surface as APIException.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class AppSettingsRequest extends AbstractAPIRequest<JsonNode> {

    public final static String KEY_APP_SETTINGS_JSON = "app_settings_json";
    public static final String SHARED_PREFERENCES_APP_SETTINGS = "app_settings";

    public AppSettingsRequest() {
        super("GET");
    }

    @Override
    public String getEncodedPath() {
        // Both path parts are fixed, so this always requests
        // /appsupport/com.tellalio.android.sleeptime/3575/settings.
        String path = String.format("/appsupport/%s/%s/settings", "com.tellalio.android.sleeptime", 3575);
        return formatURLEncoded(path);
    }

    @Override
    public JsonNode parseResponse(InputStream is) throws APIException {
        try {
            ObjectMapper mapper = getSharedObjectMapper();
            JsonNode tree = mapper.readTree(is);
            // Runs before the return, so an error payload is never handed back as settings.
            ensureNotErrorOrThrowException(tree);
            return tree;
        } catch (IOException ex) {
            // Jackson parse errors extend IOException, so malformed JSON is wrapped here too.
            throw new APIException(ex);
        }
    }

}
