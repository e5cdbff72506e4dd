/*
 * Shows the user's saved recipes on the add-food screen as one always-expanded group in an
 * ExpandableListView, filtered by the search text that the host activity passes in. Every resume
 * fetches the list from the recipe endpoint, first showing a spinner through a loading adapter and
 * then rebuilding the adapter with refreshData. The group header opens the recipe builder with the
 * foods already ticked. Child rows have check boxes that update the host's selected list, a tap
 * opens the edit screen, and a long press offers to delete the recipe through a PUT that marks it
 * deleted. Builder and editor results come back through onActivityResult and are added to the
 * host's selection and search log. Non-premium users see and create a capped number of recipes,
 * and the code assumes its activity is AddFoodActivity throughout.
 */
package com.tellalio.android.argus.calories.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.tellalio.android.argus.api.model.DataWrapper;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeRequest;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.activity.AddRecipeItemsActivity;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.common.CalorieFoodItemWrapper;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchRecipeFragment extends PremiumOptionFragment implements OnSearchListener {
    private static final String LOG_TAG = SearchRecipeFragment.class.getSimpleName();
    /**
     * Request code for the recipe builder; onActivityResult tells its result apart from the edit
     * screen's by this value.
     */
    private static int RESULT_CODE = 1002;
    /**
     * Cap on the rows shown and on creating recipes when isPremium() is false.
     */
    private static int NON_PREMIUM_RECIPE_LIMIT = 5;
    private static int RESULT_CODE_EDITMODE = 1005;
    private ExpandableListView mMainView;
    private View mView;
    private SearchRecipeAdapter mAdapter;
    /**
     * Full, unfiltered recipe list from the last successful fetch; null until then, and the source
     * every filter pass reads.
     */
    private ArrayList<FoodSearchData> mRecipeDataList;
    /**
     * Never null, since the filter calls length() on it; an empty value means no filtering.
     */
    private String mSearchText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view from the recent-foods layout is reused here.
        mView = inflater.inflate(R.layout.fragment_search_recent, null);
        mMainView = (ExpandableListView) mView.findViewById(R.id.recent_list_view);

        // The footer comes after the group's rows, which is why the long-press handler bounds
        // positions by the child count.
        LayoutInflater inflator = (LayoutInflater) getParent().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflator.inflate(R.layout.calories_footer_layout, null, false);
        mMainView.addFooterView(footerView);

        // Picks up a query typed before this view existed, so the first filtered list already
        // matches it.
        if (((AddFoodActivity) getActivity()).mSearchView.getQuery().length() > 0) {
            mSearchText = ((AddFoodActivity) getActivity()).mSearchView.getQuery().toString();
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the adapter with a loading one; when a list is already cached, the next line
        // redraws it at once so the spinner only stays up on the first load, and the server reply
        // refreshes again later.
        getSearchResult();
        if (mRecipeDataList != null && mRecipeDataList.size() > 0)
            refreshData();

    }

    public void getSearchResult() {
        // set the loading indicator
        mAdapter = new SearchRecipeAdapter(null, true);
        mMainView.setAdapter(mAdapter);

        (API.getInstance()).asyncCallRequest(new CaloriesRecipeRequest("", "GET"),
                new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel response) {
                        try {
                            Activity mActivity = getActivity();
                            // Skips the update when the activity is gone, because refreshData
                            // touches views and getActivity().
                            if (ContextUtils.isNotFinishing(mActivity)) {
                                // A null payload becomes an empty list, so mRecipeDataList is
                                // non-null after any handled success.
                                mRecipeDataList = response.getData() != null
                                        ? new ArrayList<FoodSearchData>(response.getData()) : new ArrayList<FoodSearchData>();
                                if (response.getData() != null) {

                                    for (int i = 0; i < mRecipeDataList.size(); i++) {
                                        FoodSearchData item = mRecipeDataList.get(i);
                                        if (item.getServingSizes() != null) {
                                            // Defaults each recipe's current serving to the first
                                            // size the server listed.
                                            item.setServingSize(item.getServingSizes().get(0));
                                        }
                                        // Swaps in the host's selected instance when one exists,
                                        // so ticks and edited servings survive a refetch.
                                        item = checkInSelectedValues(item);
                                        mRecipeDataList.set(i, item);
                                    }
                                }
                                refreshData();
                            }

                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Exception while handling success response: ", e);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException exception) {
                        // Only logs; the loading adapter stays installed, so the spinner keeps
                        // showing until the next resume.
                        Log.e(LOG_TAG, "Exception in failure of CaloriesRecipeRequest : ", exception);
                    }
                });
    }

    /**
     * Compares ids case-insensitively and returns the first selected item that matches, so both
     * lists then hold the same object. A recipe with a null id never matches and is returned
     * unchanged.
     */
    public FoodSearchData checkInSelectedValues(FoodSearchData recipeItem) {
        ArrayList<FoodSearchData> list = ((AddFoodActivity) getActivity()).getSelectedList();
        for (FoodSearchData data : list) {
            if (recipeItem.getId() != null && data.getId().equalsIgnoreCase(recipeItem.getId())) {
                recipeItem = data;
                break;
            }
        }

        return recipeItem;
    }

    private void refreshData() {
        // A fresh adapter in data mode over the currently filtered list; every listener below
        // reads mAdapter, so they always see this latest one.
        mAdapter = new SearchRecipeAdapter(getFilteredRecentWithSearchText(), false);
        mMainView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // Removes the host's overlay fragment before leaving, so it is not still showing
                // when the user comes back.
                if (((AddFoodActivity) getParent()).fragment.isVisible()) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .remove(((AddFoodActivity) getParent()).fragment).commit();
                }

                Intent intent = new Intent(getParent(), EditEntryActivity.class);

                intent.putExtra("type", "recipe");

                // childPosition indexes the adapter's filtered data, which matches the rows as
                // shown because the group has no other children.
                intent.putExtra("id", mAdapter.getData().get(childPosition).getId());
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // If serialization fails the edit screen still opens, but without the "data"
                    // extra.
                    intent.putExtra("data", mapper.writeValueAsString(mAdapter.getData().get(childPosition)));
                } catch (JsonProcessingException e) {
                    Log.e(LOG_TAG, "JsonProcessingException while listview click", e);
                }
                // The result returns under RESULT_CODE_EDITMODE and goes to the edit branch of
                // onActivityResult.
                startActivityForResult(intent, RESULT_CODE_EDITMODE);
                return true;
            }
        });
        if (mAdapter != null) {
            mMainView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {

                    // perform delete operation if the list exists
                    if (getFilteredRecentWithSearchText() != null && position >= 1
                            && position - 1 < mAdapter.getChildrenCount(0)) {

                        // build alert dialog
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.delete_recipe)
                                .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing
                                        dialog.cancel();
                                    }
                                }).setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // delete the recipe from the server and from local list
                                        FoodSearchData foodItem = (FoodSearchData) mAdapter.getChild(0, position - 1);
                                        // The flag is set on the shared object before the request,
                                        // so it stays set locally even if the PUT fails.
                                        foodItem.setDeleted(true);

                                        (API.getInstance()).asyncCallRequest(new CaloriesRecipeRequest("", "PUT", foodItem, foodItem.getId()),
                                                new API.OnAPIAsyncResponse<CaloriesFoodSearchModel>() {
                                                    @Override
                                                    public void onAPIRequestSuccess(APIRequest<CaloriesFoodSearchModel> request, CaloriesFoodSearchModel response) {
                                                        try {
                                                            Activity mActivity = getActivity();
                                                            if (ContextUtils.isNotFinishing(mActivity)) {
                                                                // if deleting from server is successful,
                                                                // then delete from the local list
                                                                FoodSearchData deletedData;
                                                                // Matches on the id of the first recipe in the
                                                                // server reply, so the reply must echo the deleted
                                                                // recipe.
                                                                for (int i = 0; i < mRecipeDataList.size(); i++) {
                                                                    deletedData = mRecipeDataList.get(i);
                                                                    if (deletedData.getId().equalsIgnoreCase(response.getData().get(0).getId())) {
                                                                        // this recipe is deleted on the server
                                                                        mRecipeDataList.remove(mRecipeDataList.get(i));
                                                                    }
                                                                }
                                                                // Rebuilds the adapter and listeners so the removed
                                                                // recipe disappears from the filtered view as well.
                                                                refreshData();
                                                            }
                                                        } catch (Exception e) {
                                                            Log.e(LOG_TAG,
                                                                    "Exception while handling success response: ",
                                                                    e);
                                                        }
                                                    }

                                                    @Override
                                                    public void onAPIRequestFailure(APIRequest<CaloriesFoodSearchModel> request, APIException exception) {
                                                        Log.e(LOG_TAG, "Exception in failure of CaloriesRecipeRequest : ", exception);
                                                    }
                                                });
                                    }
                                });
                        // show the dialog box, if the deletion is done via a long press
                        alertDialogBuilder.show();
                    }

                    // Consumes every long press, including ignored positions, so none also counts
                    // as a normal click.
                    return true;
                }
            });
        }
        if (mMainView == null) {
            mMainView = (ExpandableListView) mView.findViewById(R.id.recent_list_view);
        }
        mMainView.setAdapter(mAdapter);
        // The only group must be expanded for any recipe rows to appear; the group-click listener
        // below keeps it from collapsing.
        mMainView.expandGroup(0);
        mMainView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Disable the onclick
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // add Recipe
        if (requestCode == RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    if (intent.getStringExtra("data") != null) {

                        FoodSearchData dataItem = mapper.readValue(
                                intent.getStringExtra("data"), FoodSearchData.class);
                        // A "unit" extra means the returning screen also chose serving details,
                        // which are copied onto the parsed item.
                        if (intent.getStringExtra("unit") != null) {
                            FoodSearchData.updateFoodItemFromIntent(dataItem, intent);
                        }

                        // add the created recipe to the existing list
                        if (mAdapter != null) {
                            // The new list starts from the full recipe list, and it then becomes
                            // mRecipeDataList.
                            ArrayList<FoodSearchData> selectedValue = new ArrayList<>(mRecipeDataList);
                            // Only items typed "recipe" join the recipe list; the selection is
                            // cleared first because its ticked foods were the ingredients just
                            // used.
                            if ("recipe".equals(dataItem.getType())) {
                                ((AddFoodActivity) getActivity()).getSelectedList().clear();
                                // add it to the list
                                selectedValue.add(dataItem);
                                mRecipeDataList = selectedValue;
                                // Re-filters the enlarged list so the new recipe shows only if it
                                // matches the current search text.
                                mAdapter.setData(getFilteredRecentWithSearchText());
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        ((AddFoodActivity) getActivity()).addToSelectedList(dataItem);
                        ((AddFoodActivity) getActivity()).addItemIDToSearchLog(dataItem.getId());
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception while handling onActivityResult: ", e);
                }
            }
        }

        // edit Recipe
        if (requestCode == RESULT_CODE_EDITMODE) {
            if (resultCode == Activity.RESULT_OK) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    if (intent.getStringExtra("data") != null) {
                        FoodSearchData dataItem = mapper.readValue(
                                intent.getStringExtra("data"), FoodSearchData.class);
                        if (intent.getStringExtra("unit") != null) {
                            FoodSearchData.updateFoodItemFromIntent(dataItem, intent);
                        }
                        ((AddFoodActivity) getActivity()).addToSelectedList(dataItem);
                        ((AddFoodActivity) getActivity()).addItemIDToSearchLog(dataItem.getId());
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception while handling edit onActivityResult: ", e);
                }
            }
        }
    }

    @Override
    public void onSearchTextChange(String text) {
        // The text is stored even when no adapter exists yet, so the next refreshData filters with
        // it.
        mSearchText = text;
        if (mAdapter != null) {
            mAdapter.setData(getFilteredRecentWithSearchText());
            mAdapter.notifyDataSetChanged();
            // Keeps the single group open after the data swap.
            mMainView.expandGroup(0);
        }
    }

    @Override
    public void onSearchTextDone(String searchText) {
    }

    @Override
    public void onMealTypeChanged(String type) {
    }

    /**
     * Case-insensitive substring match on the name; a null name is treated as empty and so never
     * matches a non-empty search. For example, "pa" keeps "Pasta Bake" and "Spanish Rice" because
     * both upper-cased names contain "PA".
     */
    private List<FoodSearchData> getFilteredRecentWithSearchText() {
        List<FoodSearchData> returnList = new ArrayList<>();

        if (mSearchText.length() > 0) {
            if (mRecipeDataList != null) {
                for (FoodSearchData item : mRecipeDataList) {
                    String name = item.getName() == null ? "" : item.getName();
                    if (name.toUpperCase().contains(mSearchText.toUpperCase())) {
                        returnList.add(item);
                    }
                }
            }
        } else {
            // With no search text the field's own list is returned, not a copy, so the adapter and
            // mRecipeDataList share it and removals in the delete handler show up directly.
            returnList = mRecipeDataList;
        }
        return returnList;
    }

    @Override
    public void onViewVisibility(boolean showHide) {
        if (showHide) {
            mMainView.setVisibility(View.VISIBLE);
        } else {
            mMainView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRemovedItem(FoodSearchData foodItem) {
        // Redraws so the check boxes reflect the host's selection after an item was removed
        // elsewhere.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshPremiumStatus() {
        // Redraws so the row cap in getChildrenCount follows the new premium status.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * One group, whose header holds the add button or spinner, with one child row per recipe.
     * fetchingData switches it into loading mode, where it has no children and no data.
     */
    public class SearchRecipeAdapter extends BaseExpandableListAdapter {
        List<FoodSearchData> mRecipeData;
        boolean fetchingData;

        SearchRecipeAdapter(List<FoodSearchData> recipeDataList, boolean fetchingData) {
            mRecipeData = recipeDataList;
            this.fetchingData = fetchingData;
        }

        void setData(List<FoodSearchData> recipeDataList) {
            mRecipeData = recipeDataList;
        }

        List<FoodSearchData> getData() {
            return mRecipeData;
        }


        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null in loading mode, where mRecipeData is null.
            return fetchingData ? null : mRecipeData.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // For example, with 8 recipes a non-premium user sees min(5, 8) = 5 rows, while a
            // premium user sees all 8.
            return fetchingData ? 0 : isPremium() ? mRecipeData.size() : Math.min(NON_PREMIUM_RECIPE_LIMIT, mRecipeData.size());
        }

        @Override
        public Object getGroup(int groupPosition) {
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
            // Reuses the recycled header view; the visibility and click listener are reset on
            // every bind, so a reused view never keeps stale state.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                row = inflater.inflate(R.layout.fragment_search_recipe, null);
            }
            ImageView addRecipe = (ImageView) row.findViewById(R.id.add_recipe);
            final ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progressView);

            // The add button is hidden while loading, so its click handler never runs with a null
            // mRecipeData.
            if (fetchingData) {
                addRecipe.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                addRecipe.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            addRecipe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Counts mRecipeData, which is the currently filtered list that the adapter
                    // was given.
                    if (isPremium() || mRecipeData.size() < NON_PREMIUM_RECIPE_LIMIT) {
                        Intent intent = new Intent(getActivity(),
                                AddRecipeItemsActivity.class);
                        // The recipe is made of the foods ticked in add-food.
                        intent.putExtra("data", new DataWrapper(new ArrayList<>(((AddFoodActivity) getActivity()).getSelectedList())));
                        startActivityForResult(intent, RESULT_CODE);
                    } else {
                        // Shows the upgrade prompt instead of opening the builder once the
                        // non-premium limit is reached.
                        CaloriesManager.showAlertDialog(getString(R.string.recipe_limit), getString(R.string.upgrade_recipes), getActivity(), SearchRecipeFragment.class.getName());
                    }
                }
            });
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
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            // Returns null in loading mode; the child count is then zero, so no rows are
            // requested.
            View row = null;
            if (!fetchingData) {
                row = convertView;
                CalorieFoodItemWrapper wrapper;
                if (row == null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    row = inflater.inflate(R.layout.cell_child_recent_list, null);
                    wrapper = new CalorieFoodItemWrapper(row, getActivity(), true);
                    // Attached once when the row is created; the wrapper passes along the item it
                    // is bound to, so recycled rows report their current recipe.
                    wrapper.setIItemCheckChangedListener(new CalorieFoodItemWrapper.OnItemCheckChangedListener() {
                        @Override
                        public void onItemCheckedChanged(CompoundButton compoundButton, boolean isChecked, FoodSearchData foodItem) {
                            if (isChecked) {
                                ((AddFoodActivity) getActivity()).addToSelectedList(foodItem);
                            } else {
                                ((AddFoodActivity) getActivity()).removeFromSelectedList(foodItem.getId());
                            }
                        }
                    });
                    row.setTag(wrapper);
                } else {
                    // A recycled row keeps its wrapper in the tag, so the check listener is not
                    // added twice.
                    wrapper = (CalorieFoodItemWrapper) row.getTag();
                }
                AddFoodActivity act = (AddFoodActivity) getActivity();
                // Checked state comes from the host's selection for its current type, so it
                // survives recycling and refetches.
                wrapper.setChecked(act.containsFoodItem(mRecipeData.get(childPosition), act.getType()));
                wrapper.populateFrom(mRecipeData.get(childPosition));
                row.setBackgroundResource(R.drawable.ic_cell_gradient_middle);
            }
            return row;
        }
    }
}
