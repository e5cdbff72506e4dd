/*
 * Shows a static help dialog about drink gestures, opened only through createAndShow.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.argus.R;

/**
 * Explains the drink gestures: swipe up adds a drink, swipe down removes the last one.
 */
public class DrinkFlingHelperDialogFragment extends DialogFragment {

    private static final String TAG = "DrinkFlingHelperDialog";

    public static void createAndShow(FragmentManager fragmentManager) {
        // Looking up the tag first prevents a second copy when this is called again while one is
        // showing, including one restored by the fragment manager.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            new DrinkFlingHelperDialogFragment().show(fragmentManager, TAG);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.details_drink_help_title)
                .setMessage(R.string.details_drink_help_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
