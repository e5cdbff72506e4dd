/*
 * Fills the options list with five text rows once the view exists, one row per capability. Each
 * row's value reads available or not available, and the same flag enables or disables the row. The
 * sensor, flash and GPS rows ask the package manager for system features, while the last row
 * checks whether a package is installed.
 */
package com.tellalio.android.argus.devices_and_apps;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.OptionsFragment;

/**
 * Lists the sensors of this device and the applications the app tracks with, and whether each is available.
 */
public class DevicesAndApplicationsFragment extends OptionsFragment {

    /**
     * The package whose presence the last row reports.
     */
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PackageManager packageManager = getActivity().getPackageManager();
        // Either kind of step sensor counts, so a device with only a counter or only a detector
        // shows available.
        addRow(0, R.string.devices_and_applications_step_sensor,
                packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)
                        || packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
        // Ids 0 to 4 are distinct, so each call adds a new row; reusing an id would replace that
        // row in place.
        addRow(1, R.string.devices_and_applications_motion_sensor,
                packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
        addRow(2, R.string.devices_and_applications_camera_flash,
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
        addRow(3, R.string.devices_and_applications_gps,
                packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
        addRow(4, R.string.devices_and_applications_google_play_services, isInstalled(packageManager, GOOGLE_PLAY_SERVICES_PACKAGE));
    }

    private void addRow(int optionId, int titleId, boolean available) {
        // The availability flag is also the row's enabled state, so unavailable rows show
        // disabled. No launch uri is given, so the rows cannot be tapped.
        addOptionWithTextValue(optionId, available, getText(titleId), getText(available
                ? R.string.devices_and_applications_available : R.string.devices_and_applications_not_available), null);
    }

    private static boolean isInstalled(PackageManager packageManager, String packageName) {
        try {
            // Flags 0 asks for the basic package info. Only whether the lookup succeeds matters,
            // so the result is dropped.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
