package com.tellalio.android.argus.calories.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Barcode capture screen of the add-food flow (its orientation follows the device).
 */
public class ScanBarCodeActivity extends CaptureActivity {
}
