/*
 * Drives the calorie-diary screens under Robolectric from the ways a user reaches them: a deep
 * link, the check-in picker or the goal screen. It checks both what the screens show and what ends
 * up stored once the sync service has run. Each test sets a budget or a profile and may seed data
 * through the API or the check-ins database. It then steps through the screens by clicking real
 * views, handing each started intent and each result from one activity to the next by hand.
 * Screens post their saves to the sync service as started-service intents, which sync() passes to
 * the service held by SyncTestSupport before waiting for the database to settle. The last test
 * checks the budget formula directly from stored wizard preferences.
 */
package com.tellalio.android.argus.calories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.CaloriesFoodSearchRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeRequest;
import com.tellalio.android.argus.api.request.CaloriesRecipeSaveRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.activity.AddRecipeItemsActivity;
import com.tellalio.android.argus.calories.activity.CopyMealActivity;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.activity.GetStartedActivity;
import com.tellalio.android.argus.calories.activity.GoalBodyDetailSetupActivity;
import com.tellalio.android.argus.calories.activity.GoalLevelSetupActivity;
import com.tellalio.android.argus.calories.activity.GoalTimeSetupActivity;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.calories.activity.MatchBarCodeActivity;
import com.tellalio.android.argus.calories.activity.NutritionActivity;
import com.tellalio.android.argus.calories.activity.ScanBarCodeActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.calories.fragment.CaloriesFoodItemsFragment;
import com.tellalio.android.argus.calories.fragment.CaloriesRecipeFragment;
import com.tellalio.android.argus.calories.fragment.NutritionCaloriesFragment;
import com.tellalio.android.argus.calories.fragment.SearchRecipeFragment;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.goals.GoalSettingActivity;
import com.tellalio.android.argus.main_menu.SelectActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.sleeptime.service.SleepTimeService;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The calorie jobs, run from the check-in picker and the links it and the goal screens send
 * (through ParseDeepLinkActivity), through the app's screens against the backend stand-in and its
 * food data; and the rules of the daily calorie budget.
 */
@RunWith(RobolectricTestRunner.class)
public class CaloriesJobsTest {

    /**
     * The Robolectric application that every screen, broadcast and service binding in these tests
     * runs against.
     */
    private Application mApplication;
    /**
     * Holds the sync service instance, a post helper, await() and a record of API requests; tests
     * search that record as "METHOD path" strings. It is stopped after each test.
     */
    private SyncTestSupport mSupport;
    /**
     * A handle on the check-ins database, used to seed already-synced rows and to read back what
     * the sync service wrote.
     */
    private CheckInsDatabase mDatabase;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        mSupport = new SyncTestSupport(mApplication);
        mDatabase = new CheckInsDatabase(mApplication);
        // ParseDeepLinkActivity asks the sleep service whether a night is being recorded.
        mApplication.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Creates the sleep service and runs its onCreate, so its binder exists before any screen
        // binds to it.
        SleepTimeService sleepTimeService = Robolectric.buildService(SleepTimeService.class).create().get();
        Intent bind = new Intent(mApplication, SleepTimeService.class);
        // Maps bindService calls for this intent's component to the created service's binder, so
        // ParseDeepLinkActivity connects to this instance.
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), sleepTimeService.onBind(bind));
    }

    @After
    public void tearDown() {
        // Stops what SyncTestSupport started, so nothing carries over into the next test.
        mSupport.stop();
    }

    /** What the system does with a link: ParseDeepLinkActivity hands it on; returns the screen it starts. */
    private Intent follow(Uri link) {
        // Runs the parser through setup with an ACTION_VIEW intent carrying the link, the way the
        // system delivers a tapped link.
        Activity parser = Robolectric.buildActivity(ParseDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // Runs any work the parser queued on the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first activity the parser started, or null if it started none; the intent is
        // returned without being built into a screen.
        return shadowOf(parser).getNextStartedActivity();
    }

    /**
     * Runs the food search request synchronously and returns its top hit. A name with no hits
     * fails here with an index error rather than returning null.
     */
    private static FoodSearchData food(String name) throws Exception {
        return API.getInstance().callRequest(new CaloriesFoodSearchRequest(name)).getResult().get(0);
    }

    /** Today's calories check-in as AddFoodActivity saves it: 200 g of apple for breakfast, a medium banana for lunch. */
    private void storeToday() throws Exception {
        FoodSearchData apple = food("apple");
        // Two servings of the apple's default serving, which the diary shows as "100 g: 104": 52
        // kcal a serving times 2.
        apple.setNumberOfServings(2);
        FoodSearchData banana = food("banana");
        // Picks the banana's second listed serving size, shown in the diary as "medium" and worth
        // 105 kcal. Its number of servings stays at the default.
        banana.setServingSize(banana.getServingSizes().get(1));
        // Keyed by the CaloriesManager meal-type constants, with one food in each of the two
        // meals.
        HashMap<String, ArrayList<FoodSearchData>> meals = new HashMap<>();
        meals.put(CaloriesManager.MEAL_TYPE_BREAKFAST, new ArrayList<>(Collections.singletonList(apple)));
        meals.put(CaloriesManager.MEAL_TYPE_LUNCH, new ArrayList<>(Collections.singletonList(banana)));
        // Builds an empty calories check-in for today; the next line fills in its foods and the
        // calorie and nutrition totals that the tests read back.
        CheckIn day = CaloriesManager.createCheckinForFood(new Date());
        CaloriesManager.updateCheckin(day, meals, new Date());
        // Sends an INSERT straight to the sync service with the same "ACTION TYPE" and "CHECK IN"
        // extras the screens send, so the day goes through the normal sync path, with start id 1.
        mSupport.service.onStartCommand(new Intent(mApplication, CheckInsSyncService.class)
                .putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", day), 0, 1);
        // Waits until nothing is pending and a calories row exists, so the diary opened next finds
        // the synced day.
        SyncTestSupport.await("the stored day", () -> mDatabase.countPending() == 0 && stored() != null);
    }

    private ICheckIn stored() {
        // Every stored "consumedcalories" check-in, with no time bounds.
        CheckInsCursor cursor = mDatabase.queryByType("consumedcalories", null, null);
        try {
            // The last row in cursor order, or null when none is stored; the cursor is closed in
            // both cases.
            return cursor.getCount() > 0 ? cursor.getObjectAtPosition(cursor.getCount() - 1) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the add link for the calories activity definition, as the check-in picker does, and
     * follows it through ParseDeepLinkActivity.
     */
    private NutritionActivity openDiary() throws Exception {
        // the link the check-in picker sends for this type
        return openDiary(follow(DeepLinkUtils.newCheckInAddUri(ActivityDefinitionsProvider.getInstance().getActivityForType("consumedcalories", null))));
    }

    /**
     * Checks that the link led to NutritionActivity and builds the diary from that same intent. It
     * then waits until the meal list's adapter and the consumed total exist, since they may appear
     * only after setup.
     */
    private static NutritionActivity openDiary(Intent intent) throws Exception {
        assertEquals(NutritionActivity.class.getName(), intent.getComponent().getClassName());
        final NutritionActivity diary = Robolectric.buildActivity(NutritionActivity.class, intent).setup().get();
        SyncTestSupport.await("the diary", () -> list(diary) != null && list(diary).getExpandableListAdapter() != null
                && diary.findViewById(R.id.txtConsumed) != null);
        return diary;
    }

    /** Searches the check-in picker for an activity and picks it; returns the screen its link opens. */
    private static Intent checkInPicker(String title) throws Exception {
        // Builds the picker itself. Typing into its search box fills the search view group later,
        // which is why the wait below looks for a child tagged with the calories definition.
        final SelectActivity picker = Robolectric.buildActivity(SelectActivity.class).setup().get();
        ((EditText) picker.findViewById(R.id.fragment_select_activity_edittext)).setText(title);
        final ViewGroup found = (ViewGroup) picker.findViewById(R.id.search_view_group);
        SyncTestSupport.await("the activity found", () -> found.findViewWithTag(
                ActivityDefinitionsProvider.getInstance().getActivityForType("consumedcalories", null)) != null);
        // Clicks the row whose tag is the calories definition. The screen the picker starts is
        // returned without being built.
        found.findViewWithTag(ActivityDefinitionsProvider.getInstance().getActivityForType("consumedcalories", null)).performClick();
        return shadowOf(picker).getNextStartedActivity();
    }

    private static ExpandableListView list(Activity diary) {
        // The diary's expandable list, with one group per meal.
        return (ExpandableListView) diary.findViewById(R.id.dairy_list_view);
    }

    private static String text(View view, int id) {
        // Text of the TextView with that id under the view; this fails if the id is missing or is
        // not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The diary as shown: "MEAL total" for each meal, then "name, serving: kcal" for its foods. */
    private static List<String> rows(Activity diary) {
        ExpandableListView list = list(diary);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        // Goes through the groups in adapter order. Header and child views are built fresh from
        // the adapter, so the rows reflect the adapter's data rather than the views on screen.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View group = adapter.getGroupView(g, true, null, list);
            // A header row is the meal name plus its calorie total, for example "BREAKFAST 104".
            rows.add(text(group, R.id.cell_diary_meal_type) + " " + text(group, R.id.cell_dairy_calories));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                // A child row is the food name, the serving label and the calories, for example
                // "Apple, raw, 100 g: 104".
                rows.add(text(child, R.id.cell_recent_lunch_type) + ", " + text(child, R.id.cell_recent_lunch_details)
                        + ": " + text(child, R.id.cell_recent_calories));
            }
        }
        return rows;
    }

    /**
     * Depth-first search in child order. It returns the root itself if the root matches, otherwise
     * the first matching descendant, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View content(Activity activity) {
        // The activity's content root, where the view and button searches start.
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Finds a button by a label given as a string resource, resolved through the activity.
     */
    private static Button button(Activity activity, int text) {
        return button(content(activity), activity.getString(text));
    }

    /**
     * Depth-first search for a Button whose text equals the label exactly, so case and spacing
     * must match; the first match in child order wins.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The add button of a meal in the diary; returns the add-food screen it opens. */
    private AddFoodActivity addTo(NutritionActivity diary, int meal) {
        ExpandableListView list = list(diary);
        // Builds the meal's header view from the adapter and clicks its add button. The meal is
        // the group index: 0 breakfast, 1 lunch, 2 dinner, 3 snack, in the order the diary lists
        // them.
        list.getExpandableListAdapter().getGroupView(meal, true, null, list).findViewById(R.id.add_diary).performClick();
        // The add screen has only been started, not run, so it is rebuilt from the intent the
        // diary sent.
        Intent intent = shadowOf(diary).getNextStartedActivity();
        assertEquals(AddFoodActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddFoodActivity.class, intent).setup().get();
    }

    /** Types a search and ticks the first food found. */
    private static void searchAndTick(final AddFoodActivity add, String text) throws Exception {
        // The first ListView under the add screen's content holds the search results.
        final ListView results = find(content(add), ListView.class);
        // Submits the query (second argument true), which starts the food search.
        add.mSearchView.setQuery(text, true);
        // Waits until the top result's lowercased name starts with the query, so results left from
        // an earlier query are not ticked by mistake. For that reason the query must be lowercase.
        SyncTestSupport.await("the foods found", () -> results.getAdapter().getCount() > 0
                && ((FoodSearchData) results.getAdapter().getItem(0)).getName().toLowerCase().startsWith(text));
        // Builds row 0 fresh from the adapter and finds its multi-select tick box.
        CheckBox tick = (CheckBox) results.getAdapter().getView(0, null, results).findViewById(R.id.add_food_multiselect);
        // The box is marked pressed before the click, as it would be during a real tap.
        tick.setPressed(true);
        tick.performClick();
    }

    /** Hands the check-in the screen sent to the sync service on, as the system would. */
    private void sync(final Activity screen, String action) throws Exception {
        // A one-slot array, so the lambda below can hand back the intent it finds.
        final Intent[] found = new Intent[1];
        SyncTestSupport.await("the check-in sent to the sync service", () -> {
            // Takes the screen's started services in order, skipping any without an "ACTION TYPE"
            // extra, and stops at the first one that has it. Intents skipped or taken here are
            // gone for later calls.
            for (Intent started; found[0] == null && (started = shadowOf(screen).getNextStartedService()) != null; ) {
                found[0] = started.getStringExtra("ACTION TYPE") != null ? started : null;
            }
            return found[0] != null;
        });
        Intent sent = found[0];
        assertEquals(action, sent.getStringExtra("ACTION TYPE"));
        // The check-in the screen meant to store, kept so it can be compared with what reaches the
        // database.
        final CheckIn day = sent.getParcelableExtra("CHECK IN");
        // Hands the intent to the same service instance that storeToday uses, with start id 2.
        mSupport.service.onStartCommand(sent, 0, 2);
        // Waits until nothing is pending and the stored row has as many foods and the same calorie
        // total as the check-in that was sent. This way the assertions after sync() read the new
        // state, not the previous day.
        SyncTestSupport.await("the synced day", () -> mDatabase.countPending() == 0 && stored() != null
                && ((List<?>) stored().getProperty("foods")).size() == ((List<?>) day.getProperty("foods")).size()
                && calories(stored()) == calories(day));
    }

    private static int calories(ICheckIn day) {
        // Calories are read as any Number and truncated to an int.
        return ((Number) day.getProperty("calories")).intValue();
    }

    /**
     * Each stored food becomes "meal name xServings", for example "breakfast Apple, raw x2.0"; the
     * meal is the key stored with each food.
     */
    private List<String> storedFoods() {
        List<String> foods = new ArrayList<>();
        for (Object food : (List<?>) stored().getProperty("foods")) {
            Map<?, ?> map = (Map<?, ?>) food;
            foods.add(map.get("meal") + " " + map.get("name") + " x" + ((Number) map.get("numberOfServings")).doubleValue());
        }
        // Sorted so the comparison does not depend on the order in which the check-in keeps its
        // foods.
        Collections.sort(foods);
        return foods;
    }

    /** Where the diary's list has a meal's food (its header row counted). */
    private static int flat(ExpandableListView list, int meal, int food) {
        // Packs (meal, food) into a child position and converts it to the flat position that the
        // list's click and long-press handlers take, counting header rows.
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(meal, food));
    }

    /** The screen the given one started. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the next started activity is of another class; a missing one fails with a
        // NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Runs the started screen through setup from the same intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The meal's "import" icon in the diary, and the popup it opens. */
    private View mealPopup(NutritionActivity diary, int meal) {
        ExpandableListView list = list(diary);
        // Clicks the import icon on a freshly built header view for that meal.
        list.getExpandableListAdapter().getGroupView(meal, true, null, list).findViewById(R.id.import_cell).performClick();
        // The content of the latest popup window the application showed, which holds the copy and
        // save-as-recipe actions.
        return shadowOf(mApplication).getLatestPopupWindow().getContentView();
    }

    private static List<String> recipes() throws Exception {
        List<String> names = new ArrayList<>();
        // Lists the saved recipes through the API with an empty first argument and GET.
        for (FoodSearchData recipe : API.getInstance().callRequest(new CaloriesRecipeRequest("", "GET")).getData()) {
            // Sums nutrition over a one-item list holding the recipe. A recipe with nothing to sum
            // gives an empty map and is listed by name alone, for example "Fruit salad".
            Map<String, Double> sums = CaloriesManager.getNutritionSummation(new ArrayList<>(Collections.singletonList(recipe)));
            // Locale.US keeps the decimal point a dot. Calories are rounded to whole numbers and
            // carbs to one decimal, for example "Apple breakfast 104 kcal 27.6 g carbs".
            names.add(recipe.getName() + (sums.isEmpty() ? "" : String.format(Locale.US, " %.0f kcal %.1f g carbs",
                    sums.get(CaloriesManager.CALORIES), sums.get(CaloriesManager.TOTAL_CARBS))));
        }
        // Sorted, so the comparison does not depend on the order the server returns.
        Collections.sort(names);
        return names;
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager(), type);
    }

    /** The fragment of that type the manager holds, or one of its fragments holds as a child. */
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        // Goes through the manager's fragments in order. When a fragment is not of the wanted
        // type, its child fragments are searched before the next sibling, but only if it is added.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment.isAdded() ? fragment(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static FoodSearchData newRecipe(String name) throws Exception {
        // A recipe with a name and no foods, which is why recipes() lists such recipes without
        // totals.
        FoodSearchData recipe = new FoodSearchData();
        recipe.setName(name);
        // Posts the recipe to the recipes path and returns what the request gives back.
        return API.getInstance().callRequest(new CaloriesRecipeSaveRequest("v2/data/recipes/", "POST", recipe));
    }

    private static List<String> names(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        // Names of the children of group 0, where the recipe search lists recipes under whatever
        // filter the search view last set.
        for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(0); c++) {
            names.add(((FoodSearchData) list.getExpandableListAdapter().getChild(0, c)).getName());
        }
        return names;
    }

    /** The recipe builder the screen opened, shown on its recipe tab as it opens. */
    private static AddRecipeItemsActivity builder(Activity from) throws Exception {
        final AddRecipeItemsActivity builder = started(from, AddRecipeItemsActivity.class);
        // The builder should open on page 1 of its pager, the recipe tab, with page 0 the
        // food-item tab. The wait allows the pager to settle after setup.
        SyncTestSupport.await("the recipe tab", () -> ((ViewPager) builder.findViewById(R.id.view_pager)).getCurrentItem() == 1);
        return builder;
    }

    /** The diary's add screen on its recipes tab, and the builder its "+" opens. */
    private AddRecipeItemsActivity builderFrom(final AddFoodActivity add) throws Exception {
        // The recipe button switches the add screen to its recipe search.
        button(add, R.string.recipe).performClick();
        final ExpandableListView list = find(fragment(add, SearchRecipeFragment.class).getView(), ExpandableListView.class);
        // Waits until the "+" on the first group's header is visible, which happens only after the
        // recipes have loaded.
        SyncTestSupport.await("the recipes", () -> list.getExpandableListAdapter().getGroupView(0, true, null, list)
                .findViewById(R.id.add_recipe).getVisibility() == View.VISIBLE);
        // The builder opened this way starts from the foods ticked on the add screen.
        list.getExpandableListAdapter().getGroupView(0, true, null, list).findViewById(R.id.add_recipe).performClick();
        return builder(add);
    }

    /** Names a new food on the builder's food tab and saves it, which leads to its nutrition step. */
    private static void foodTab(AddRecipeItemsActivity builder, String name, String unit) {
        ((ViewPager) builder.findViewById(R.id.view_pager)).setCurrentItem(0);
        // The food tab's view is a LinearLayout whose first two children are the name field and
        // the unit field.
        LinearLayout form = (LinearLayout) fragment(builder, CaloriesFoodItemsFragment.class).getView();
        ((EditText) form.getChildAt(0)).setText(name);
        ((EditText) form.getChildAt(1)).setText(unit);
        // Saving this tab moves on to the nutrition step instead of closing the builder.
        button(builder, R.string.layout_save).performClick();
        // Runs queued main-thread work, so the step change is done before the caller reads the
        // active fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scan button; the camera (a stand-in here) reads the code. */
    private void scan(AddFoodActivity add, String code) {
        // Camera permission is granted first, so that pressing scan goes on to the scanner screen
        // the next lines expect.
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA);
        button(add, R.string.calories_scan_barcode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(ScanBarCodeActivity.class.getName(), camera.getComponent().getClassName());
        // Returns the code to the add screen as the scanner's result, with the zxing result and
        // format extras set.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "EAN_13"));
    }

    private static String firstResult(AddFoodActivity add) {
        ListView results = find(content(add), ListView.class);
        // The top search result's name, or null while the list is empty, so a wait can poll it.
        return results.getAdapter().getCount() > 0 ? ((FoodSearchData) results.getAdapter().getItem(0)).getName() : null;
    }

    /** A man of 30, 80 kg and 1.80 m, as his profile stands on the phone. */
    private static void profile(Gender gender, UnitsType units) {
        UserProfile profile = new UserProfile();
        // 80 kg and 1.80 m. The budget test's 10 x 80 and 6.25 x 180 use weight in kg and height
        // in cm.
        profile.setWeight(80.0);
        profile.setHeight(1.80);
        profile.setGender(gender);
        profile.setUnits(units);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // Ten days past thirty years, so the age counts as 30 on any run date and never lands on a
        // birthday.
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        profile.setBirthday(birthday.getTime());
        // Gender and units are the only inputs callers change; weight, height and age stay fixed.
        UserProfileManager.setLoggedUserProfile(profile);
    }

    /** Sets a wizard row's value as its picker does. */
    private static void pick(FragmentActivity step, int fragment, int option, Object value) throws Exception {
        // The fragment id picks which OptionsFragment on the step to use; option is the row id
        // within it.
        final OptionsFragment options = (OptionsFragment) step.getSupportFragmentManager().findFragmentById(fragment);
        // Waits until the fragment's option rows are laid out before setting a value on one.
        SyncTestSupport.await("the wizard's values", () -> options.getView().findViewById(R.id.action_option) != null);
        options.setOptionValue(option, value);
    }

    private static <T extends Activity> T next(Activity step, int button, Class<T> type) {
        // Clicks the step's next button and runs queued main-thread work. It then builds the
        // started screen, failing if it is of another class.
        step.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return started(step, type);
    }

    /** The budget the wizard's last step works out from the stored goal, level and profile. */
    private int budget(float ratePerWeek, String level) throws Exception {
        // Stores the weekly rate, the goal weight as 80 plus the rate (79.5 kg for -0.5) and the
        // activity level's name. commit() writes synchronously, so the body step built next reads
        // these values.
        mApplication.getSharedPreferences("Calories_Weight", 0).edit().putFloat("calories_per_week", ratePerWeek)
                .putFloat("calorie_gain_lose_weight", 80 + ratePerWeek).putString("calorie_goal_active", level).commit();
        // The body step is built on its own, without the earlier steps, so only the stored values
        // and the current profile count.
        final GoalBodyDetailSetupActivity body = Robolectric.buildActivity(GoalBodyDetailSetupActivity.class).setup().get();
        // The calculate button gets its listener once the plan is worked out.
        SyncTestSupport.await("the plan", () -> body.findViewById(R.id.calculate).hasOnClickListeners());
        body.findViewById(R.id.calculate).performClick();
        // The budget is read from CaloriesManager, not from the screen.
        return CaloriesManager.getBudgetCalorie(mApplication);
    }

    @Test
    public void wizardSetsTheDailyBudget() throws Exception {
        profile(Gender.MALE, UnitsType.METRIC);
        // Launching the setup link reports success and starts the first wizard step from the
        // application.
        assertTrue(ParseDeepLinkActivity.launchDeepLinkActivity(mApplication, DeepLinkUtils.URI_CALORIES_SETUP));
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(GoalWeightSetupActivity.class.getName(), intent.getComponent().getClassName());
        GoalWeightSetupActivity weight = Robolectric.buildActivity(GoalWeightSetupActivity.class, intent).setup().get();

        // A goal weight of 75 kg against the profile's 80.
        pick(weight, R.id.fragment_setup_new_weight, GoalWeightSetupActivity.OPTION_ID_CHANGE_CALORIES_WEIGHT, 75.0);
        GoalTimeSetupActivity time = next(weight, R.id.setup_next, GoalTimeSetupActivity.class);
        // Option value 2 on the time step. Together with the active level, this gives the same
        // 2200 kcal that budget(-0.5f, "ACTIVE") gives in the last test.
        pick(time, R.id.fragment_setup_weight2, GoalTimeSetupActivity.OPTION_ID_CALORIES_WEIGHT, 2);
        GoalLevelSetupActivity level = next(time, R.id.setup_next, GoalLevelSetupActivity.class);
        ((RadioButton) level.findViewById(R.id.radio_button_active)).setChecked(true);
        final GoalBodyDetailSetupActivity body = next(level, R.id.nextbtn, GoalBodyDetailSetupActivity.class);
        // Waits for the plan text on the body step before calculating.
        SyncTestSupport.await("the plan", () -> ((TextView) body.findViewById(R.id.goalPlan)).length() > 0);
        GetStartedActivity start = next(body, R.id.calculate, GetStartedActivity.class);

        assertEquals(2200, CaloriesManager.getBudgetCalorie(mApplication).intValue());
        // The get-started screen shows the same figure.
        assertTrue(((TextView) start.findViewById(R.id.lblCalories)).getText().toString().contains("2200"));
        // Its button leads to the diary.
        next(start, R.id.getstartedbtn, NutritionActivity.class);
    }

    @Test
    public void wizardFromTheCaloriesGoalSetsTheBudgetAndClosesBackToTheGoal() throws Exception {
        profile(Gender.MALE, UnitsType.METRIC);
        // Starts goal settings for calories from a plain activity; the goal screen is then built
        // from the intent the application recorded.
        GoalSettingActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), "consumedcalories", null);
        ActivityController<GoalSettingActivity> goal = Robolectric.buildActivity(GoalSettingActivity.class, shadowOf(mApplication).getNextStartedActivity()).setup();
        goal.get().findViewById(R.id.fragment_goal_setting_weight).performClick();
        // The goal screen is paused and stopped, as when the wizard covers it.
        goal.pause().stop();
        GoalWeightSetupActivity weight = Robolectric.buildActivity(GoalWeightSetupActivity.class, shadowOf(mApplication).getNextStartedActivity()).setup().get();

        // Keeping 80 kg, the profile's weight, skips the time step, so next goes straight to the
        // level step.
        pick(weight, R.id.fragment_setup_new_weight, GoalWeightSetupActivity.OPTION_ID_CHANGE_CALORIES_WEIGHT, 80.0);
        GoalLevelSetupActivity level = next(weight, R.id.setup_next, GoalLevelSetupActivity.class);
        // The level is left unchanged, and the budget below shows it to be sedentary.
        final GoalBodyDetailSetupActivity body = next(level, R.id.nextbtn, GoalBodyDetailSetupActivity.class);
        SyncTestSupport.await("the plan", () -> body.findViewById(R.id.calculate).hasOnClickListeners());
        body.findViewById(R.id.calculate).performClick();

        // kept weight, sedentary: 1775 kcal x 1.2
        assertEquals(2130, CaloriesManager.getBudgetCalorie(mApplication).intValue());
        // When opened from the goal, the body step starts no further screen and finishes instead.
        assertNull(shadowOf(body).getNextStartedActivity());
        assertTrue(body.isFinishing());
        // Each step's result is handed back by hand, as the system would do when the step
        // finishes; the weight step then finishes too.
        shadowOf(level).receiveResult(body.getIntent(), shadowOf(body).getResultCode(), null);
        shadowOf(weight).receiveResult(level.getIntent(), shadowOf(level).getResultCode(), null);
        assertTrue(weight.isFinishing());
        // Brings the goal screen forward again, where it shows the new budget.
        goal.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2130 kcal", text(goal.get().findViewById(R.id.fragment_goal_setting_weigth_value), R.id.fragment_goal_setting_weigth_value));
    }

    @Test
    public void diaryShowsTheDaysMealsWithTheirCalories() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        storeToday();
        // The search text is the calories activity's title as the user sees it.
        NutritionActivity diary = openDiary(checkInPicker("Calories eaten"));

        // Four meals in diary order, each header carrying its total; dinner and snack are empty
        // and show 0.
        assertEquals("[BREAKFAST 104, Apple, raw, 100 g: 104, LUNCH 105, Banana, raw, medium: 105, DINNER 0, SNACK 0]",
                rows(diary).toString());
    }

    @Test
    public void budgetBalanceAndMacrosFollowTheFoods() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        storeToday();
        NutritionActivity diary = openDiary();

        assertEquals("2200", text(diary.findViewById(R.id.txtBudget), R.id.txtBudget));
        // 104 for breakfast plus 105 for lunch.
        assertEquals("209", text(diary.findViewById(R.id.txtConsumed), R.id.txtConsumed));
        // 2200 minus 209.
        assertEquals("1991", text(diary.findViewById(R.id.txtRemaining), R.id.txtRemaining));
        // 27.6 g + 26.9 g of carbs, 0.6 g + 1.3 g of protein, 0.4 g + 0.35 g of fat
        assertEquals("55g", text(diary.findViewById(R.id.txtCarbs), R.id.txtCarbs));
        // Totals are shown rounded to whole grams: carbs 54.5 as 55g, protein 1.9 as 2g, fat 0.75
        // as 1g.
        assertEquals("2g", text(diary.findViewById(R.id.txtProtein), R.id.txtProtein));
        assertEquals("1g", text(diary.findViewById(R.id.txtFat), R.id.txtFat));
    }

    @Test
    public void stepsWhoseProfileComesFromTheServerCountAsExercise() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        profile(Gender.MALE, UnitsType.METRIC);
        // Yesterday at 8:00, so the walk shows up only once the diary has stepped back a day.
        Calendar morning = Calendar.getInstance();
        morning.add(Calendar.DAY_OF_YEAR, -1);
        morning.set(Calendar.HOUR_OF_DAY, 8);
        CheckIn walk = new CheckIn("steps");
        walk.setTimestamp(morning.getTimeInMillis());
        walk.setStart(morning.getTimeInMillis());
        // A 30-minute walk.
        walk.setEnd(morning.getTimeInMillis() + 30 * 60000L);
        List<List<Long>> steps = new ArrayList<>();
        // Thirty one-minute samples of 120 steps each, offset in milliseconds from the start: 3600
        // steps in all.
        for (long minute = 0; minute < 30; minute++) {
            steps.add(Arrays.asList(minute * 60000L, 120L));
        }
        walk.setProperty("steps_profile", steps);
        // listed without its steps profile, which the diary loads from the server
        CheckIn listed = (CheckIn) mSupport.post(walk);
        listed.removeProperty("steps_profile");
        // Sets the flag that createFragmentForProperty names for steps_profile.
        listed.setProperty(APIObjectUtils.createFragmentForProperty("steps_profile"), true);
        // Saved as already synced, so it is not queued for sending.
        mDatabase.save(listed, CheckInsDatabase.STATE_SYNCED);

        final NutritionActivity diary = openDiary();
        // The left arrow moves the diary back one day.
        diary.findViewById(R.id.left_button).performClick();
        // The exercise figure reads 0 until the steps are counted, so the wait is for any other
        // value.
        SyncTestSupport.await("yesterday's walk", () -> !"0".equals(text(diary.findViewById(R.id.txtExercise), R.id.txtExercise)));
        // 3600 steps for this profile come to 149 kcal.
        assertEquals("149", text(diary.findViewById(R.id.txtExercise), R.id.txtExercise));
    }

    @Test
    public void todaysExerciseShowsOnOpeningTheDiary() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        profile(Gender.MALE, UnitsType.METRIC);
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        CheckIn run = new CheckIn("activity", "running");
        run.setTimestamp(noon.getTimeInMillis());
        run.setStart(noon.getTimeInMillis());
        run.setEnd(noon.getTimeInMillis() + 30 * 60000L);
        // Active calories given on the check-in itself, shown unchanged as the day's exercise.
        run.setProperty("activeCalories", 300);
        run.setProperty("activeDuration", 1800);
        // Dated today at noon and saved as synced, so the diary counts it without changing day.
        mDatabase.save(mSupport.post(run), CheckInsDatabase.STATE_SYNCED);

        final NutritionActivity diary = openDiary();
        SyncTestSupport.await("today's run", () -> !"0".equals(text(diary.findViewById(R.id.txtExercise), R.id.txtExercise)));
        assertEquals("300", text(diary.findViewById(R.id.txtExercise), R.id.txtExercise));
    }

    @Test
    public void twoFoodsFoundBySearchAreAddedToAMeal() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        NutritionActivity diary = openDiary();

        // Group 2 is dinner.
        AddFoodActivity add = addTo(diary, 2);
        searchAndTick(add, "apple");
        searchAndTick(add, "banana");
        button(add, R.string.layout_save).performClick();
        // Saving closes the add screen before the check-in reaches the database.
        assertTrue(add.isFinishing());
        // No calories check-in exists yet today, so the screen sends an INSERT.
        sync(add, "INSERT");

        // One serving of each: a 52 kcal apple plus an 89 kcal banana make 141.
        assertEquals("[dinner Apple, raw x1.0, dinner Banana, raw x1.0]", storedFoods().toString());
        assertEquals(141, calories(stored()));
        // The search went to the server; the request list serves as the failure message.
        assertTrue(mSupport.requests.toString(), mSupport.requests.toString().contains("POST /v2/food/searchterm"));
    }

    @Test
    public void entryIsEditedAndAnotherDeleted() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        storeToday();
        NutritionActivity diary = openDiary();
        ExpandableListView list = list(diary);

        // Tapping breakfast's first food opens its editor.
        list.performItemClick(null, flat(list, 0, 0), 0);
        EditEntryActivity edit = started(diary, EditEntryActivity.class);
        LinearLayout form = find(content(edit), LinearLayout.class);
        // The form's fourth view shows the entry's calories: 104 for two servings.
        assertEquals("104 " + edit.getString(R.string.calories_kcal), ((TextView) form.getChildAt(3)).getText().toString());
        ((EditText) find(content(edit), EditText.class)).setText("3");
        // Three servings give 3 x 52 = 156 for breakfast and 156 + 105 = 261 for the day.
        button(edit, R.string.layout_save).performClick();
        // The editor's result is handed back to the diary, which then sends an UPDATE.
        shadowOf(diary).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        sync(diary, "UPDATE");
        assertEquals("[breakfast Apple, raw x3.0, lunch Banana, raw x1.0]", storedFoods().toString());
        assertEquals(261, calories(stored()));

        // A long press on lunch's banana asks for confirmation before deleting it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, flat(list, 1, 0), ExpandableListView.getPackedPositionForChild(1, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sync(diary, "UPDATE");
        assertEquals("[breakfast Apple, raw x3.0]", storedFoods().toString());
        // Lunch shows 0 once it is empty.
        assertEquals("[BREAKFAST 156, Apple, raw, 100 g: 156, LUNCH 0, DINNER 0, SNACK 0]", rows(diary).toString());
    }

    @Test
    public void mealIsCopiedToAnotherMeal() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        storeToday();
        NutritionActivity diary = openDiary();

        mealPopup(diary, 0).findViewById(R.id.copyMeal).performClick();
        Intent copying = shadowOf(diary).getNextStartedActivity();
        assertEquals(CopyMealActivity.class.getName(), copying.getComponent().getClassName());
        ActivityController<CopyMealActivity> screen = Robolectric.buildActivity(CopyMealActivity.class, copying).setup();
        CopyMealActivity copy = screen.get();
        // Connection count before the copy, so that after the screen is destroyed the count can be
        // checked for the one it made.
        int bound = shadowOf(mApplication).getBoundServiceConnections().size();
        ((RadioButton) copy.findViewById(R.id.radio_button_snack)).setChecked(true);
        // Copies breakfast into the snack meal.
        copy.findViewById(R.id.activity_save).performClick();
        sync(copy, "UPDATE");

        assertTrue(copy.isFinishing());
        // the closed screen lets go of the sync service it bound to copy
        screen.pause().stop().destroy();
        assertEquals(bound, shadowOf(mApplication).getBoundServiceConnections().size());
        // Breakfast is copied, not moved: 104 + 105 + 104 = 313.
        assertEquals("[breakfast Apple, raw x2.0, lunch Banana, raw x1.0, snack Apple, raw x2.0]", storedFoods().toString());
        assertEquals(313, calories(stored()));
    }

    @Test
    public void mealIsSavedAsARecipeUntilAFreeUserHasFive() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        storeToday();
        NutritionActivity diary = openDiary();

        mealPopup(diary, 0).findViewById(R.id.saveMeal).performClick();
        SyncTestSupport.await("the recipe screen", () -> shadowOf(diary).peekNextStartedActivity() != null);
        AddRecipeItemsActivity builder = builder(diary);
        // The name field on the recipe tab.
        find(fragment(builder, CaloriesRecipeFragment.class).getView(), EditText.class).setText("Apple breakfast");
        button(builder, R.string.layout_save).performClick();
        // The recipe counts as saved once the builder finishes.
        SyncTestSupport.await("the saved recipe", builder::isFinishing);
        // The recipe holds breakfast's two servings of apple.
        assertEquals("[Apple breakfast 104 kcal 27.6 g carbs]", recipes().toString());

        // Four more recipes through the API make five, the free limit this test checks.
        for (int i = 2; i <= 5; i++) {
            newRecipe("Recipe " + i);
        }
        // A sixth save brings up an upgrade offer instead of the recipe screen.
        mealPopup(diary, 1).findViewById(R.id.saveMeal).performClick();
        SyncTestSupport.await("the upgrade offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(diary.getString(R.string.upgrade_recipes), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the offer leads to the purchase screen.
        assertEquals(PremiumPurchaseActivity.class.getName(), shadowOf(diary).getNextStartedActivity().getComponent().getClassName());
        // Still five recipes.
        assertEquals(5, recipes().size());
    }

    @Test
    public void recipesAreListedFilteredCreatedEditedAndDeleted() throws Exception {
        newRecipe("Fruit salad");
        newRecipe("Green smoothie");
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        final AddFoodActivity add = addTo(openDiary(), 0);
        button(add, R.string.recipe).performClick();
        final ExpandableListView list = find(fragment(add, SearchRecipeFragment.class).getView(), ExpandableListView.class);
        // Waits until both recipes are listed in group 0.
        SyncTestSupport.await("the recipes", () -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        assertEquals("[Fruit salad, Green smoothie]", names(list).toString());

        // Setting the query without submitting it filters the list at once.
        add.mSearchView.setQuery("smooth", false);
        assertEquals("[Green smoothie]", names(list).toString());
        add.mSearchView.setQuery("", false);

        // "+" makes a recipe of the foods ticked in add-food, and none with no food ticked
        AddRecipeItemsActivity empty = builderFrom(add);
        find(fragment(empty, CaloriesRecipeFragment.class).getView(), EditText.class).setText("Porridge");
        button(empty, R.string.layout_save).performClick();
        // With nothing ticked, saving shows the no-foods message and the builder stays open.
        assertEquals(empty.getString(R.string.recipe_no_foods), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        searchAndTick(add, "apple");
        searchAndTick(add, "banana");
        // made while the search still filters the recipes
        AddRecipeItemsActivity builder = builderFrom(add);
        find(fragment(builder, CaloriesRecipeFragment.class).getView(), EditText.class).setText("Porridge");
        button(builder, R.string.layout_save).performClick();
        SyncTestSupport.await("the new recipe", builder::isFinishing);
        // The builder's result goes back to the add screen, which adds the new recipe to its
        // selection.
        shadowOf(add).receiveResult(builder.getIntent(), shadowOf(builder).getResultCode(), shadowOf(builder).getResultIntent());
        add.mSearchView.setQuery("", false);
        assertEquals("[Fruit salad, Green smoothie, Porridge]", names(list).toString());
        // Porridge is one serving each of apple and banana: 52 + 89 = 141 kcal and 13.8 + 22.8 =
        // 36.6 g carbs.
        assertEquals("[Fruit salad, Green smoothie, Porridge 141 kcal 36.6 g carbs]", recipes().toString());

        // Taps Green smoothie, child 1 of group 0, which opens its editor from the add screen.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        EditEntryActivity edit = started(add, EditEntryActivity.class);
        ((EditText) find(content(edit), EditText.class)).setText("2");
        button(edit, R.string.layout_save).performClick();
        shadowOf(add).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        List<String> selected = new ArrayList<>();
        for (FoodSearchData food : add.getSelectedList()) {
            selected.add(food.getName() + (food.getNumberOfServings() != null ? " x" + food.getNumberOfServings() : ""));
        }
        // The selection holds the new recipe and the edited smoothie. The apple and banana, ticked
        // before the recipe was made, are no longer in it.
        assertEquals("[Porridge x1.0, Green smoothie x2.0]", selected.toString());

        // the header row is no recipe: a long press there offers no delete
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, ExpandableListView.getPackedPositionForGroup(0));
        // The latest dialog is the same object as before, so no dialog was shown.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        int fruitSalad = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        // A long press on Fruit salad asks for confirmation before deleting it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, fruitSalad, ExpandableListView.getPackedPositionForChild(0, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncTestSupport.await("the deleted recipe", () -> names(list).size() == 2);
        assertEquals("[Green smoothie, Porridge]", names(list).toString());
        assertEquals("[Green smoothie, Porridge 141 kcal 36.6 g carbs]", recipes().toString());
        // Saving stores the selection for breakfast.
        button(add, R.string.layout_save).performClick();
        sync(add, "INSERT");
        // Porridge's 141 plus the smoothie's 0, since it has no foods.
        assertEquals(141, calories(stored()));
    }

    @Test
    public void ownFoodIsCreatedWithItsNutritionAndFound() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        NutritionActivity diary = openDiary();
        // Group 3 is snack.
        AddFoodActivity add = addTo(diary, 3);
        AddRecipeItemsActivity builder = builderFrom(add);
        foodTab(builder, "Oat bar", "bar");
        // The nutrition step's fields carry tags named after their nutrients.
        View nutrition = builder.getActiveFragment().getView();
        ((EditText) nutrition.findViewWithTag("calories")).setText("200");
        ((EditText) nutrition.findViewWithTag("protein")).setText("5");
        // a lone decimal point is no number, and the field is left out as if empty
        ((EditText) nutrition.findViewWithTag("sodium")).setText(".");
        button(builder, R.string.layout_save).performClick();
        // Saving the nutrition step starts the editor for the new food.
        SyncTestSupport.await("the saved food", () -> shadowOf(builder).peekNextStartedActivity() != null);

        final EditEntryActivity edit = started(builder, EditEntryActivity.class);
        final LinearLayout form = find(content(edit), LinearLayout.class);
        // The calories line is filled once the food has loaded.
        SyncTestSupport.await("the food loaded", () -> ((TextView) form.getChildAt(3)).getText().length() > 0);
        assertEquals("Oat bar", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("200 " + edit.getString(R.string.calories_kcal), ((TextView) form.getChildAt(3)).getText().toString());
        ((EditText) form.getChildAt(2)).setText("2");
        // Two servings of a 200 kcal, 5 g protein bar.
        button(edit, R.string.layout_save).performClick();
        shadowOf(builder).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The builder finishes once the editor's result arrives, and its own result then goes to
        // the add screen.
        assertTrue(builder.isFinishing());
        shadowOf(add).receiveResult(builder.getIntent(), shadowOf(builder).getResultCode(), shadowOf(builder).getResultIntent());
        button(add, R.string.layout_save).performClick();
        sync(add, "INSERT");

        assertEquals("[snack Oat bar x2.0]", storedFoods().toString());
        // 2 x 200 kcal.
        assertEquals(400, calories(stored()));
        assertEquals(10.0, (Double) ((Map<?, ?>) stored().getProperty("nutrition")).get(CaloriesManager.PROTEIN), 1e-9);
        // A search with a lowercase query now finds the user's own food.
        assertEquals("Oat bar", food("oat bar").getName());
    }

    @Test
    public void knownBarcodeFindsItsFood() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        final AddFoodActivity add = addTo(openDiary(), 0);

        scan(add, "2000000010014");
        SyncTestSupport.await("the food found", () -> firstResult(add) != null);
        assertEquals("Apple, raw", firstResult(add));
        // The food is found directly, with no match screen started.
        assertEquals(null, shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void unknownBarcodeIsMatchedToAFoodAndThenFound() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        final AddFoodActivity add = addTo(openDiary(), 0);

        scan(add, "4006381333931");
        SyncTestSupport.await("the match screen", () -> shadowOf(add).peekNextStartedActivity() != null);
        MatchBarCodeActivity match = started(add, MatchBarCodeActivity.class);
        // The match screen opens with a no-match dialog, which OK dismisses.
        assertEquals(match.getString(R.string.no_match_found_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textTitle)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        Toolbar toolbar = (Toolbar) match.findViewById(R.id.main_menu_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("banana", true);
        final ExpandableListView results = (ExpandableListView) match.findViewById(R.id.list_view);
        SyncTestSupport.await("the foods found", () -> results.getExpandableListAdapter() != null);
        // Picks the first food found.
        results.performItemClick(null, results.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);

        final EditEntryActivity edit = started(match, EditEntryActivity.class);
        // Waits for the food's name to load in the editor before saving.
        SyncTestSupport.await("the food loaded", () -> ((TextView) find(content(edit), LinearLayout.class).getChildAt(0)).length() > 0);
        button(edit, R.string.layout_save).performClick();
        shadowOf(match).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Once a food is chosen, the match screen confirms the match in a new dialog.
        assertEquals(match.getString(R.string.match_found),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textTitle)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        // The match screen's result puts the chosen food into the add screen's selection.
        shadowOf(add).receiveResult(match.getIntent(), shadowOf(match).getResultCode(), shadowOf(match).getResultIntent());
        assertEquals("Banana, raw", add.getSelectedList().get(0).getName());

        // The code is posted together with its food; the wait ensures it is stored before scanning
        // again.
        SyncTestSupport.await("the code kept", () -> mSupport.requests.contains("POST /v2/food/"));
        scan(add, "4006381333931");
        SyncTestSupport.await("the food found", () -> firstResult(add) != null);
        // The second scan finds the matched food without opening the match screen.
        assertEquals("Banana, raw", firstResult(add));
        assertEquals(null, shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void builderOpensOnTheRecipeTabAndSavesTheTabShown() throws Exception {
        CaloriesManager.setBudgetCalorie(2200, mApplication);
        AddRecipeItemsActivity builder = builderFrom(addTo(openDiary(), 0));
        ViewPager tabs = (ViewPager) builder.findViewById(R.id.view_pager);
        // Page 0 is the food-item tab and page 1 the recipe tab.
        assertEquals(builder.getString(R.string.food_item), tabs.getAdapter().getPageTitle(0));
        assertEquals(builder.getString(R.string.recipe), tabs.getAdapter().getPageTitle(1));

        foodTab(builder, "Oat bar", "bar");
        // Saving the food tab moves on to the nutrition step.
        assertTrue(builder.getActiveFragment() instanceof NutritionCaloriesFragment);
        // It makes no recipe.
        assertTrue(recipes().isEmpty());
    }

    @Test
    public void budgetFollowsTheWeeklyRateLevelGenderAndUnits() throws Exception {
        // 10 kg x 80 + 6.25 cm x 180 - 5 x 30 years = 1775 kcal at rest, x 1.55 when active
        profile(Gender.MALE, UnitsType.METRIC);
        // The active multiplier gives 1775 x 1.55 = 2751.25, shown as 2751.
        assertEquals("keeping the weight", 2751, budget(0, "ACTIVE"));
        // Losing 0.5 kg a week takes about 551 kcal a day off 2751.
        assertEquals("losing 0.5 kg (1.1 lb) a week: 3500 kcal a pound", 2200, budget(-0.5f, "ACTIVE"));
        assertEquals("sedentary: x 1.2", 1579, budget(-0.5f, "SEDENTARY"));
        profile(Gender.FEMALE, UnitsType.METRIC);
        assertEquals("a woman: 161.5 kcal less at rest", 1949, budget(-0.5f, "ACTIVE"));
        profile(Gender.MALE, UnitsType.IMPERIAL);
        // In imperial units, 3500 kcal a pound over 7 days adds 500 a day: 2751.25 + 500 =
        // 3251.25, shown as 3251.
        assertEquals("gaining 1 lb a week", 3251, budget(1, "ACTIVE"));
    }
}
