/*
 * Hosts a GoalsFragment in the shared single-fragment layout: start launches the screen with no
 * extras, and onCreate adds the fragment and sets up the toolbar. The toolbar gets a back arrow,
 * tinted text and icons, a hidden progress bar and a centered title from a string resource. The
 * layout and toolbar setup match GoalSettingActivity, except that the title here is fixed.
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
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;

public class GoalsActivity extends AppCompatActivity {

    public static void start(Context context){
        Intent starter = new Intent(context, GoalsActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.activity_with_fragment_container, GoalsFragment.newInstance());
        // Commits without throwing if the state was already saved; the replacement may then be
        // lost if the state is restored.
        ft.commitAllowingStateLoss();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is only triggered while the activity is not finishing.
                if (ContextUtils.isNotFinishing(GoalsActivity.this)) {
                    onBackPressed();
                }
            }
        });
        int color = ContextCompat.getColor(this, R.color.newsfeed_clickable_string);
        ColorUtils.setToolbarTextAndIconColors(toolbar, color);

        View progressBar = toolbar.findViewById(R.id.activity_with_fragment_progressbar);
        progressBar.setVisibility(View.INVISIBLE);

        // The title view is looked up inside the toolbar and always gets the same string,
        // centered.
        TextView title = (TextView) toolbar.findViewById(R.id.activity_with_fragment_toolbar_textview);
        title.setText(getString(R.string.goals_toolbar_textview_text));
        title.setGravity(Gravity.CENTER);
    }
}
