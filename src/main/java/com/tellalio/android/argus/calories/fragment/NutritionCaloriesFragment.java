/*
 * Lets the user type nutrient values for a food, posts the food to the server and passes the
 * resulting entry back to the calling activity. The host calls save with its save button and
 * progress bar. save reads the nutrient list and info from CaloriesManager, collects each EditText
 * found by its nutrient key tag, converts the numbers through CaloriesManager.getCaloriesInfoData,
 * and sends the food as a POST to "v2/food/". On success EditEntryActivity opens with the returned
 * id. Its result comes back to onActivityResult, which attaches any serving size and count to the
 * food, returns it as this activity's result and finishes the activity.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesInfoData;
import com.tellalio.android.argus.api.model.CaloriesNutritionData;
import com.tellalio.android.argus.api.model.CaloriesNutritionModel;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodDetailRequest;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NutritionCaloriesFragment extends BaseFragment
        implements
        OnSaveListener 
{
    /**
     * Request code that ties the EditEntryActivity launch to the branch in onActivityResult.
     */
    static int RESULT_CODE = 1009;
    private static final String LOG_TAG = NutritionCaloriesFragment.class.getSimpleName();
    List<CaloriesNutritionData> mNutritionData;

    /**
     * Food being edited, supplied through newInstance; save writes the nutrition map into it and
     * posts it, so it must be set before save runs.
     */
    FoodSearchData mMapFood;
    CaloriesNutritionModel mCaloriesNutrition;
    private View mView;
    /**
     * Serving details from the last EditEntryActivity result; they persist between results and are
     * copied into every returned intent.
     */
    String servingUnit;
    String servingWeight;
    String numberOfServings;

    public void setFoodData(FoodSearchData foodData)
    {
        mMapFood = foodData;
    }

    public static NutritionCaloriesFragment newInstance(FoodSearchData foodData)
    {
        NutritionCaloriesFragment entryCaloriesFragment = new NutritionCaloriesFragment();
        entryCaloriesFragment.setFoodData(foodData);
        return entryCaloriesFragment;
    }

   
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_edit_nutrition, null);
        return mView;
    }
   
    
    @Override
    public void save(final TextView save, final ProgressBar progressBar)
    {
        // The nutrient list and its info are read again on each save.
        mCaloriesNutrition = CaloriesManager.readNutritionData(getParent());
        mNutritionData = mCaloriesNutrition.getNutritions();
        Map<String, CaloriesInfoData> nutritionalFile = mCaloriesNutrition.getInfo();
        // Maps nutrient keys to converted values; only fields holding a parseable number end up
        // here.
        HashMap<String, Double> map = new HashMap<String, Double>();
        for (int i = 0; i < mNutritionData.size(); i++)
        {
            // Nutrients with no view tagged by their key are skipped, so the layout decides which
            // nutrients can be entered.
            if (mView.findViewWithTag(mNutritionData.get(i).getKey()) != null)
            {
                EditText editText = (EditText) mView.findViewWithTag(mNutritionData
                        .get(i).getKey());
                // Calories are required: an empty field shows an alert and aborts the whole save,
                // so nothing is posted and the values collected so far are dropped.
                if (mNutritionData.get(i).getKey()
                        .equalsIgnoreCase(CaloriesManager.CALORIES))
                {
                    if (editText.getText().length() < 1)
                    {
                        DialogUtils.showAlertDialog(
                                getString(R.string.add_calories),
                                getParent());
                        return;
                    }
                }
                // Empty fields are left out of the map rather than sent as zero. Non-numeric
                // input is treated the same way as an empty field.
                if (editText.getText().length() > 0)
                {
                    Double d;
                    try
                    {
                        d = Double.valueOf(editText.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        // Non-numeric calories abort the save like empty ones; any other
                        // non-numeric field is only skipped, e.g. "abc" typed for a nutrient
                        // leaves that key out of the map.
                        if (mNutritionData.get(i).getKey()
                                .equalsIgnoreCase(CaloriesManager.CALORIES))
                        {
                            DialogUtils.showAlertDialog(
                                    getString(R.string.add_calories),
                                    getParent());
                            return;
                        }
                        continue;
                    }
                    CaloriesInfoData data = nutritionalFile.get(mNutritionData.get(i)
                            .getKey());
                    // The typed value is converted with the info entry for the same key before it
                    // is stored; if the info map lacks that key, null is passed as the info.
                    d = CaloriesManager.getCaloriesInfoData(d, data);
                    map.put(mNutritionData.get(i).getKey(), d);
                }
            }
        }
        // Replaces any nutrition the food already held with only the collected keys.
        mMapFood.setNutrition(map);
        // The button stays hidden and the spinner visible until a callback restores them; a
        // callback that returns early for a finishing activity leaves them this way.
        progressBar.setVisibility(View.VISIBLE);
        save.setVisibility(View.GONE);

        // String.format gets no arguments here, so the path is the literal itself.
        final String path = String.format("v2/food/");
        API.getInstance().asyncCallRequest(
                new CaloriesFoodDetailRequest(path, "POST", mMapFood),
                new API.OnAPIAsyncResponse<FoodSearchData>()
                {
                    @Override
                    public void onAPIRequestSuccess(
                            APIRequest<FoodSearchData> request,
                            FoodSearchData data)
                    {
                        Activity mActivity = NutritionCaloriesFragment.this.getActivity();

                        // When ContextUtils.isNotFinishing rejects the activity, the callback
                        // returns before starting anything.
                        if (!ContextUtils.isNotFinishing(mActivity))
                        {
                            return;
                        }

                        // The new entry is opened by the id the server returned, with type "food";
                        // its result comes back under RESULT_CODE.
                        Intent intent = new Intent(getParent(),
                                EditEntryActivity.class);
                        intent.putExtra("type", "food");
                        intent.putExtra("id", data.getId());
                        startActivityForResult(intent, RESULT_CODE);
                        progressBar.setVisibility(View.GONE);
                        save.setVisibility(View.VISIBLE);
                        
                    }

                    @Override
                    public void onAPIRequestFailure(
                            APIRequest<FoodSearchData> request,
                            APIException exception)
                    {
                        Activity mActivity = NutritionCaloriesFragment.this.getActivity();

                        if (!ContextUtils.isNotFinishing(mActivity))
                        {
                            return;
                        }

                        // Shows the error in a dialog whose single OK button just cancels it; the
                        // message is the error_message_text resource, a space, the exception's
                        // toString and then ").".
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NutritionCaloriesFragment.this.getActivity());
                        // set title
                        alertDialogBuilder.setTitle(getString(R.string.error));
                        // set dialog message
                        alertDialogBuilder.setMessage(String.format(getString(R.string.error_message_text) + " %s).", exception.toString())).setPositiveButton(
                                getString(R.string.action_ok),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        progressBar.setVisibility(View.GONE);
                        save.setVisibility(View.VISIBLE);
                    }

                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results only reach the base class.
        if (requestCode == RESULT_CODE && resultCode == Activity.RESULT_OK)
        {
            Intent intent = new Intent();
            ObjectMapper mapper = new ObjectMapper();
            try
            {
                // Without a "data" extra nothing is returned and the activity stays open.
                if (data.getStringExtra("data") != null)
                {
                    // Jackson reads the JSON text into a FoodSearchData; malformed JSON throws an
                    // IOException, which is logged below and leaves the activity open.
                    FoodSearchData model = mapper.readValue(
                            data.getStringExtra("data"), FoodSearchData.class);
                    // The serving fields are updated only when a "unit" extra is present;
                    // otherwise they keep their earlier values, which are null before any such
                    // result.
                    if (data.getStringExtra("unit") != null)
                    {
                        servingUnit = data.getExtras().getString("unit");
                        servingWeight = data.getExtras().getString(
                                "servingWeight");
                        numberOfServings = data.getExtras().getString(
                                "numberOfServings");
                        ServingSizeData sizeData = new ServingSizeData();
                        sizeData.setUnit(servingUnit);
                        sizeData.setServingWeight(servingWeight);
                        model.setServingSize(sizeData);
                        // Double.parseDouble throws on a null or non-numeric count, and the
                        // IOException handler below does not catch that.
                        model.setNumberOfServings(Double
                                .parseDouble(numberOfServings));
                    }
                    // The food goes back as JSON together with the three serving strings under the
                    // same extra keys this result arrived with.
                    intent.putExtra("data", mapper.writeValueAsString(model));
                    intent.putExtra("unit", servingUnit);
                    intent.putExtra("servingWeight", servingWeight);
                    intent.putExtra("numberOfServings", numberOfServings);
                    // Setting the result and finishing closes the hosting activity and hands the
                    // food to whoever started it.
                    this.getActivity().setResult(Activity.RESULT_OK, intent);
                    this.getActivity().finish();
                }
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "Exception while handling onActivityResult: ", e);
            }
        }
    }
}
