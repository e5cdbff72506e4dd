/*
 * Lets the user link a scanned barcode to a food item. On start it shows a "no match" dialog and
 * reads the barcode and an optional flag from the launching intent; that flag can hide the
 * no-match bar. Each submitted query runs an async food search, and the results fill a one-group
 * expandable list. Tapping a result opens EditEntryActivity, and the no-match button opens
 * AddRecipeItemsActivity; both use the same request code. When either returns RESULT_OK with food
 * JSON, onActivityResult stores the food and serving fields, stamps the food with the barcode,
 * posts it without waiting, and shows a "match found" dialog whose OK button returns those values
 * to the caller.
 */
package com.tellalio.android.argus.calories.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodDetailRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodSearchRequest;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchBarCodeActivity extends BaseFragmentActivity {

    /**
     * Intent extra key; only when present does its boolean override the default of keeping the
     * bottom no-match bar visible.
     */
    private static final String REMOVE_NO_MATCH_EXTRA_KEY = "removeNoMatch";
    private final static String LOG_TAG = MatchBarCodeActivity.class.getSimpleName();
    private ExpandableListView mMainView;
    /**
     * Request code used for both child activities started here; onActivityResult handles a result
     * only when it carries this code.
     */
    private static int RESULT_CODE = 1007;
    private SearchView mSearchView;
    /**
     * Latest search results; the adapter and the child click listener both index this list by
     * child position.
     */
    private List<FoodSearchData> mFoodSearchDataList;
    private SearchFoodAdapter mAdapter;
    private Toolbar mToolbar;
    /**
     * Serving fields copied from the child activity's result extras and passed unchanged to the
     * caller in closeActivity.
     */
    private String mServingWeight;
    private String mServingUnit;
    private String mNumberOfServings;
    /**
     * Food parsed from the child's result JSON; it gets the barcode set and is serialized again
     * when returned to the caller.
     */
    private FoodSearchData mResultData;
    private String mBarcode;
    /**
     * Stays false unless the intent carries the removeNoMatch extra, so by default the no-match
     * bar is shown.
     */
    private Boolean mHideNoMatchBtn = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_barcode);
        mMainView = (ExpandableListView) findViewById(R.id.list_view);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated without a parent and attached to the list as its footer view.
        View footerView = inflater.inflate(R.layout.matchbarcode_footer_layout, null, false);
        mMainView.addFooterView(footerView);

        mToolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        TextView lTextView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        lTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
        lTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearchView();
            }
        });
        // The menu listener returns false for every item, so no item click is consumed here; the
        // search item works through its action view.
        mToolbar.inflateMenu(R.menu.search_friend_menu);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return false;
            }

        });

        MenuItem searchItem = mToolbar.getMenu().findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQueryHint(getString(R.string.search_food));
        CaloriesManager.shorSearchViewCursor(mSearchView, this);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String sText) {
                // Empty submissions start no search, but the method still returns true, so the
                // submit counts as handled.
                if (sText.length() > 0) {
                    // Skips the search if the activity is already finishing, so no request is
                    // started for a screen that is closing.
                    if (ContextUtils.isNotFinishing(MatchBarCodeActivity.this)) {
                        KeyboardUtils.hideSoftKeyboard(mSearchView);
                        searchTextDone(sText);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text changes to SearchView's default handling; searching
                // happens only on submit.
                return false;
            }
        });

        // Expands the search field, then hides the keyboard, so the field is open without the
        // keyboard popping up.
        openSearchView();
        KeyboardUtils.hideSoftKeyboard(mSearchView);
        if (mSearchView.toString().length() == 0) {
            KeyboardUtils.hideSoftKeyboard(mSearchView);
        }

        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        // show the custom dialog
        showDialog(false);

        // Without extras, mBarcode stays null and is later stamped onto the posted food as null.
        Bundle iExtras = getIntent().getExtras();
        if (iExtras != null) {
            mBarcode = iExtras.getString("barcode");
            if (iExtras.containsKey(REMOVE_NO_MATCH_EXTRA_KEY)) {
                mHideNoMatchBtn = iExtras.getBoolean(REMOVE_NO_MATCH_EXTRA_KEY);
            }
        }

        Button btnNoMatch = (Button) findViewById(R.id.noMatchBtn);
        RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        if (mHideNoMatchBtn) {
            // INVISIBLE hides the bar but keeps its space in the layout, unlike GONE.
            bottomLayout.setVisibility(View.INVISIBLE);

        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        btnNoMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of the new-item screen comes back through onActivityResult under
                // RESULT_CODE, the same path a tapped search result takes.
                Intent iIntent = new Intent(MatchBarCodeActivity.this, AddRecipeItemsActivity.class);
                startActivityForResult(iIntent, RESULT_CODE);
            }
        });
    }

    private void openSearchView() {
        if (mSearchView != null) {
            mSearchView.setIconified(false);
        }
    }


    /**
     * Builds a title-less dialog in one of two variants. With matchFound true, the OK button
     * dismisses it and closes the activity with the result. With false, OK only dismisses it and
     * the user stays on the search screen.
     */
    void showDialog(boolean matchFound) {

        // clear focus on search view
        mSearchView.clearFocus();
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_view);

        TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
        TextView okbtn = (TextView) dialog.findViewById(R.id.dialogButtonOK);
        TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);

        if (matchFound) {
            imageView.setBackgroundResource(R.drawable.found_match);
            textTitle.setText(getString(R.string.match_found));
            textMessage.setText(getString(R.string.barcode_match_message));
            okbtn.setText(getString(R.string.barcode_btntext));
            okbtn.setTextColor(ContextCompat.getColor(this, R.color.barcode_text));
        } else {
            imageView.setBackgroundResource(R.drawable.no_match_barcode);
            textTitle.setText(getString(R.string.no_match_found_title));
            textMessage.setText(getString(R.string.no_match_found_message));
            okbtn.setText(getString(R.string.action_ok));
        }
        // Keeps the soft keyboard hidden while the dialog is up, even though the search view
        // behind it can take input.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();

        //listener
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only the match dialog ends the activity; this is how the stored food gets
                // returned to the caller.
                if (matchFound) {
                    closeActivity();
                }
            }
        });

    }

    /**
     * Puts the food as a JSON string plus the three serving strings into the result.
     * writeValueAsString runs before any putExtra, so if it throws, no extras are added, yet
     * RESULT_OK is still set and the activity still finishes.
     */
    private void closeActivity() {
        Intent data = new Intent();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            data.putExtra("data", objectMapper.writeValueAsString(mResultData));
            data.putExtra("unit", mServingUnit);
            data.putExtra("servingWeight", mServingWeight);
            data.putExtra("numberOfServings", mNumberOfServings);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "JsonProcessingException while writing foodsearchdata as string", e);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Sends the query asynchronously. On success, and only while the activity is not finishing, it
     * replaces the result list and rebuilds the list view. Any exception while handling the
     * response is only logged. A request failure is also only logged, and the previous results
     * stay shown.
     */
    void searchTextDone(String text) {
        API.getInstance().asyncCallRequest(new CaloriesFoodSearchRequest(text), new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> apiRequest, CaloriesFoodSearchModel o) {
                try {
                    if (ContextUtils.isNotFinishing(MatchBarCodeActivity.this)) {
                        mFoodSearchDataList = o.getResult();
                        refreshData();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception while getting resposne ", e);

                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> apiRequest, APIException exception) {
                Log.e(LOG_TAG, "Exception while onAPIRequestFailure ", exception);

            }
        });
    }

    /**
     * Creates a fresh adapter over the current result list each time, so every search fully
     * replaces the list.
     */
    private void refreshData() {

        mAdapter = new SearchFoodAdapter(mFoodSearchDataList);

        if (mMainView == null) {
            mMainView = (ExpandableListView) findViewById(R.id.recent_list_view);
        }
        mMainView.setAdapter(mAdapter);
        // The adapter always reports exactly one group, so expanding group 0 shows every result at
        // once.
        mMainView.expandGroup(0);

        // Returning true consumes group clicks, so the single group cannot be collapsed to hide
        // the results.
        mMainView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        mMainView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(MatchBarCodeActivity.this, EditEntryActivity.class);
                intent.putExtra("type", "food");
                // Using childPosition alone as the list index works because the single group holds
                // the whole result list in order.
                intent.putExtra("id", mFoodSearchDataList.get(childPosition).getId());
                startActivityForResult(intent, RESULT_CODE);
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The literal -1 equals Activity.RESULT_OK. Because both child activities share
        // RESULT_CODE, results from a tapped item and from the new-item screen arrive here alike.
        if (requestCode == RESULT_CODE && resultCode == -1) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // A result without a "data" extra is ignored: nothing is stored, posted or shown.
                if (data.getStringExtra("data") != null) {
                    mResultData = objectMapper.readValue(data.getStringExtra("data"),
                            FoodSearchData.class);
                    mServingUnit = data.getExtras().getString("unit");
                    mServingWeight = data.getExtras().getString("servingWeight");
                    mNumberOfServings = data.getExtras().getString("numberOfServings");
                    // Attaches the scanned barcode before posting, so the server receives the food
                    // together with the barcode.
                    mResultData.setBarCode(mBarcode);
                    String path = String.format("v2/food/");
                    // The POST runs without waiting. Its success or failure is only logged, and
                    // showDialog(true) runs right after it is sent. Returning the result to the
                    // caller therefore does not depend on the server's answer.
                    API.getInstance().asyncCallRequest(new CaloriesFoodDetailRequest(path, "POST", mResultData), new API.OnAPIAsyncResponse<FoodSearchData>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<FoodSearchData> apiRequest, FoodSearchData foodSearchDataResponse) {
                            Log.v(LOG_TAG, "Barcode data posted successfully with response: " + foodSearchDataResponse);

                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<FoodSearchData> apiRequest, APIException exception) {

                            Log.e(LOG_TAG, "Failure while posting Barcode data: ", exception);

                        }
                    });
                    showDialog(true);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception while handling onActivityResult: ", e);
            }
        }
    }

    /**
     * Holder stored as a row's tag. It finds each child view of the row once and caches it. The
     * constructor calls getCheckBox right away, so the checkbox hiding and padding happen once per
     * inflated row.
     */
    class RecentItemWrapper {
        private CheckBox mCheckBox;
        private TextView recentLunchtype = null;
        private TextView calories = null;
        private TextView mRecentCalories;
        private RelativeLayout mRightLayout;
        private View row = null;

        public RecentItemWrapper(View row) {
            this.row = row;
            getCheckBox();
        }

        /**
         * The secondary line shows "brand, unit". The calorie text is cleared when no calorie
         * value can be computed.
         */
        public void populateFrom(final FoodSearchData foodItem) {
            // Stays empty on every path that cannot compute calories; at the end, an empty value
            // clears the calorie view.
            String calories = "";
            Map<String, Double> nutritionInfo = new HashMap<>();
            // A null nutrition map is replaced by an empty one, so the item falls through to the
            // plain calories branch below.
            if (foodItem.getNutrition() != null) {
                nutritionInfo = foodItem.getNutrition();
            }

            getRecentDashboardCalories().setVisibility(View.VISIBLE);
            getrecentLunchType().setText(foodItem.getName());

            // Builds the detail line as "brand, unit". For example, brand "Acme" with unit "g"
            // gives "Acme, g". An empty single-serving unit becomes CaloriesManager.CALORIES_UNIT.
            // Without a single serving size, the first entry of the serving size list supplies the
            // unit.
            StringBuilder serving = new StringBuilder();
            if (foodItem.getBrand() != null) {
                serving.append(foodItem.getBrand());
                serving.append(", ");
            }

            if (foodItem.getServingSize() != null) {
                String servingUnit = "";
                if (foodItem.getServingSize() != null) {
                    servingUnit = foodItem.getServingSize().getUnit();
                }

                if (servingUnit.length() < 1) {
                    servingUnit = CaloriesManager.CALORIES_UNIT;
                }
                serving.append(servingUnit);
            } else if (foodItem.getServingSizes() != null && foodItem.getServingSizes().size() > 0) {
                serving.append(foodItem.getServingSizes().get(0).getUnit());
            }
            getCalories().setText(serving);

            // With nutrition data, calories are computed only when a single serving size exists:
            // per-unit calories × serving weight × number of servings. For example, 0.5 × 200 × 2
            // = 200.
            if (nutritionInfo.size() > 0) {

                if (foodItem.getServingSize() != null) {
                    Double servingWeight = 0.0;
                    // A null weight uses CaloriesManager.SERVING_WEIGHT, but an empty weight
                    // string leaves 0.0, which makes the computed calories 0.
                    if (foodItem.getServingSize().getServingWeight() != null) {
                        if (foodItem.getServingSize().getServingWeight().length() > 0) {
                            servingWeight = Double.valueOf(foodItem.getServingSize().getServingWeight());
                        }
                    } else {
                        servingWeight = CaloriesManager.SERVING_WEIGHT;
                    }

                    Double ns = CaloriesManager.NUMBER_OF_SERVINGS;
                    if (foodItem.getNumberOfServings() != null) {
                        ns = foodItem.getNumberOfServings();
                    }
                    Double cal;
                    if (nutritionInfo.containsKey(CaloriesManager.CALORIES)) {
                        cal = nutritionInfo.get(CaloriesManager.CALORIES) * servingWeight * ns;
                        // With the fraction digits set to 0, the default-locale format rounds to a
                        // whole number, so 152.6 becomes "153".
                        NumberFormat nf = NumberFormat.getInstance();
                        nf.setMaximumFractionDigits(0);

                        calories = nf.format(cal);
                    } else
                        calories = "";

                }
            } else if (foodItem.getCalories() != null) {
                Double cal;
                if (foodItem.getServingSize() != null) {
                    Double servingWeight = 0.0;
                    if (foodItem.getServingSize().getServingWeight() != null) {
                        if (foodItem.getServingSize().getServingWeight().length() > 0) {
                            servingWeight = Double.valueOf(foodItem.getServingSize().getServingWeight());
                        }
                    } else {
                        servingWeight = CaloriesManager.SERVING_WEIGHT;
                    }

                    cal = Double.valueOf(foodItem.getCalories()) * servingWeight;
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(0);

                    calories = nf.format(cal);
                }
            } else
                calories = "";

            // The calorie view is cleared when nothing was computed, so a recycled row does not
            // keep the previous item's value.
            if (calories.length() > 0) {
                getCalories().setText(String.format("%s", getCalories().getText().toString()));
                getRecentDashboardCalories().setText(String.format("%s", calories));
            } else {
                getRecentDashboardCalories().setText("");
            }
        }

        /**
         * Like the getters below it, this finds its view in the row only on first use and then
         * returns the cached reference.
         */
        TextView getrecentLunchType() {
            if (recentLunchtype == null) {
                recentLunchtype = (TextView) row.findViewById(R.id.cell_recent_lunch_type);
            }
            return recentLunchtype;
        }

        TextView getCalories() {
            if (calories == null) {
                calories = (TextView) row.findViewById(R.id.cell_recent_lunch_details);
            }
            return calories;

        }

        TextView getRecentDashboardCalories() {
            if (mRecentCalories == null) {
                mRecentCalories = (TextView) row.findViewById(R.id.cell_recent_calories);
            }
            return mRecentCalories;
        }

        RelativeLayout getRightLayout() {
            if (mRightLayout == null) {
                mRightLayout = (RelativeLayout) row.findViewById(R.id.layout_right);
            }
            return mRightLayout;
        }

        /**
         * On the first call, this hides the multi-select checkbox and gives the right-hand layout
         * a left padding of calories_padding. Later calls only return the cached checkbox.
         */
        CheckBox getCheckBox() {
            if (mCheckBox == null) {
                mCheckBox = (CheckBox) row.findViewById(R.id.add_food_multiselect);
                mCheckBox.setVisibility(View.GONE);
                getRightLayout().setPadding(getResources().getDimensionPixelOffset(R.dimen.calories_padding), 0, 0, 0);
            }
            return mCheckBox;
        }
    }

    /**
     * Shows all results as children of one blank group. childPosition maps straight to the list
     * index, and groupPosition is ignored.
     */
    public class SearchFoodAdapter extends BaseExpandableListAdapter {

        List<FoodSearchData> mFoodSearchData;

        SearchFoodAdapter(List<FoodSearchData> foodSearchDataList) {
            mFoodSearchData = foodSearchDataList;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mFoodSearchData.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mFoodSearchData.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The single group carries no data of its own; its view is just a blank cell.
            return null;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(MatchBarCodeActivity.this);
                row = inflater.inflate(R.layout.cell_blank_group_list, null);
            }
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }


        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag; a newly inflated row gets a new
            // holder, which is then stored as its tag.
            View row = convertView;
            final RecentItemWrapper wrapper;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(MatchBarCodeActivity.this);
                row = inflater.inflate(R.layout.cell_child_list, null);
                wrapper = new RecentItemWrapper(row);
                row.setTag(wrapper);

            } else
                wrapper = (RecentItemWrapper) row.getTag();

            wrapper.populateFrom(mFoodSearchData.get(childPosition));
            // The background is set again on every bind, so each row has it whether it is new or
            // recycled.
            row.setBackgroundResource(R.drawable.ic_cell_gradient_middle);
            return row;
        }
    }
}
