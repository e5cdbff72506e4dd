/*
 * Starts a barcode scan as soon as its view is created. It first asks for the camera permission,
 * with a rationale, and opens the ZXing scanner only once that permission is granted. The scanner
 * uses a custom capture activity and reads only one-dimensional barcode formats. The soft keyboard
 * is hidden, and the view comes from the base fragment.
 */
package com.tellalio.android.argus.calories.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.activity.ScanBarCodeActivity;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.google.zxing.integration.android.IntentIntegrator;

public class SearchBarCodeFragment extends BaseFragment {

    private static final String LOG_TAG = SearchBarCodeFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, so recreating the view, for example after rotation, asks
        // for a scan again.
        scanBarcode();
        getParent().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void scanBarcode() {
        // The rationale message and title resources are passed along with the camera request. A
        // denial leads to no action.
        PermissionsHandler.withContextOf(this)
                .tryToObtain(
                        Permission.CAMERA,
                        Permission.CAMERA.behavingAsUsual().withRationale(R.string.permission_rationale_message_barcode, R.string.permission_rationale_title_barcode),
                        new IfGrantedThen() {
                            @Override
                            public void run() {
                                openBarcodeScanner();
                            }
                        },
                        IfNotGrantedThen.DO_NOTHING);
    }

    private void openBarcodeScanner() {
        // The integrator is bound to the parent activity, so the scan result goes back to that
        // activity rather than to this fragment.
        IntentIntegrator integrator = new IntentIntegrator(getParent());
        integrator.setCaptureActivity(ScanBarCodeActivity.class);
        // An unlocked orientation lets the capture screen rotate with the device.
        integrator.setOrientationLocked(false);
        // Restricts decoding to one-dimensional formats such as EAN and UPC product codes.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }
}
