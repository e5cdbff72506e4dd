/*
 * Routes calorie deep links to a screen and returns true only when it starts an activity. An
 * app-scheme URI with authority "checkins", path "/add" and type "consumedcalories" opens either
 * goal-weight setup or the nutrition screen, but only if the activity definitions provider knows
 * that type and subtype. Separately, a URI equal to DeepLinkUtils.URI_CALORIES_SETUP always opens
 * goal-weight setup.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.calories.activity.NutritionActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;

public class SetupCaloriesUriHandler implements UriHandler {
  private static final String LOG_TAG = "SetupCaloriesUriHandler";

  private static final String SLASH_PATH_ADD = "/add";

  @Override
  public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
    boolean rv = false;
    // The else-if below runs only when this test fails. An app-scheme "checkins" URI with a
    // different path or type returns false and never reaches the setup check.
    if (DeepLinkUtils.isAppScheme(uri) && "checkins".equalsIgnoreCase(uri.getAuthority())) {
      if (SLASH_PATH_ADD.equalsIgnoreCase(uri.getPath())) {
        final String type = uri.getQueryParameter("type");
        final String subtype = uri.getQueryParameter("subtype");
        // Any other type, or a missing one, returns false without logging.
        if (type != null && "consumedcalories".equals(type)) {
          ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance()
              .getActivityForType(type, subtype);
          // A null definition for this type and subtype is logged as an error and returns false.
          if (activityDefinition != null) {
            // Without a calorie budget the user has to set up a goal weight first
            Class clz = CaloriesManager.getBudgetCalorie(context).intValue() < 1
                ? GoalWeightSetupActivity.class
                : NutritionActivity.class;
            // The original deep link is set as the intent data, so the started screen gets its
            // query parameters.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, clz);
            ContextUtils.startActivity(context, intent, options);
            rv = true;
          } else {
            Log.e(LOG_TAG, "ActivityDefinition not found for type \"" + type + "\" and subtype \""
                + subtype + "\"!");
          }
        }
      }
    } else if(DeepLinkUtils.URI_CALORIES_SETUP.equals(uri)) {
      // Matched by Uri equality on the whole URI, so added query parameters give no match.
      Intent intent = new Intent(context, GoalWeightSetupActivity.class);
      ContextUtils.startActivity(context, intent, options);
      rv = true;
    }

    return rv;
  }
}
