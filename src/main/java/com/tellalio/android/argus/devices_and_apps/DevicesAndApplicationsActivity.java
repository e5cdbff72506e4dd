/*
 * Shows the devices-and-applications screen, which hosts a fragment from the layout. onCreate sets
 * the toolbar title, puts in a tinted back arrow that acts like the back key, and makes the status
 * bar black. onActivityResult hands each result to that fragment before calling super.
 */
package com.tellalio.android.argus.devices_and_apps;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;

public class DevicesAndApplicationsActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_and_applications);
        final TextView toolbarTitleView = (TextView) findViewById(R.id.toolbar_text_view_title);
        final Toolbar toolbarView = (Toolbar) findViewById(R.id.toolbar_main);

        toolbarTitleView.setText(R.string.activity_title_devices_and_applications);
        setSupportActionBar(toolbarView);
        final TintDrawableHelper drawableHelper = new TintDrawableHelper(this);
        final int tintColor = ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color);
        // Both colour arguments are given the same toolbar text colour, so the arrow is drawn in
        // that one colour.
        final Drawable drawable = drawableHelper.getControlDrawable(tintColor, tintColor, null, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbarView.setNavigationIcon(drawable);
        // Tapping the arrow calls onBackPressed, so it behaves like the system back key.
        toolbarView.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The status bar is set to black here, no matter what the theme says.
        ColorUtils.setStatusBarColor(this, Color.BLACK);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment is looked up by its layout id. If it is not found, only super handles the
        // result.
        DevicesAndApplicationsFragment fragment = (DevicesAndApplicationsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_devices_and_application);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
