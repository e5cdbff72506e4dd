/*
 * Shows the consumed-calories diary. onCreate pushes ConsumedCaloriesDiaryFragment, colors the
 * toolbar and status bar with the calories colors, and wires a back arrow and an edit menu item
 * that opens GoalWeightSetupActivity. As a TransparentViewStateManager, the activity lets callers
 * change the visibility of a transparent overlay layout through showTransparentView.
 */
package com.tellalio.android.argus.calories.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.common.TransparentViewStateManager;
import com.tellalio.android.argus.calories.fragment.ConsumedCaloriesDiaryFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;

public class NutritionActivity extends BaseFragmentActivity implements TransparentViewStateManager {
    private static final String LOG_TAG = NutritionActivity.class.getSimpleName();
    private FillingView mToolbar;
    private View mTransparentView;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Keeps the soft keyboard hidden when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_calories_resolver);

        ConsumedCaloriesDiaryFragment lRoot = ConsumedCaloriesDiaryFragment.newInstance();
        push(lRoot);
        mTransparentView = findViewById(R.id.transparentLayout);

        TextView lTextView = (TextView) findViewById(R.id.activity_with_fragment_toolbar_textview);
        initBackArrow();

        mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.calories_color));
        ColorUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.calories_statusbar_color), ContextCompat.getColor(this, R.color.calories_color));
        // The title view was looked up earlier, but its text is set here, after the toolbar is
        // styled.
        lTextView.setText(getString(R.string.consumed_calories));
        mToolbar.inflateMenu(R.menu.calories_edit_menu);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_edit_calories_goal:
                        GoalWeightSetupActivity.start(NutritionActivity.this, true, false);
                        break;
                }
                // Returns false whether or not the edit item was handled, so no click is reported
                // as consumed.
                return false;
            }
        });

        // Runs after inflateMenu, so the menu items are already in the toolbar when the white
        // color is applied.
        ColorUtils.setToolbarTextAndIconColors(mToolbar, Color.WHITE);

    }


    private void initBackArrow(){
        CenteredCustomFontView arrow = (CenteredCustomFontView) findViewById(R.id.toolbar_back_arrow);
        // The arrow glyph is the "arrow_left" entry of the icon map, shown as the view's text.
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left").toString());
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void showTransparentView(int visible) {
        mTransparentView.setVisibility(visible);
    }
}
