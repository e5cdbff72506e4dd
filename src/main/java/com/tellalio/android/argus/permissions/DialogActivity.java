/*
 * Shows a dialog by starting this activity with extras, either from show (a message) or from
 * requestPermissions. requestPermissions first stores the two actions in a static map under a new
 * id and puts that id in the intent. onCreate takes one of three paths: a plain message, a
 * rationale dialog followed by the system request, or the system request alone. The permission
 * paths end in deliver, which takes the request out of the map by id, finishes the activity and
 * runs one of the two actions.
 */
package com.tellalio.android.argus.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * Invisible activity that shows dialogs on behalf of callers without a window of their own: a
 * plain message, or a runtime permission request (with its rationale first when the user refused
 * before). Each request's actions wait in memory until the answer comes.
 */
public class DialogActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String EXTRA_TITLE_RES = "DialogActivity:title";
    private static final String EXTRA_MESSAGE_RES = "DialogActivity:message";
    private static final String EXTRA_PERMISSIONS = "DialogActivity:permissions";
    private static final String EXTRA_REQUEST_ID = "DialogActivity:requestId";
    /**
     * Saved flag, so a re-created activity does not ask again while the system permission dialog
     * is still up.
     */
    private static final String STATE_ASKED = "DialogActivity:asked";
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * Static, so the actions outlive any single activity instance. All access synchronizes on the
     * array itself.
     */
    private static final SparseArray<PendingRequest> sPendingRequests = new SparseArray<>();
    /**
     * Pre-incremented, so ids start at 1 and 0, the default for a missing extra, never names a
     * request.
     */
    private static int sNextRequestId;

    private boolean mAsked;

    /**
     * Shows a message with an OK button, from any context.
     */
    public static void show(int titleRes, int messageRes) {
        Context context = ApplicationContextProvider.getApplicationContext();
        // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an activity.
        context.startActivity(new Intent(context, DialogActivity.class)
                .putExtra(EXTRA_TITLE_RES, titleRes)
                .putExtra(EXTRA_MESSAGE_RES, messageRes)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void requestPermissions(Context context, String[] permissions, Permissions.Behaviour behaviour,
                                   IfGrantedThen ifGranted, IfNotGrantedThen ifNotGranted) {
        int requestId;
        synchronized (sPendingRequests) {
            requestId = ++sNextRequestId;
            sPendingRequests.put(requestId, new PendingRequest(ifGranted, ifNotGranted));
        }
        Intent intent = new Intent(context, DialogActivity.class)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_TITLE_RES, behaviour.rationaleTitleRes)
                .putExtra(EXTRA_MESSAGE_RES, behaviour.rationaleMessageRes);
        // Starting an activity from a non-activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the request was already sent before re-creation, nothing more is done here; the
        // answer still arrives through onRequestPermissionsResult.
        mAsked = savedInstanceState != null && savedInstanceState.getBoolean(STATE_ASKED);
        if (mAsked) {
            return;
        }
        final String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        int titleRes = getIntent().getIntExtra(EXTRA_TITLE_RES, 0);
        int messageRes = getIntent().getIntExtra(EXTRA_MESSAGE_RES, 0);
        // No permissions extra means a plain message from show; closing it just finishes the
        // activity.
        if (permissions == null) {
            showDialog(titleRes, messageRes, null, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        } else if (messageRes != 0 && shouldShowRationale(permissions)) {
            // A one-element array so the two anonymous listeners can share a flag they can write.
            // Only OK sets it, and the dismiss listener runs for OK, Cancel and any other way of
            // closing.
            final boolean[] accepted = new boolean[1];
            showDialog(titleRes, messageRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    accepted[0] = true;
                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (accepted[0]) {
                        ask(permissions);
                    } else {
                        deliver(false);
                    }
                }
            });
        } else {
            // No rationale configured or none needed, so the system dialog comes straight away.
            ask(permissions);
        }
    }

    private boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    private void showDialog(int titleRes, int messageRes, DialogInterface.OnClickListener onOk,
                            DialogInterface.OnDismissListener onDismiss) {
        // OK is always present; with a null listener it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, onOk);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        }
        // Cancel appears only when OK carries an action, that is, for a rationale.
        if (onOk != null) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        AlertDialog dialog = builder.create();
        // The dismiss listener covers every way the dialog can close, so each path reaches finish
        // or deliver.
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    private void ask(String[] permissions) {
        // Set before asking, so onSaveInstanceState records it if the activity is re-created while
        // the system dialog is showing.
        mAsked = true;
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_ASKED, mAsked);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }
        // An empty result counts as a refusal; otherwise every permission must be granted. For
        // example, camera granted with storage denied gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        deliver(granted);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Finishing without an answer, for example after a back press, reports a refusal. A
        // re-creation is not a finish, so it delivers nothing. Once deliver has run, the request
        // is gone and this call does nothing.
        if (isFinishing()) {
            deliver(false);
        }
    }

    /**
     * Finishes and runs the request's action; only the first answer counts.
     */
    private void deliver(boolean granted) {
        PendingRequest request;
        // 0 when the intent has no id, which matches no stored request.
        int requestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
        synchronized (sPendingRequests) {
            request = sPendingRequests.get(requestId);
            // Taken and removed under one lock, so if deliver runs twice only the first call gets
            // the request.
            sPendingRequests.remove(requestId);
        }
        finish();
        if (request != null) {
            if (granted) {
                request.ifGranted.run();
            } else {
                request.ifNotGranted.run();
            }
        }
    }

    private static class PendingRequest {
        final IfGrantedThen ifGranted;
        final IfNotGrantedThen ifNotGranted;

        PendingRequest(IfGrantedThen ifGranted, IfNotGrantedThen ifNotGranted) {
            this.ifGranted = ifGranted;
            this.ifNotGranted = ifNotGranted;
        }
    }
}
