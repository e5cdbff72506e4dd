/*
 * Builds the add-food screen in code: a search box, three tab buttons (food item, recipe, barcode
 * scan), a content frame that switches between the search result list and the recipe fragment
 * container, and a save button. Typed searches and scanned codes both go through search(), which
 * replaces mResults and redraws the list. Tapping a row opens EditEntryActivity; its result, like
 * a barcode-match result, replaces any earlier selection with the same food id in mSelected, while
 * row checkboxes add or remove foods directly. Search text and removals are also passed to the
 * active stack fragment when it implements OnSearchListener. Save puts mSelected into a check-in
 * under mType and hands it to CheckInsSyncService.
 */
package com.tellalio.android.argus.calories.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.CaloriesSearchLog;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesFoodSearchRequest;
import com.tellalio.android.argus.api.request.CaloriesSearchLogRequest;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.CalorieFoodItemWrapper;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.fragment.OnSearchListener;
import com.tellalio.android.argus.calories.fragment.SearchBarCodeFragment;
import com.tellalio.android.argus.calories.fragment.SearchRecipeFragment;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Adds foods to a meal ("food_type") of the day's check-in ("checkin"): food search (v2/food/search),
 * recipes tab and barcode scan; the selection is written to the check-in on save.
 */
public class AddFoodActivity extends BaseFragmentActivity {

    /**
     * Request codes that onActivityResult tells apart from the scanner's own code; both results
     * carry the edited food as "data" and are merged the same way.
     */
    private static final int REQUEST_EDIT_FOOD = 1008;
    private static final int REQUEST_MATCH_BARCODE = 1009;

    public SearchView mSearchView;
    /**
     * One instance is kept so the scan button can test isAdded() and onActivityResult can remove
     * that same instance after a scan result.
     */
    public Fragment fragment = new SearchBarCodeFragment();
    /**
     * Foods chosen for this meal; addToSelectedList sets each one's meal to mType. save() writes
     * this list to the check-in, and getSelectedList() exposes it.
     */
    private final ArrayList<FoodSearchData> mSelected = new ArrayList<>();
    /**
     * Rows of the last successful search, in server order; the adapter reads only this list, so
     * the selection shows as checkbox state and not as extra rows.
     */
    private final ArrayList<FoodSearchData> mResults = new ArrayList<>();
    private final ObjectMapper mMapper = new ObjectMapper();
    private String mType;
    private CheckIn mCheckIn;
    /**
     * Set only when a search succeeds, so a log sent after a failed search still carries the
     * earlier term.
     */
    private String mSearchTerm = "";
    private ListView mFoodList;
    private FrameLayout mRecipes;
    private FoodAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Meal key from the caller; it tags every selected food and is the only key of the log map
        // built in save().
        mType = getIntent().getStringExtra("food_type");
        // May be null; save() then creates a new check-in for the current date.
        mCheckIn = getIntent().getParcelableExtra("checkin");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mSearchView = new SearchView(this);
        mSearchView.setIconifiedByDefault(false);
        layout.addView(mSearchView);
        LinearLayout buttons = new LinearLayout(this);
        // The food item and recipe buttons only swap visibility between the result list and the
        // recipe container; nothing is reloaded.
        buttons.addView(newButton(R.string.food_item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecipes(false);
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(newButton(R.string.recipe, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecipes(true);
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(newButton(R.string.calories_scan_barcode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the barcode fragment without a container; the isAdded() guard keeps a
                // second tap from adding the same instance again.
                if (!fragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction().add(fragment, SearchBarCodeFragment.class.getSimpleName()).commit();
                }
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        FrameLayout content = new FrameLayout(this);
        mFoodList = new ListView(this);
        content.addView(mFoodList);
        mRecipes = new FrameLayout(this);
        // The recipe container gets the id BaseFragmentActivity uses for its fragment stack, so
        // push() and getActiveFragment() work on this frame; it starts hidden so the result list
        // shows first.
        mRecipes.setId(R.id.fragment_woroutplan);
        mRecipes.setVisibility(View.GONE);
        content.addView(mRecipes);
        // Height 0 with weight 1 gives the content frame all the height left between the tab
        // buttons and the save button.
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(newButton(R.string.layout_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        }));
        setContentView(layout);

        mAdapter = new FoodAdapter();
        mFoodList.setAdapter(mAdapter);
        mFoodList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mResults, the same list the adapter shows, so a tapped row maps
                // to the food drawn there.
                editFood(mResults.get(position));
            }
        });
        // The one-argument push clears any back stack and makes the recipe fragment the root; it
        // runs on every onCreate, recreation included.
        push(new SearchRecipeFragment());
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit runs the food search for the list and also passes the text to the active
                // fragment, so both tabs see the same term; returning true marks the event as
                // handled.
                search(query, false);
                OnSearchListener listener = getSearchListener();
                if (listener != null) {
                    listener.onSearchTextDone(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only reaches the active fragment; the food list is searched on submit
                // alone.
                OnSearchListener listener = getSearchListener();
                if (listener != null) {
                    listener.onSearchTextChange(newText);
                }
                return true;
            }
        });
    }

    private Button newButton(int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Null when no stack fragment is active or it does not implement OnSearchListener, so every
     * caller checks before use.
     */
    private OnSearchListener getSearchListener() {
        Fragment active = getActiveFragment();
        return active instanceof OnSearchListener ? (OnSearchListener) active : null;
    }

    private void showRecipes(boolean recipes) {
        // Both views sit in one FrameLayout, so exactly one of them is visible after each call.
        mRecipes.setVisibility(recipes ? View.VISIBLE : View.GONE);
        mFoodList.setVisibility(recipes ? View.GONE : View.VISIBLE);
    }

    /** A scanned code with no hit goes on to the match screen, which links it to a food. */
    private void search(final String text, final boolean barcode) {
        // On success the term and the results are replaced together and the list tab is brought
        // forward. A scanned code with an empty result opens MatchBarCodeActivity with the code as
        // "barcode"; a typed search with no hits only shows an empty list. A failure keeps the old
        // term and results and shows the error as a toast.
        API.getInstance().asyncCallRequest(new CaloriesFoodSearchRequest(text), new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel model) {
                mSearchTerm = text;
                mResults.clear();
                // A null result list counts as no hits, so the old rows are still cleared.
                if (model.getResult() != null) {
                    mResults.addAll(model.getResult());
                }
                mAdapter.notifyDataSetChanged();
                showRecipes(false);
                if (barcode && mResults.isEmpty()) {
                    startActivityForResult(new Intent(AddFoodActivity.this, MatchBarCodeActivity.class).putExtra("barcode", text), REQUEST_MATCH_BARCODE);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException error) {
                Toast.makeText(AddFoodActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The whole food is passed as Jackson JSON so the editor can show it without loading it; if
     * serialising fails, the tap does nothing.
     */
    private void editFood(FoodSearchData food) {
        Intent intent = new Intent(this, EditEntryActivity.class);
        intent.putExtra("type", "food");
        intent.putExtra("id", food.getId());
        try {
            intent.putExtra("data", mMapper.writeValueAsString(food));
        } catch (IOException e) {
            return;
        }
        startActivityForResult(intent, REQUEST_EDIT_FOOD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ZXing's parser returns non-null only for its own request code, so scan results are
        // handled here first and never reach the edit branch below.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null) {
            // The fragment is removed so the scan button can add it again; commitAllowingStateLoss
            // is used because results arrive before onResume, when a plain commit can throw once
            // state was saved.
            if (fragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            // Null contents means the scan was cancelled, so nothing is searched.
            if (scan.getContents() != null) {
                search(scan.getContents(), true);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Edit and barcode-match results are merged alike: the returned food replaces every
        // selected entry with its id (remove, then add), so re-editing a chosen food changes its
        // servings instead of adding a second copy; the pick is then logged.
        if ((requestCode == REQUEST_EDIT_FOOD || requestCode == REQUEST_MATCH_BARCODE) && resultCode == RESULT_OK && data.getStringExtra("data") != null) {
            try {
                FoodSearchData food = mMapper.readValue(data.getStringExtra("data"), FoodSearchData.class);
                // A "unit" extra means serving fields were returned, and those are copied onto the
                // parsed food.
                if (data.getStringExtra("unit") != null) {
                    FoodSearchData.updateFoodItemFromIntent(food, data);
                }
                removeFromSelectedList(food.getId());
                addToSelectedList(food);
                addItemIDToSearchLog(food.getId());
            } catch (IOException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public String getType() {
        return mType;
    }

    public ArrayList<FoodSearchData> getSelectedList() {
        return mSelected;
    }

    /**
     * Appends without a duplicate check; the edit path removes by id first. The meal is set so
     * containsFoodItem can match the entry against mType.
     */
    public void addToSelectedList(FoodSearchData food) {
        food.setMeal(mType);
        mSelected.add(food);
        mAdapter.notifyDataSetChanged();
    }

    public void removeFromSelectedList(String id) {
        // Walks backwards so removing index i does not shift entries not yet visited; every entry
        // with the id is removed and each is reported to the active fragment. A null id removes
        // nothing.
        for (int i = mSelected.size() - 1; i >= 0; i--) {
            FoodSearchData food = mSelected.get(i);
            if (id != null && id.equals(food.getId())) {
                mSelected.remove(i);
                OnSearchListener listener = getSearchListener();
                if (listener != null) {
                    listener.onRemovedItem(food);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Matches on a non-null equal id, and on the meal unless type is null. Example: a selected
     * food with id x and meal lunch matches (x, lunch) and (x, null) but not (x, dinner).
     */
    public boolean containsFoodItem(FoodSearchData food, String type) {
        for (FoodSearchData selected : mSelected) {
            if (selected.getId() != null && selected.getId().equals(food.getId()) && (type == null || type.equals(selected.getMeal()))) {
                return true;
            }
        }
        return false;
    }

    /** Logs which food of the last search was picked (v2/food/searchterm). */
    public void addItemIDToSearchLog(String id) {
        // Sends the last term, the ids of all current result rows and the picked id; both
        // callbacks are empty, so the outcome of the log never affects the selection.
        List<String> resultIds = new ArrayList<>();
        for (FoodSearchData food : mResults) {
            resultIds.add(food.getId());
        }
        API.getInstance().asyncCallRequest(new CaloriesSearchLogRequest(new CaloriesSearchLog(mSearchTerm, resultIds, id)),
                new API.OnAPIAsyncResponse<String>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<String> request, String logId) {
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<String> request, APIException error) {
                    }
                });
    }

    private void save() {
        // With nothing selected the screen closes without setting a result, so the caller receives
        // RESULT_CANCELED.
        if (mSelected.isEmpty()) {
            finish();
            return;
        }
        CheckIn checkIn = mCheckIn != null ? mCheckIn : CaloriesManager.createCheckinForFood(new Date());
        HashMap<String, ArrayList<FoodSearchData>> logs = new HashMap<>();
        logs.put(mType, mSelected);
        // All of mSelected goes under the single meal key mType, dated by the check-in's own
        // timestamp.
        CaloriesManager.updateCheckin(checkIn, logs, new Date(checkIn.getTimeStamp()));
        Intent intent = new Intent(this, CheckInsSyncService.class);
        // A check-in that already has an "id" property is sent as an update, otherwise as an
        // insert; the service does the sync, so the screen closes at once with RESULT_OK.
        intent.putExtra("ACTION TYPE", checkIn.containsProperty("id") ? "UPDATE" : "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        startService(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Lists mResults only; whether a row is ticked is derived from mSelected each time the row is
     * bound.
     */
    private class FoodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public Object getItem(int position) {
            return mResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            CalorieFoodItemWrapper wrapper;
            if (row == null) {
                // A new row gets one wrapper and one check listener kept in its tag; recycled rows
                // reuse both, and populateFrom rebinds the wrapper's food, so the listener acts on
                // the food now shown.
                row = LayoutInflater.from(AddFoodActivity.this).inflate(R.layout.cell_child_recent_list, parent, false);
                wrapper = new CalorieFoodItemWrapper(row, AddFoodActivity.this, true);
                wrapper.setIItemCheckChangedListener(new CalorieFoodItemWrapper.OnItemCheckChangedListener() {
                    @Override
                    public void onItemCheckedChanged(android.widget.CompoundButton button, boolean isChecked, FoodSearchData item) {
                        if (isChecked) {
                            // Ticking adds the food and logs the pick; unticking removes every
                            // selected entry with that id.
                            addToSelectedList(item);
                            addItemIDToSearchLog(item.getId());
                        } else {
                            removeFromSelectedList(item.getId());
                        }
                    }
                });
                row.setTag(wrapper);
            } else {
                wrapper = (CalorieFoodItemWrapper) row.getTag();
            }
            FoodSearchData food = mResults.get(position);
            // setChecked runs before populateFrom; the wrapper forwards only changes made by a
            // press, so this change from code does not reach the listener.
            wrapper.setChecked(containsFoodItem(food, mType));
            wrapper.populateFrom(food);
            return row;
        }
    }
}
