/*
 * Builds a GET on v2/food/search with a null session and one query parameter under
 * HTTP_PARAM_TAG_S_KEY; GetRequest maps the whole reply to CaloriesFoodSearchModel.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;

import java.util.Collections;
import java.util.Map;

/**
 * Searches the food database by text; the hits come under "results".
 */
public class CaloriesFoodSearchRequest extends GetRequest<CaloriesFoodSearchModel> {

    private final String mSearchText;

    public CaloriesFoodSearchRequest(String searchText) {
        super(null, "v2/food/search", CaloriesFoodSearchModel.class);
        mSearchText = searchText;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // A null search text is sent as an empty value instead of being dropped, so the parameter
        // is always present.
        return Collections.singletonMap(HTTP_PARAM_TAG_S_KEY, mSearchText != null ? mSearchText : "");
    }
}
