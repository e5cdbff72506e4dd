/*
 * Shows the available value layouts of the recording screen as a list of captions and returns the
 * chosen layout id under "REQUEST_CUSTOM_GPS_SCREEN_LAYOUT_ID". The activity definition arrives as
 * a parcelable extra. The list holds exactly one layout, built by CustomGpsLayoutManager with
 * default units. Each caption joins its elements' descriptions with a middle dot.
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UnitsType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick the value layout of the recording screen; answers the layout id.
 */
public class SelectCustomGpsScreensActivity extends Activity {
    private static final String EXTRA_ACTIVITY_DEFINITION = "ACTIVITY DEFINITION";

    public static void startActivityFoResult(Activity activity, ActivityDefinition activityDefinition) {
        Intent intent = new Intent(activity, SelectCustomGpsScreensActivity.class);
        intent.putExtra(EXTRA_ACTIVITY_DEFINITION, (Parcelable) activityDefinition);
        // The caller receives the result with request code 5822.
        activity.startActivityForResult(intent, 5822);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The definition may be null; the layout manager then treats the subtype as empty and
        // picks pace.
        ActivityDefinition definition = getIntent().getParcelableExtra(EXTRA_ACTIVITY_DEFINITION);
        // Only one layout is offered, built with the default unit system.
        final List<GpsLayoutDescriptor> layouts = Collections.singletonList(
                CustomGpsLayoutManager.getInstance().getLayoutDescriptor(definition, UnitsType.DEFAULT));
        ArrayList<String> captions = new ArrayList<>();
        for (GpsLayoutDescriptor layout : layouts) {
            ArrayList<String> names = new ArrayList<>();
            for (GpsTextViewHolderElement element : layout.getElements()) {
                names.add(element.getDescription());
            }
            // One caption per layout, for example the duration, distance and pace captions joined
            // by " · ".
            captions.add(TextUtils.join(" \u00B7 ", names));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, captions));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Captions and layouts share positions, so the clicked row indexes the layout list
                // directly.
                setResult(RESULT_OK, new Intent().putExtra("REQUEST_CUSTOM_GPS_SCREEN_LAYOUT_ID", layouts.get(position).getLayoutId()));
                finish();
            }
        });
        setContentView(listView);
    }
}
