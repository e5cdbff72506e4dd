/*
 * Sends recipe data with a caller-chosen HTTP method. The endpoint is always the general recipes
 * path, whatever path is passed in. The data becomes one "json" parameter, and the response is
 * checked for an error object and then mapped to FoodSearchData.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CaloriesRecipeSaveRequest extends  AbstractAPIRequest<FoodSearchData> {

    private static final String LOG_TAG = "CaloriesRecipeSaveRequest";
    private String path = "";
    private String mMethod = "";
    private String ENCODED_PATH_FORMAT_FOR_USER = "v2/data/recipes/";
    private FoodSearchData mapData;

    /**
     * The method string is used as given; nothing checks it against the HTTP_METHOD_* constants.
     */
    public CaloriesRecipeSaveRequest(@NonNull String path, @NonNull  String method , FoodSearchData mapData) {
        super(method);
        this.path = path;
        this.mapData = mapData;
    }

    @Override
    public String getEncodedPath() {
        // Always the fixed endpoint, including its trailing slash; the path argument plays no part
        // here.
        return ENCODED_PATH_FORMAT_FOR_USER;
    }

    @Override
    public Map<String, String> getHttpParameters() {

        Map<String, String> params;
        // With no data, null is returned instead of an empty map.
        if (mapData == null) {
            params = null;
        } else {
            params = new HashMap<>();

            // A default ObjectMapper is built per call rather than the shared instance.
            ObjectMapper mapper = new ObjectMapper();
            //Object to JSON in String
            try{
                String toReturn = mapper.writeValueAsString(mapData);
                params.put("json", toReturn);
            }
            catch (JsonProcessingException e){
                // After a failure the map is returned empty, so no "json" parameter is sent.
                Log.e(LOG_TAG, "JsonProcessingException while getHttpParameters "+e);
            }
        }
        return params;
    }

    @Override
    public FoodSearchData parseResponse(InputStream response) throws APIException
    {

        try {
            // Convert from input stream to JSON tree.
            ObjectMapper objectMapper = getSharedObjectMapper();
            // readTree reads the whole stream so the error check can inspect the top-level node.
            JsonNode node = objectMapper.readTree(response);

            // Ensure parsed node is not error.
            ensureNotErrorOrThrowException(node);

            // Return the food data.
            FoodSearchData result = objectMapper.treeToValue(node, FoodSearchData.class);

            return result;
        }
        catch (IOException ioException)
        {
            // Jackson processing errors are IOExceptions, so they are wrapped here as well.
            throw new APIException(ioException);
        }
    }
}
