/*
 * Shows a check-in's map full screen. It reads map type, activity type, subtype and an optional
 * route file path from the launch extras, or from saved state after recreation. It then builds a
 * MapContainer with the matching activity definition and attaches the map fragment. A toggle
 * switches between normal and satellite map types. onSaveInstanceState writes the same keys back,
 * so a recreated activity rebuilds the same view.
 */
package com.tellalio.android.argus.check_ins;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.tellalio.android.argus.MapContainer;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.view.FillingView;
import com.google.android.gms.maps.GoogleMap;

public class FullScreenMapActivity extends AppCompatActivity{
    /**
     * The same keys serve the launch intent and the saved-state bundle, so onCreate parses both
     * alike.
     */
    public static final String INTENT_EXTRA_KEY_MAP_FILE_PATH = "MapFilePath";
    public static final String INTENT_EXTRA_KEY_MAP_TYPE = "MapType";
    public static final String INTENT_EXTRA_KEY_TYPE = "Type";
    public static final String INTENT_EXTRA_KEY_SUBTYPE = "Subtype";

    private static final String LOG_TAG = FullScreenMapActivity.class.getSimpleName();

    private MapContainer mMapContainer;

    private FillingView mToolbar;

    private ToggleButton mMapTypeToggleButton;

    private String mType;
    private String mSubtype;
    private ActivityDefinition mActivityDefinition;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_sceen_map);
        mToolbar = (FillingView) findViewById(R.id.toolbar_main);
        mMapTypeToggleButton = (ToggleButton) findViewById(R.id.toggle_button_map_type_view);
        Bundle extras;
        // Saved state wins over the launch intent, so a map type the user toggled and the re-saved
        // route survive recreation.
        if (savedInstanceState != null) {
            extras = savedInstanceState;

        } else {
            extras = getIntent().getExtras();
        }
        // Without extras the activity finishes before any map or listener is set up.
        if (extras == null) {
            finish();
        } else {

            int mapType = extras.getInt(INTENT_EXTRA_KEY_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
            // When absent, type defaults to "activity" and subtype to "running"; the map type
            // defaults to normal.
            mType = extras.getString(INTENT_EXTRA_KEY_TYPE, "activity");
            mSubtype = extras.getString(INTENT_EXTRA_KEY_SUBTYPE, "running");
            mActivityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(mType, mSubtype);
            String mapFilePath = extras.getString(INTENT_EXTRA_KEY_MAP_FILE_PATH, null);
            mMapContainer = MapContainer.newInstance();
            mMapContainer.setActivityDefinition(mActivityDefinition);
            // The route file is optional; without it the map is attached with no loaded path.
            if (null != mapFilePath) {
                mMapContainer.readMapPathFromFile(mapFilePath);
            }
            // This runs after the definition and path are set on the container, so the attached
            // map can use both.
            mMapContainer.attachMapFragment(mapType, getSupportFragmentManager(),false);

            initBackArrow();
            initColorTheme();
            TintDrawableHelper mTintDrawableHelper=new TintDrawableHelper(this);
            // The activity's icon color is passed for both color arguments of the control
            // drawable.
            Drawable mapTypeToggleDrawable=mTintDrawableHelper.getControlDrawable(null,mActivityDefinition.getIconColor(),mActivityDefinition.getIconColor(), R.drawable.button_mask_with_shadows, PorterDuff.Mode.MULTIPLY);
            ViewUtils.setBackground(mMapTypeToggleButton, mapTypeToggleDrawable);
            // Set before the listener is registered, so restoring, say, MAP_TYPE_SATELLITE checks
            // the toggle without calling setMapType.
            mMapTypeToggleButton.setChecked(mapType == GoogleMap.MAP_TYPE_SATELLITE);
            mMapTypeToggleButton.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Checked maps to satellite and unchecked to normal;
                            // onSaveInstanceState uses the same mapping.
                            mMapContainer.setMapType(isChecked ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
                        }
                    }
            );
        }

    }

    private void initColorTheme(){
        mToolbar.setBackgroundColor( DetailsBackgroundColorResolver.getBackgroundColor(mActivityDefinition));
        // Overrides the color set just above, so the background ends transparent while the toolbar
        // color comes from setColor.
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        mToolbar.setColor(DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));
        // Sets the status bar from the definition's Lollipop status bar color and its toolbar
        // color, then turns toolbar text and icons white.
        ColorUtils.setStatusBarColor(this,DetailsBackgroundColorResolver.getStatusBarColorForLollipop(mActivityDefinition),DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));
        ColorUtils.setToolbarTextAndIconColors(mToolbar,Color.WHITE);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path string returned by saveMapPathToFile goes into the bundle; onCreate reads
        // the route back with readMapPathFromFile.
        outState.putString(INTENT_EXTRA_KEY_MAP_FILE_PATH, mMapContainer.saveMapPathToFile());
        outState.putString(INTENT_EXTRA_KEY_TYPE, mType);
        outState.putString(INTENT_EXTRA_KEY_SUBTYPE, mSubtype);
        // The map type is taken from the toggle's state rather than queried from the container.
        outState.putInt(INTENT_EXTRA_KEY_MAP_TYPE, mMapTypeToggleButton.isChecked() ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }
    private void initBackArrow() {
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The toolbar back arrow acts the same as the system back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
