/*
 * Turns a JSON string into an android Uri, resolving values that begin with a slash against a
 * fixed custom scheme. A non-string token yields null, and so does a string that fails to parse.
 */
package com.tellalio.android.argus.api.model.serializers;

import android.net.Uri;

import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Uri deserializer.<br>
 *
 */
public final class UriDeserializer extends JsonDeserializer<Uri>
{
    private final static String LOG_TAG = "UriDeserializer";

    @Override
    public Uri deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        Uri rv = null;
        if (jsonParser.getCurrentToken() == JsonToken.VALUE_STRING) {
            String value = jsonParser.getText();
            try {
                // A value such as "//host/x" becomes "<scheme>://host/x", so the part after the
                // double slash is read as the authority.
                if (value.startsWith("//")) {
                    rv = Uri.parse("com.tellalio.android.sleeptime:"+value);
                } else if (value.startsWith("/")) {
                    // An extra slash is prepended, so "/a/b" becomes "<scheme>://a/b" and its
                    // first segment "a" is read as the authority.
                    rv = Uri.parse("com.tellalio.android.sleeptime:/"+value);
                } else {
                    rv = Uri.parse(value);
                }
            } catch (Throwable t) {
                // Parse failures are logged and swallowed, so the caller receives null instead of
                // an exception.
                Log.e(LOG_TAG, "Could not deserialize value as uri \""+value+"\"!", t);
            }
        } else {
            // For an object or array, skipChildren consumes the whole value so parsing resumes
            // after it; for other scalars it does nothing.
            jsonParser.skipChildren();
        }
        return rv;
    }
}
