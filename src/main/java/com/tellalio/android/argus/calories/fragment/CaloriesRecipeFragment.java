/*
 * Builds a recipe from the foods handed over in the host intent's "data" DataWrapper: the user
 * names it, and save sums the foods' nutrition into one recipe serving and posts it. For a user
 * without premium status, the server's recipe list is fetched first. At five or more recipes a
 * limit dialog is shown instead of posting, and a failed fetch sends the user to the premium
 * purchase screen. A successful post returns the saved recipe as JSON under "data" in the activity
 * result and finishes the host; a failed post restores the save button and shows the error.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.CaloriesInfoData;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeSaveRequest;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.premium.AssetManager;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * New recipe from the foods passed as the host's "data" DataWrapper: a name, the foods' summed nutrition
 * as one serving; posted to v2/data/recipes/ (non-premium users up to 5 recipes) and returned as "data".
 */
public class CaloriesRecipeFragment extends Fragment implements OnSaveListener {

    /**
     * Non-premium users can post a new recipe only while the server lists fewer than this many, so
     * at 5 existing recipes the check in save blocks the post.
     */
    private static final int NON_PREMIUM_RECIPE_LIMIT = 5;

    private EditText mName;
    /**
     * Refilled from the intent on each onCreateView; save and post both read it.
     */
    private final ArrayList<FoodSearchData> mFoods = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DataWrapper wrapper = (DataWrapper) getActivity().getIntent().getSerializableExtra("data");
        // Clearing first matters because onCreateView can run again for the same fragment
        // instance, which would otherwise add every food twice.
        mFoods.clear();
        if (wrapper != null && wrapper.getList() != null) {
            mFoods.addAll(wrapper.getList());
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.calories_padding);
        layout.setPadding(padding, padding, padding, padding);
        mName = new EditText(getActivity());
        mName.setHint(R.string.recipe);
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        layout.addView(mName);
        // Each food is only listed by its name; the list cannot be edited on this screen.
        for (FoodSearchData food : mFoods) {
            TextView item = new TextView(getActivity());
            item.setText(food.getName());
            layout.addView(item);
        }
        return layout;
    }

    @Override
    public void save(final TextView saveButton, final ProgressBar progress) {
        if (mName.getText().toString().trim().isEmpty()) {
            mName.setError(getString(R.string.recipe));
            return;
        }
        // A recipe needs at least one food; with none, the user is told and nothing is sent.
        if (mFoods.isEmpty()) {
            Toast.makeText(getActivity(), R.string.recipe_no_foods, Toast.LENGTH_LONG).show();
            return;
        }
        PremiumStatus status = UserProfile.getPremiumStatus();
        // A null premium status counts as non-premium and goes through the recipe-count check
        // below.
        if (status != null && status.isPremium()) {
            post(saveButton, progress);
            return;
        }
        // The count check lists the user's recipes with a GET, and post runs only from its success
        // callback, so the limit is checked before every non-premium save.
        API.getInstance().asyncCallRequest(new CaloriesRecipeRequest("", "GET"), new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel recipes) {
                Activity activity = getActivity();
                // The callback can arrive after the screen has gone away; then nothing is shown or
                // posted.
                if (!ContextUtils.isNotFinishing(activity)) {
                    return;
                }
                // A null recipe list counts as zero recipes; for example, 4 existing recipes go on
                // to post, while 5 show the limit dialog.
                if (recipes.getData() != null && recipes.getData().size() >= NON_PREMIUM_RECIPE_LIMIT) {
                    CaloriesManager.showAlertDialog(getString(R.string.recipe_limit), getString(R.string.upgrade_recipes),
                            activity, CaloriesRecipeFragment.class.getName());
                } else {
                    post(saveButton, progress);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException error) {
                // When the count cannot be fetched, the save is not attempted; the event is logged
                // and the purchase screen is opened instead.
                Activity activity = getActivity();
                if (ContextUtils.isNotFinishing(activity)) {
                    AssetManager.logEvent(activity, CaloriesRecipeFragment.class.getName(), "0");
                    PremiumPurchaseActivity.start(activity);
                }
            }
        });
    }

    private void post(final TextView saveButton, final ProgressBar progress) {
        FoodSearchData recipe = new FoodSearchData();
        recipe.setName(mName.getText().toString().trim());
        // The sums are in the units shown; a food's nutrition is kept in the units the app reckons with.
        HashMap<String, Double> nutrition = CaloriesManager.getNutritionSummation(mFoods);
        // The info map from the app's nutrition data supplies, per nutrient key, the data that
        // getCaloriesInfoData uses to convert the summed value.
        Map<String, CaloriesInfoData> info = CaloriesManager.readNutritionData(getActivity()).getInfo();
        // Entry.setValue writes through into the HashMap, so the converted values are the ones
        // stored on the recipe; keys with no info entry keep their summed value.
        for (Map.Entry<String, Double> value : nutrition.entrySet()) {
            if (info.get(value.getKey()) != null) {
                value.setValue(CaloriesManager.getCaloriesInfoData(value.getValue(), info.get(value.getKey())));
            }
        }
        recipe.setNutrition(nutrition);
        // The recipe is saved as one serving with the same default unit and weight that a new own
        // food gets.
        ServingSizeData serving = new ServingSizeData();
        serving.setUnit(CaloriesManager.CALORIES_UNIT);
        serving.setServingWeight(CaloriesManager.CALORIES_WEIGHT);
        recipe.setServingSize(serving);
        recipe.setNumberOfServings(CaloriesManager.NUMBER_OF_SERVINGS);
        // The button is hidden during the request so it cannot be pressed twice, and only the
        // failure callback shows it again.
        saveButton.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        API.getInstance().asyncCallRequest(new CaloriesRecipeSaveRequest("v2/data/recipes/", "POST", recipe),
                new API.OnAPIAsyncResponse<FoodSearchData>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<FoodSearchData> request, FoodSearchData saved) {
                        Activity activity = getActivity();
                        if (!ContextUtils.isNotFinishing(activity)) {
                            return;
                        }
                        try {
                            // The saved recipe goes back as a JSON string; if it cannot be
                            // written, the result is still OK but carries no data.
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("data", new ObjectMapper().writeValueAsString(saved)));
                        } catch (JsonProcessingException e) {
                            activity.setResult(Activity.RESULT_OK);
                        }
                        activity.finish();
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<FoodSearchData> request, APIException error) {
                        Activity activity = getActivity();
                        if (!ContextUtils.isNotFinishing(activity)) {
                            return;
                        }
                        // The button is restored only on failure, because on success the activity
                        // finishes instead.
                        saveButton.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
