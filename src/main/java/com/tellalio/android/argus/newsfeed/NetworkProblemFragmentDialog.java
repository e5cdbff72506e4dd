/*
 * An alert dialog fragment for a failed request, built only through create. create puts the
 * message into the arguments bundle and the two click listeners into plain fields. The instance is
 * retained across configuration changes so those fields survive rotation. onCreate closes the
 * dialog whenever the try-again field is null.
 */
package com.tellalio.android.argus.newsfeed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.argus.R;

/**
 * Tells about a failed request and offers to try again or to cancel. The two actions live in
 * memory only, so a dialog restored after process death just closes.
 */
public class NetworkProblemFragmentDialog extends DialogFragment {

    private static final String ARGUMENT_MESSAGE = "message";
    /**
     * Tag under which show adds the fragment to the activity's support fragment manager.
     */
    private static final String TAG = NetworkProblemFragmentDialog.class.getSimpleName();

    private DialogInterface.OnClickListener mTryAgainListener;
    private DialogInterface.OnClickListener mCancelListener;

    public static NetworkProblemFragmentDialog create(CharSequence message, DialogInterface.OnClickListener tryAgainListener,
                                                      DialogInterface.OnClickListener cancelListener) {
        NetworkProblemFragmentDialog dialog = new NetworkProblemFragmentDialog();
        Bundle arguments = new Bundle();
        arguments.putCharSequence(ARGUMENT_MESSAGE, message);
        dialog.setArguments(arguments);
        // The listeners are held only in fields, not in the arguments, so an instance the
        // framework builds without create has none.
        dialog.mTryAgainListener = tryAgainListener;
        dialog.mCancelListener = cancelListener;
        // Back presses and outside taps do not close it; only the two buttons do.
        dialog.setCancelable(false);
        return dialog;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same instance, with its listener fields, across configuration changes.
        setRetainInstance(true);
        // A null try-again listener marks an instance without its actions, so it is closed at
        // once, allowing state loss.
        if (mTryAgainListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.utils_network_problem_title)
                .setMessage(getArguments().getCharSequence(ARGUMENT_MESSAGE))
                .setPositiveButton(R.string.utils_action_try_again, mTryAgainListener)
                .setNegativeButton(android.R.string.cancel, mCancelListener)
                .create();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, the dialog's dismiss message would otherwise close the dialog
        // while its view is torn down during rotation. Clearing it keeps the dialog open through
        // the change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
