/*
 * Hosts a fragment stack in a full-height container, with a save button and a hidden progress bar
 * below it. RecipesItemFragment is pushed as the root only on first creation; after recreation the
 * fragment manager restores what was shown. A save tap is handed to the active fragment when it
 * implements OnSaveListener, which receives the button and the progress bar; otherwise the tap
 * does nothing.
 */
package com.tellalio.android.argus.calories.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.calories.fragment.OnSaveListener;
import com.tellalio.android.argus.calories.fragment.RecipesItemFragment;

/**
 * Creates an own food or a recipe (optionally from the foods in the "data" DataWrapper); the shown
 * step saves on the save button and returns the result as "data".
 */
public class AddRecipeItemsActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_woroutplan);
        // Height 0 with weight 1 gives the container all the space above the button and progress
        // bar.
        layout.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        final Button save = new Button(this);
        save.setText(R.string.layout_save);
        final ProgressBar progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        layout.addView(save);
        layout.addView(progress);
        setContentView(layout);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment active = getActiveFragment();
                if (active instanceof OnSaveListener) {
                    ((OnSaveListener) active).save(save, progress);
                }
            }
        });
        if (savedInstanceState == null) {
            push(RecipesItemFragment.newInstance());
        }
    }
}
