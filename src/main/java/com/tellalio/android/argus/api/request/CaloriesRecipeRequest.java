/*
 * Reads or writes recipes. The path is chosen by precedence: an explicit non-empty path comes
 * first, then the recipe-specific path for PUT, then the general recipes endpoint. Any
 * FoodSearchData is sent as a "json" parameter, and the response is checked for an error object
 * before being mapped to CaloriesFoodSearchModel.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CaloriesRecipeRequest extends AbstractAPIRequest<CaloriesFoodSearchModel> {

    private static final String LOG_TAG = CaloriesRecipeRequest.class.getSimpleName();
    private String path = "";
    /**
     * Set only by the four-argument constructor; with the other constructors it stays "", so
     * getEncodedPath never picks the PUT path for them.
     */
    private String mMethod = "";
    private String ENCODED_PATH_FORMAT_FOR_USER = "v2/data/recipes/";
    /**
     * The %s is filled with the URL-encoded recipe id.
     */
    private String ENCODED_PATH_FORMAT_FOR_USER_PUT = "v2/data/recipes/%s";
    private FoodSearchData mapData;
    private String mRecipeId;

    public CaloriesRecipeRequest(@NonNull String path, @NonNull String method) {
        super(method);
        this.path = path;
    }

    public CaloriesRecipeRequest(@NonNull String path, @NonNull  String method , FoodSearchData mapData) {
        super(method);
        this.path = path;
        this.mapData = mapData;
    }

    public CaloriesRecipeRequest(@NonNull String path, @NonNull  String method , FoodSearchData mapData, String recipeId) {
        super(method);
        mMethod = method;
        this.path = path;
        this.mapData = mapData;
        mRecipeId = recipeId;
    }

    /**
     * Example: with path "" and method "PUT", id "a b" gives "v2/data/recipes/a%20b". Method
     * "POST" gives "v2/data/recipes/". A null id makes encoding throw; formatURLEncoded catches
     * this and returns the format string with %s unfilled.
     */
    @Override
    public String getEncodedPath() {
        // An explicit path wins; otherwise PUT targets the recipe id, anything else the recipes endpoint.
        return path.length() > 0 ? path : (mMethod.length() >0) && (mMethod.equalsIgnoreCase("PUT")) ? formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER_PUT,
                mRecipeId) :ENCODED_PATH_FORMAT_FOR_USER;
    }

    @Override
    public Map<String, String> getHttpParameters() {

        Map<String, String> params;
        // With no data the method returns null, not an empty map.
        if (mapData == null) {
            params = null;
        } else {
            params = new HashMap<>();

            // Jackson defaults are used here rather than the shared mapper's configuration.
            ObjectMapper mapper = new ObjectMapper();
            //Object to JSON in String
            try{
                String toReturn = mapper.writeValueAsString(mapData);
                params.put("json", toReturn);
            }
            catch (JsonProcessingException e){
                // The exception is logged and an empty map is returned.
                Log.e(LOG_TAG, "JsonProcessingException while getHttpParameters "+e);
            }
        }
        return params;
    }

    @Override
    public CaloriesFoodSearchModel parseResponse(InputStream response) throws APIException
    {

        try {
            // Convert from input stream to JSON tree.
            ObjectMapper objectMapper = getSharedObjectMapper();
            // The whole response is parsed into a tree so the error check can run before typed
            // mapping.
            JsonNode node = objectMapper.readTree(response);

            // Ensure parsed node is not error.
            ensureNotErrorOrThrowException(node);

            // Return the parsed search model.
            CaloriesFoodSearchModel result = objectMapper.treeToValue(node, CaloriesFoodSearchModel.class);

            return result;
        }
        catch (IOException ioException)
        {
            // Both stream and mapping failures become APIException.
            throw new APIException(ioException);
        }
    }
}
