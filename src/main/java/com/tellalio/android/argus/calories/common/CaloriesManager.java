/*
 * Keeps a daily "consumedcalories" check-in whose "foods" property is a list of per-food maps, and
 * recomputes its nutrient totals whenever foods are added, edited or removed. Foods move between
 * FoodSearchData objects and plain maps through getMapFromLog and a Jackson JSON round trip.
 * getNutritionSummation scales each food's nutrients by serving weight and number of servings,
 * converting units with a table loaded once from the nutritionalInfo.json asset and cached in
 * nutritionData. updateCheckin appends new foods and editCheckin replaces or deletes one by
 * "remoteid"; both rewrite "nutrition", "foods", "calories" and the timestamp. Helpers also group
 * foods into meal buckets, store the calorie budget in preferences, format labels and show the
 * premium dialog.
 */
package com.tellalio.android.argus.calories.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.api.model.CaloriesInfoData;
import com.tellalio.android.argus.api.model.CaloriesNutritionModel;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CaloriesManager {

    private static final String LOG_TAG = CaloriesManager.class.getSimpleName();

    public static final int RESULT_CLOSE_ALL = 10001;

    /**
     * Keys for looking up totals in the maps given to formatCaloriesLabel; CALORIES matches the
     * "calories" key used in nutrition maps. These fields are not final, so other code can
     * reassign them.
     */
    public static String TOTAL_CALORIES = "totalCal";
    public static String CALORIES = "calories";
    public static String TOTAL_CARBS = "totalCarbs";
    public static String PROTEIN = "protein";
    public static String TOTAL_FAT = "totalFat";

    public static String CALORIES_UNIT = "1 serving";
    public static String CALORIES_WEIGHT = "1";
    public static String SELECTED_FOOD_ID = "selectedFoodId";
    public static String ITEMS = "items";
    public static String ITEM = "item";
    public static String EDIT_MODE_KEY = "EditMode";
    public static String OPENED_FROM_GOALS_KEY = "openedFromGoals";
    /**
     * Default serving weight and count of 1.0, used when a food lacks them, so its nutrient
     * amounts are counted unscaled.
     */
    public static Double SERVING_WEIGHT = 1.0;
    public static Double  NUMBER_OF_SERVINGS = 1.0;
    public static String SAVE = "save";

     public final static String LOG_TYPE_QUICK    = "quick";
    public final static String LOG_TYPE_FOOD     = "food";
    public final static String LOG_TYPE_RECIPE   = "recipe";

    public final static String MEAL_TYPE_BREAKFAST = "breakfast";
    public final static String MEAL_TYPE_LUNCH = "lunch";
    public final static String MEAL_TYPE_DINNER = "dinner";
    public final static String MEAL_TYPE_SNACK = "snack";

    /**
     * logsGroupByMealType creates one bucket for each of these four meal names and no others.
     */
    public final static String[] MEAL_ORDER = {MEAL_TYPE_BREAKFAST, MEAL_TYPE_LUNCH, MEAL_TYPE_DINNER, MEAL_TYPE_SNACK};

    public static final String CALORIES_GAIN_LOSE_WEIGHT = "calorie_gain_lose_weight";
    public static final String CALORIES_PER_WEEK = "calories_per_week";
    public static final String CALORIES_GOAL_ACTIVE = "calorie_goal_active";

    private static final String PREF_CALORIE ="calorie_preferences";
    public static final String PREF_BUDGET_CALORIES = "budget_calorie";

    public static final long DEFAULT_USER_AGE = 786240000000L;
    public static final double DEFAULT_USER_HEIGHT = 1.75;
    public static final double DEFAULT_USER_WEIGHT = 70;

    public static final String SHARED_PREFERENCES_CALORIES_WEIGHT = "Calories_Weight";

    /**
     * Lazily filled cache of the nutrition info table, shared by getCaloriesNutritionDataForKey
     * and set only when readNutritionData succeeds.
     */
    static CaloriesNutritionModel nutritionData;

    /**
     * Sums nutrients over all foods that have a nutrition map, keyed by nutrient name. Each food's
     * serving weight comes from servingSize, else from the first entry of servingSizes, else 1.0.
     * Nutrients found in the info table go through getCaloriesInfoData, and other keys are amount
     * × weight × servings. Example: a key with no table entry, amount 2, weight 50, servings 1.5
     * gives 150, which is added to any earlier total for that key.
     */
    public static HashMap<String,Double> getNutritionSummation(ArrayList<FoodSearchData> data){
        HashMap <String, Double> mapNutrition = new HashMap<>();
        for(FoodSearchData food : data){
            if(food.getNutrition() != null) {
                Double servingWeight = SERVING_WEIGHT;
                Double numberOfServings = NUMBER_OF_SERVINGS;

                if (food.getServingSize() != null) {
                    if (food.getServingSize().getServingWeight() != null) {
                        // An empty weight string becomes SERVING_WEIGHT.toString(), "1.0", so
                        // Double.valueOf still parses. Non-numeric text throws
                        // NumberFormatException.
                        servingWeight = Double.valueOf(food.getServingSize().getServingWeight().length() > 0 ? food.getServingSize().getServingWeight() : SERVING_WEIGHT.toString());
                    }
                } else {
                    if (food.getServingSizes() != null) {
                        // Only the first serving size is read. An empty list makes get(0) throw
                        // IndexOutOfBoundsException.
                        if (((ServingSizeData) food.getServingSizes().get(0)).getServingWeight() != null
                                && ((ServingSizeData) food.getServingSizes().get(0)).getServingWeight().length() > 0) {
                            servingWeight = Double.valueOf(((ServingSizeData) food.getServingSizes().get(0)).getServingWeight());
                        }
                    }
                }
                if (food.getNumberOfServings() != null) {
                    numberOfServings = food.getNumberOfServings();
                }

                // Works on a copy, so the puts below change neither the food's own nutrition map
                // nor its key set while iterating.
                HashMap<String,Double> dNutrition = new HashMap(food.getNutrition());
                for (String nutritionKey : dNutrition.keySet()) {
                    CaloriesInfoData nutritionInfo = getCaloriesNutritionDataForKey(nutritionKey);
                    if (nutritionInfo != null) {
                        Double returnValue = getCaloriesInfoData(nutritionInfo,dNutrition,nutritionKey,numberOfServings,servingWeight);
                        // Calories are rounded per food before summing. Example: 120.4 and 80.4
                        // give a total of 200, not 200.8.
                        if(nutritionKey.equalsIgnoreCase("calories")) {
                            returnValue = (double) Math.round(returnValue);
                        }
                        dNutrition.put(nutritionKey, returnValue);
                        if ( mapNutrition.get(nutritionKey) != null){
                            Double previous = mapNutrition.get(nutritionKey);
                            Double value = previous + returnValue;
                            mapNutrition.put(nutritionKey, value);
                        }else {
                            mapNutrition.put(nutritionKey, returnValue);
                        }
                    }else {

                            // Keys missing from the info table get linear scaling with no unit
                            // conversion.
                            Double amount = dNutrition.get(nutritionKey);
                           if (  mapNutrition.get(nutritionKey) != null) {
                               Double previous = mapNutrition.get(nutritionKey);
                               Double value = previous+(amount * servingWeight * numberOfServings);
                               mapNutrition.put(nutritionKey, value);
                           }else {
                               Double initialValue = (amount*servingWeight * numberOfServings);
                               mapNutrition.put(nutritionKey, initialValue);
                           }

                    }

                }

            }
        }
        return mapNutrition;
    }

    /**
     * Scales a nutrient amount by servings and serving weight, then by unit: ×1000 for "g",
     * ×1,000,000 for "mg", and for "%" divided by the drv value and ×100. Other units come back
     * unconverted. Example: amount 0.002, servings 2, weight 50, unit "g" gives 0.2 × 1000 = 200.
     * For "%", 10 with drv "20" gives 50. The key must be present in dNutrition, because a null
     * amount fails on unboxing.
     */
    public  static Double getCaloriesInfoData( CaloriesInfoData dFile, Map<String,Double> dNutrition, String mkey, Double numberOfServings, Double servingWeight){
        Double amount = dNutrition.get(mkey);
        Double x = amount * numberOfServings;
        x = x * servingWeight;
        if(dFile.getUnit().equalsIgnoreCase("g")){
            x = x*1000;
        } else if(dFile.getUnit().equalsIgnoreCase("mg")){
            x = x*1000000;
        } else if(dFile.getUnit().equalsIgnoreCase("%")){
            if(dFile.getDrv() != null) {
                Double dailyValue = Double.valueOf(dFile.getDrv());
                x = x / dailyValue * 100;
            }
        }
        return x;
    }

    /**
     * Reverse conversion of a single value with no serving scaling: "g" divides by 1000, "mg" by
     * 1,000,000, and "%" turns a percentage back into an amount as value/100 × drv. Example: 50
     * with drv 20 gives 10. The "g" test is separate from the mg/% chain, but a unit can match
     * only one branch.
     */
    public static Double getCaloriesInfoData(Double value, CaloriesInfoData map) {
        if(map.getUnit().equalsIgnoreCase("g") ){
            value= value/1000;
        }
        if(map.getUnit().equalsIgnoreCase("mg") ){
            value= value/1000000;
        }else if(map.getUnit().equalsIgnoreCase("%")){
            if(map.getDrv() != null) {
                double dailyValue = Double.valueOf(map.getDrv());
                value = (value / 100) * dailyValue;
            }
        }
        return value;
    }

    /**
     * Loads the info table on first use from the application context, then finds the key
     * case-insensitively by a linear scan. It returns null for keys not in the table, and
     * getNutritionSummation then scales those linearly.
     */
    static CaloriesInfoData getCaloriesNutritionDataForKey(String key){
        Map<String,CaloriesInfoData> map;
        if(nutritionData == null){
            nutritionData = readNutritionData(ApplicationContextProvider.getApplicationContext());
            map = nutritionData.getInfo();
        }
        else{
            map   =  nutritionData.getInfo();
        }
        for (String mapKey : map.keySet()) {
            if(mapKey.equalsIgnoreCase(key)) {
               return map.get(mapKey);
            }
        }
        return null;
    }

    /**
     * Parses the JSON asset into CaloriesNutritionModel with Jackson and caches it. On IOException
     * it logs and returns null, leaving the cache unchanged.
     */
    public static CaloriesNutritionModel readNutritionData(Context context){
        AssetManager assets = context.getAssets();
        CaloriesNutritionModel result = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            InputStream inputStream = assets.open("nutritionalInfo.json");
            result = mapper.readValue(inputStream, CaloriesNutritionModel.class);
            nutritionData = result;
        } catch (IOException e) {
            Log.e(LOG_TAG,"IOException while reading values from nutritionalInfo.json ", e);
        }
        return result;
    }

    /**
     * Leaves null values out, so the stored food map omits absent fields instead of holding nulls.
     */
    private static void setObjectIfNotNull(Map<String, Object> map, String key,
                                           Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public static final long countTimeStampInDays(long timestamp, TimeZone timeZone) {
        return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestamp, timeZone);
    }

    /**
     * Builds "prefix-dayCount" from the date's day count, so all logs on one day share the same
     * check-in remote id. It passes a null time zone to DateUtils.
     */
    public static String checkinRemoteIdForLogDate(Date date) {
        long days = countTimeStampInDays(date.getTime(), null);
        return APIObjectUtils.getDeviceSpecificRemoteIdPrefix() + "-" + days;
    }


    /**
     * Finds the stored food whose "remoteid" equals the log's, then replaces it with the log or
     * removes it if the log is marked deleted. After that it recomputes nutrition and calories
     * from every food. With no match, the food list stays as it was and only the totals and
     * timestamp are rewritten.
     */
    public static void editCheckin(CheckIn checkin, FoodSearchData log) {

        List<HashMap<String, Object>> list;
        if (checkin.containsProperty("foods")) {
            // A copy, so the check-in's stored list changes only through the setProperty call
            // below.
            list = new ArrayList<HashMap<String, Object>>(((List) checkin.getProperty("foods")));
        } else {
            list = new ArrayList<HashMap<String, Object>>();
        }
        int foundIndex = -1;
        FoodSearchData foodData;
        ObjectMapper mapper = new ObjectMapper();
        ArrayList<FoodSearchData>allData = new ArrayList<FoodSearchData> ();
        for (HashMap<String, Object> food : list) {
            try {
                String json = mapper.writeValueAsString(food);
                foodData = mapper.readValue(json, FoodSearchData.class);
                // allData must stay index-aligned with list for the set and remove at foundIndex.
                // A map that fails to parse is logged and left out of allData only.
                allData.add(foodData);

            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception while edit check in: ", e);
            }
            // Each stored entry is expected to carry "remoteid", since equals is called on the
            // stored value. The loop does not stop at a match.
            if (food.get("remoteid").equals(log.getRemoteId())) {
                // indexOf compares maps by equality, so it returns the first entry equal to this
                // one.
                foundIndex = list.indexOf(food);
            }
        }

        if (foundIndex >= 0) {
            if (log.getDeleted() == null || !log.getDeleted()) {
                // The edited log keeps the stored meal and remote id, so an edit cannot move the
                // food to another meal or change its identity.
                HashMap<String, Object> oldLog = list.get(foundIndex);
                if (oldLog.containsKey("meal")) {
                    log.setMeal(oldLog.get("meal").toString());
                }
                if (oldLog.containsKey("remoteid")) {
                    log.setRemoteId(oldLog.get("remoteid").toString());
                }

                allData.set(foundIndex,log);
                list.set(foundIndex, getMapFromLog(log));
            } else {
                // remove(int) removes by position, dropping the same food from both lists.
                list.remove(foundIndex);
                allData.remove(foundIndex);
            }
        }



        HashMap<String, Double> mapNutrition = CaloriesManager.getNutritionSummation(allData);

        // Drops "nutrition" when no remaining food contributes any nutrient, for example after the
        // last food is deleted.
        if (mapNutrition.size() < 1) {
            checkin.removeProperty("nutrition");
        } else {
            checkin.setProperty("nutrition", mapNutrition);
        }

        checkin.setProperty("foods", list);

        if (mapNutrition.containsKey("calories")) {
            checkin.setProperty("calories", mapNutrition.get("calories"));
        } else {
            // With no calories total this stores an Integer 0, while a computed total is a Double.
            checkin.setProperty("calories", 0);
        }

        // The stored timestamp becomes the result of DateUtils.resetToCurrentTime applied to the
        // check-in's own date, so every edit rewrites it.
        Date checkinDate = DateUtils.resetToCurrentTime(new Date(checkin.getTimeStamp()));
        checkin.setTimestamp(checkinDate.getTime());
    }


    /**
     * Converts stored food maps back to FoodSearchData through a JSON round trip. Entries that
     * fail to parse are logged and skipped, so the result can be shorter than the input.
     */
    public static ArrayList<FoodSearchData>  getArraylistFromLog(List<HashMap<String, Object>> list) {
        FoodSearchData foodData;
        ObjectMapper mapper = new ObjectMapper();
        ArrayList<FoodSearchData>allData = new ArrayList<FoodSearchData> ();
        for (HashMap<String, Object> food : list) {
            try {
                String json = mapper.writeValueAsString(food);
                foodData = mapper.readValue(json, FoodSearchData.class);
                allData.add(foodData);

            } catch (IOException e) {
                Log.e(LOG_TAG, "Exception while edit check in: ", e);
            }

        }
        return allData;
    }


    /**
     * Appends every food in logs to the check-in. The map key, lowercased, becomes each food's
     * meal, and each food gets a newly generated remote id. Existing foods are then re-summed
     * together with the new ones. The remote id is set only on the stored map, not on the
     * FoodSearchData used for summation.
     */
    public static void updateCheckin(CheckIn checkin, HashMap<String,ArrayList<FoodSearchData>> logs,Date now) {

        List<HashMap<String, Object>> list;
        if (checkin.containsProperty("foods")) {
            list = new ArrayList<HashMap<String, Object>>(((List) checkin.getProperty("foods")));
        } else {
            list = new ArrayList<HashMap<String, Object>>();
        }

        ArrayList<FoodSearchData> allData = getArraylistFromLog(list);
        for (String key : logs.keySet()) {
            String meal = key.toLowerCase();
            HashMap<String, Object> log ;
            ArrayList<FoodSearchData> meals = logs.get(key);
            // Empty meal lists add nothing. Unlike editCheckin, "nutrition" is set here even when
            // the sum is empty.
            if (meals.size()>0)  {
                for(FoodSearchData mealData : meals){
                    log = getMapFromLog(mealData);
                    log.put("meal", meal);
                    log.put("remoteid", APIObjectUtils.generateNewRemoteId());
                    list.add(log);
                    allData.add(mealData);
                }
            }
        }


        HashMap<String, Double> mapNutrition = CaloriesManager.getNutritionSummation(allData);
        checkin.setProperty("nutrition", mapNutrition);
        checkin.setProperty("foods", list);
        if (mapNutrition.containsKey("calories")) {
            checkin.setProperty("calories", mapNutrition.get("calories"));
        } else {
            checkin.setProperty("calories", 0);
        }
        Date checkinDate = DateUtils.resetToCurrentTime(new Date(checkin.getTimeStamp()));

        checkin.setTimestamp(checkinDate.getTime());
        // The note holds the updated check-in time as text, such as "Mar/05/2024 14:30".
        checkin.setNote(DateUtils.getFormatedDateString(checkinDate, "MMM/dd/yyyy HH:mm"));

    }


    /**
     * Creates a "consumedcalories" check-in whose remote id comes from the date's day count, so
     * each day maps to one check-in id. Its timestamp is the given date.
     */
    public static CheckIn createCheckinForFood(Date date){
        CheckIn chk = new CheckIn("consumedcalories");
        chk.setProperty("remoteid",checkinRemoteIdForLogDate(date));
        chk.setTimestamp(date.getTime());
        return chk;
    }



    /**
     * Flattens a food into the map form stored in the check-in's "foods" list, skipping null
     * fields. "parent_id" is written first from getId and overwritten by getParentId when that is
     * non-null, so it falls back to the id.
     */
    public static HashMap<String, Object> getMapFromLog(FoodSearchData mealData) {
        HashMap<String, Object> log = new HashMap<String, Object>();


        CaloriesManager.setObjectIfNotNull(log,"id" ,mealData.getId());
        CaloriesManager.setObjectIfNotNull(log,"parent_id" ,mealData.getId());
        CaloriesManager.setObjectIfNotNull(log,"parent_id" ,mealData.getParentId());
        CaloriesManager.setObjectIfNotNull(log, "name", mealData.getName());
        CaloriesManager.setObjectIfNotNull(log, "brand", mealData.getBrand());
        CaloriesManager.setObjectIfNotNull(log,"type" , mealData.getType());
        CaloriesManager.setObjectIfNotNull(log,"important" ,mealData.getImportant());
        CaloriesManager.setObjectIfNotNull(log,"numberOfServings" ,mealData.getNumberOfServings());

        CaloriesManager.setObjectIfNotNull(log,"servingSize" ,mealData.getServingSize());
        // A food without a serving count is stored with Integer 1, so later parsing always finds a
        // value.
        if (log.containsKey("numberOfServings") == false) {
            log.put("numberOfServings", 1);
        }
        CaloriesManager.setObjectIfNotNull(log, "nutrition", mealData.getNutrition());
        CaloriesManager.setObjectIfNotNull(log, "meal", mealData.getMeal());
        CaloriesManager.setObjectIfNotNull(log, "remoteid", mealData.getRemoteId());

        return log;
    }


    /**
     * Returns one bucket per MEAL_ORDER meal, each with its foods and an integer calorie total,
     * even when the check-in is null or has no foods. Each stored entry's meal must be one of
     * those four names, because its bucket is looked up directly.
     */
    public static HashMap<String,CaloriesCheckInDataModel> logsGroupByMealType(CheckIn checkin) {
        HashMap<String, CaloriesCheckInDataModel> mapReturn = new HashMap<String, CaloriesCheckInDataModel>();

        for (String meal : MEAL_ORDER){
            CaloriesCheckInDataModel data = new CaloriesCheckInDataModel();
            data.setData(new ArrayList<FoodSearchData>());
            data.setTotalCal(0);
            mapReturn.put(meal, data);
        }
        if (checkin != null &&  checkin.containsProperty("foods")) {
           ArrayList<HashMap<String, Object>> foods =  (ArrayList<HashMap<String, Object>>) checkin.getProperty("foods");
            FoodSearchData foodData;
            ObjectMapper mapper = new ObjectMapper();
            for (HashMap<String, Object> data : foods) {
                foodData = null;
                try {
                    String json = mapper.writeValueAsString(data);
                    foodData = mapper.readValue(json, FoodSearchData.class);
                } catch (IOException e) {
                    Log.e(LOG_TAG,"IOexception while logsGroupByMealType ",e);
                }
                Map<String, Double> mapNutrition = foodData.getNutrition();
                Double cal = 0.0;
                // A food adds calories only if its nutrition has "calories" and its stored map has
                // "servingSize". Otherwise it is listed with 0. Example: calories 0.52, weight
                // 100, servings 1.5 gives rint(78.0) = 78.
                if (mapNutrition!= null && mapNutrition.containsKey("calories")  && data.containsKey("servingSize")) {
                    Double servingWeight = Double.parseDouble(foodData.getServingSize().getServingWeight() == null || foodData.getServingSize().getServingWeight().length() == 0 ?  SERVING_WEIGHT.toString():  foodData.getServingSize().getServingWeight() );
                    // A negative parsed weight falls back to 1.0, while zero is kept.
                    if (servingWeight < 0) {
                        servingWeight = SERVING_WEIGHT;
                    }

                    Double ns = foodData.getNumberOfServings();
                    Double calories = (Double) mapNutrition.get("calories");
                    cal = Math.rint(calories*servingWeight*ns);
                }
                CaloriesCheckInDataModel mapData =  mapReturn.get(foodData.getMeal());
                // Builds a new list with the food appended and sets it back, rather than adding to
                // the list held by the bucket.
                ArrayList<FoodSearchData> foodList = new ArrayList<FoodSearchData> (mapData.getData() );
                foodList.add(foodData);
                mapData.setData(foodList);
                int totalCal = mapData.getTotalCal();
                // Compound assignment narrows the double sum to int. cal is already whole from
                // rint, so nothing is lost below int range.
                totalCal += cal;
                mapData.setTotalCal(totalCal);
            }

        }
        return mapReturn;

    }


    /**
     * Returns 0 when no budget has been saved.
     */
    public static  Integer getBudgetCalorie(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(
                PREF_CALORIE, Context.MODE_PRIVATE);
        int caloriesBudgetValue = prefs.getInt(PREF_BUDGET_CALORIES, 0); //0 is the default value
        return caloriesBudgetValue;
    }
    /**
     * apply writes asynchronously, and a null calorie fails when unboxed for putInt.
     */
    public static void setBudgetCalorie(Integer calorie, Context c) {
        SharedPreferences prefs = c.getSharedPreferences(
                PREF_CALORIE, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREF_BUDGET_CALORIES, calorie).apply();
    }


    /**
     * Calories are shown with no decimals and the other three with at most one. The same formatter
     * is reused, so the digit limit must change before the later labels. Example: 1234.56 calories
     * shows "1,235 " in a grouping locale, and carbs 12.34 shows "12.3 g".
     */
    public static void formatCaloriesLabel(Map<String, Double> mealDictionary, TextView lblTotalCalories, TextView lblTotalCarbs, TextView lblTotalFats, TextView lblTotalProteins) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        setLabel(mealDictionary, nf, lblTotalCalories, CALORIES);
        nf.setMaximumFractionDigits(1);
        setLabel(mealDictionary, nf, lblTotalCarbs, TOTAL_CARBS);
        setLabel(mealDictionary, nf, lblTotalFats, TOTAL_FAT);
        setLabel(mealDictionary, nf, lblTotalProteins, PROTEIN);
    }

    /**
     * A missing key shows "-". Calories get a trailing space and no unit, and every other key gets
     * " g".
     */
    public static void setLabel(Map<String, Double> mealDictionary, NumberFormat nf, TextView textView, String key) {
        if (mealDictionary.get(key) != null) {
            Double value = mealDictionary.get(key);
            if (key.equalsIgnoreCase(CALORIES)) {
                textView.setText(String.format("%s ", nf.format(value)));
            } else {
                textView.setText(String.format("%s g", nf.format(value)));
            }
        } else {
            textView.setText("-");
        }
    }


    /**
     * Colors the hint white from the platform palette and the typed text from the app's white,
     * then changes the private TextView cursor field by reflection. Any reflection failure is only
     * logged, and the colors stay applied.
     */
    public static void shorSearchViewCursor(SearchView searchView, Context context){
        int searchTextId = R.id.search_src_text;
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(searchTextId);
        searchAutoComplete.setHintTextColor(ContextCompat.getColor(context, android.R.color.white));
        searchAutoComplete.setTextColor(ContextCompat.getColor(context, R.color.white));
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchAutoComplete, 0); //This sets the cursor resource ID to 0 or @null which will make it visible on white background
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception ", e);
        }
    }


    /**
     * Shows a dialog with a close button that cancels it and a premium button. The premium button
     * logs an event tagged with className and "0", then opens the purchase screen. The context
     * must be able to host a dialog.
     */
    public static void showAlertDialog(String title, String message, Context context, String className) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.get_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        com.tellalio.android.argus.premium.AssetManager.logEvent(context, className, "0");
                        PremiumPurchaseActivity.start(context);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
