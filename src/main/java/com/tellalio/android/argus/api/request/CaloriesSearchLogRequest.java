/*
 * POSTs one search log to a fixed endpoint as a "json" parameter and returns the response as a
 * String. Unlike the other request types here, it always sends the "json" parameter.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesSearchLog;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CaloriesSearchLogRequest extends AbstractAPIRequest<String>
{

    private final static String LOG_TAG = "CaloriesSearchLogRequest";
    private CaloriesSearchLog mSearchLog;

    public CaloriesSearchLogRequest(@NonNull CaloriesSearchLog pSearchLog) {
        super(HTTP_METHOD_POST);
        mSearchLog = pSearchLog;
    }

    
    @Override
    public String getEncodedPath() {
        // Unlike the other paths in these requests, this one starts with a slash.
        return "/v2/food/searchterm" ;
    }

    @Override
    public Map<String, String> getHttpParameters() {

        // Always a non-null map, even if serialization fails.
        Map<String, String> params = new HashMap<>();
        String toReturn = null;
        try{
            ObjectMapper mapper = new ObjectMapper();
            //Object to JSON in String
            toReturn = mapper.writeValueAsString(mSearchLog);
        }
        catch (JsonProcessingException ex){
            // The failure is only logged; the fallback below still fills the parameter.
            Log.e(LOG_TAG, "Exception in POST REQUEST", ex);
        }

        // Falls back to "{}" so the body is an empty JSON object rather than a missing key. A null
        // log does not reach this case, because Jackson writes it as the text "null".
        if(toReturn == null)
            toReturn = "{}";
        params.put("json", toReturn);

        return params;
    }

    @Override
    public String parseResponse(InputStream response) throws APIException
    {

        try {
            // Convert from input stream to JSON tree.
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);

            // Ensure parsed node is not error.
            ensureNotErrorOrThrowException(node);

            // Return the response as a string.
            String result = objectMapper.treeToValue(node, String.class);

            return result;
        }
        catch (IOException ioException)
        {
            throw new APIException(ioException);
        }
    }
}
