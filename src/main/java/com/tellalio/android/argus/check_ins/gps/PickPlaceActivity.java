/*
 * Lets the user name the current position and returns it as a TaggablePlace. onCreate reads the
 * newest last-known location once. It enables Done only when a location exists, and on a non-blank
 * name builds a name and latitude/longitude map. The shared object mapper converts that map to a
 * TaggablePlace, which is returned under "TAGGED_LOCATION_KEY".
 */
package com.tellalio.android.argus.check_ins.gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.TaggablePlace;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags the user's current position with a name; answers a TaggablePlace under "TAGGED_LOCATION_KEY".
 */
public class PickPlaceActivity extends Activity {
    private static final String EXTRA_NAME = "NAME";

    /** @param name the name to start with, or null */
    public static void start(Fragment fragment, String name) {
        Intent intent = new Intent(fragment.getActivity(), PickPlaceActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        // The result comes back to the fragment under request code 1.
        fragment.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location is fetched once, when the screen is created, and is not updated while it is
        // open.
        final Location location = lastKnownLocation();
        final EditText nameView = new EditText(this);
        nameView.setText(getIntent().getStringExtra(EXTRA_NAME));
        Button doneButton = new Button(this);
        doneButton.setText(R.string.layout_done);
        // Done stays disabled without a location, so the click handler never reads a null
        // location.
        doneButton.setEnabled(location != null);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameView.getText().toString().trim();
                // A name that is blank after trimming does nothing, and the screen stays open.
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                HashMap<String, Double> position = new HashMap<>();
                position.put("latitude", location.getLatitude());
                position.put("longitude", location.getLongitude());
                Map<String, Object> place = new HashMap<>();
                place.put("name", name);
                place.put("location", position);
                // The mapper turns the name and nested latitude/longitude map into a
                // TaggablePlace, so the keys must match that type's properties.
                TaggablePlace taggablePlace = ObjectMapperProvider.getSharedJsonInstance().convertValue(place, TaggablePlace.class);
                // The cast selects the Parcelable overload of putExtra.
                setResult(RESULT_OK, new Intent().putExtra("TAGGED_LOCATION_KEY", (Parcelable) taggablePlace));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameView);
        layout.addView(doneButton);
        setContentView(layout);
    }

    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are scanned, and the fix with the latest time wins. For example,
        // gps at time 100 and network at 150 gives the network fix.
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // A missing permission ends the scan early and returns the best fix found so far,
                // possibly null.
                return best;
            }
        }
        return best;
    }
}
