/*
 * Hosts the goal-editing screen for one activity type and subtype. start packs both strings into
 * the launch intent, and onCreate reads them back and hands them to a GoalSettingFragment placed
 * in the shared single-fragment layout. It then styles the toolbar with a back arrow, tinted text
 * and icons, and a hidden progress bar. The toolbar title is set from the same activity-definition
 * lookup the fragment performs, but only when a definition with a goal is found; otherwise the
 * layout's own title text stays.
 */
package com.tellalio.android.argus.goals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;

public class GoalSettingActivity extends AppCompatActivity {

    /**
     * Extra keys are read back only by onCreate below; the fragment keeps its own keys with the
     * same values for its arguments bundle.
     */
    private static final String ACTIVITY_TYPE_EXTRA_KEY = "ACTIVITY_TYPE_EXTRA_KEY";
    private static final String ACTIVITY_SUBTYPE_EXTRA_KEY = "ACTIVITY_SUBTYPE_EXTRA_KEY";

    public static void start(Context context, String activityType, String activitySubtype){
        Intent starter = new Intent(context, GoalSettingActivity.class);
        starter.putExtra(ACTIVITY_TYPE_EXTRA_KEY, activityType);
        starter.putExtra(ACTIVITY_SUBTYPE_EXTRA_KEY, activitySubtype);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        String activityType = getIntent().getStringExtra(ACTIVITY_TYPE_EXTRA_KEY);
        String activitySubtype = getIntent().getStringExtra(ACTIVITY_SUBTYPE_EXTRA_KEY);
        // The fragment receives the raw type and subtype and resolves the activity definition
        // itself, so both screens must agree on these two strings.
        ft.replace(R.id.activity_with_fragment_container, GoalSettingFragment.newInstance(activityType, activitySubtype));
        // Commits without throwing if the activity state was already saved; the replacement may
        // then be lost if the state is restored.
        ft.commitAllowingStateLoss();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        int color = ContextCompat.getColor(this, R.color.newsfeed_clickable_string);
        ColorUtils.setToolbarTextAndIconColors(toolbar, color);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is only triggered while the activity is still alive and not finishing, so a
                // late tap does nothing.
                if (!ContextUtils.isGoneOrFinishing(GoalSettingActivity.this)) {
                    onBackPressed();
                }
            }
        });

        View progressBar = toolbar.findViewById(R.id.activity_with_fragment_progressbar);
        progressBar.setVisibility(View.INVISIBLE);

        final ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(activityType, activitySubtype);
        // Both the definition and its goal are needed for a title; if either is null the toolbar
        // text is left as the layout defines it.
        if (activityDefinition != null && activityDefinition.getGoal() != null) {
            TextView toolbarText = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
            toolbarText.setText(activityDefinition.getGoal().getTitle());
            toolbarText.setGravity(Gravity.CENTER);
        }
    }
}
