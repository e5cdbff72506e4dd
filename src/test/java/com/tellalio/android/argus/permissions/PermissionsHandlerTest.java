/*
 * Exercises PermissionsHandler against Robolectric's permission shadows, on a plain Application
 * and Activity. The two callbacks append "granted" or "refused" to mOutcomes, so each test asserts
 * the sequence of outcomes as a string. When the handler must ask, openRequest builds
 * DialogActivity from the intent it started, and answer replays one system result for every
 * requested permission. A test grants or denies permissions in the shadow first, then calls
 * tryToObtain, then opens and answers the request.
 */
package com.tellalio.android.argus.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions: held ones run the granted action at once; missing ones are asked for
 * through DialogActivity, whose answer runs the granted or the refused action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsHandlerTest {

    private final List<String> mOutcomes = new ArrayList<>();
    private Application mApplication;
    private Activity mActivity;

    private final IfGrantedThen mGranted = new IfGrantedThen() {
        @Override
        public void run() {
            mOutcomes.add("granted");
        }
    };
    private final IfNotGrantedThen mRefused = new IfNotGrantedThen() {
        @Override
        public void run() {
            mOutcomes.add("refused");
        }
    };

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The request the handler started, opened as the user would see it.
     */
    private DialogActivity openRequest() {
        // getNextStartedActivity consumes the intent; null here means the handler decided without
        // asking.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the handler's own intent, so DialogActivity sees the permissions and options
        // that were passed in.
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    private void answer(DialogActivity dialogActivity, int result) {
        // The request code and names come from what DialogActivity actually requested, so the
        // replayed result matches its request.
        ShadowActivity.PermissionsRequest request = shadowOf(dialogActivity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        dialogActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Callbacks run only after the main looper is idled, so the assertions that follow see
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void heldPermissionsRunTheGrantedActionWithoutAsking() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionsHandler handler = PermissionsHandler.withContextOf(mActivity);
        handler.tryToObtain(Permission.CAMERA, mGranted, mRefused);
        handler.tryToObtain(Permissions.Preset.SETTING_PICTURES,
                Permissions.Preset.SETTING_PICTURES.behavingAsUsual().withRationale(1, 2), mGranted, mRefused);
        assertEquals("[granted, granted]", mOutcomes.toString());
        // Null shows that no DialogActivity was started when every permission was already held.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(handler.hasPermissionsAlready(Permissions.Preset.WIDGET));
    }

    @Test
    public void missingPermissionsAreAskedForAndTheAnswerDecides() {
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(mApplication).denyPermissions(Manifest.permission.FLASHLIGHT);
        PermissionsHandler handler = PermissionsHandler.withContextOf(mActivity);
        assertFalse(handler.hasPermissionsAlready(Permissions.combined(Permission.CAMERA, Permission.FLASHLIGHT)));

        handler.tryToObtain(Permissions.combined(Permission.CAMERA, Permission.FLASHLIGHT), mGranted, mRefused);
        DialogActivity refusing = openRequest();
        // Only FLASHLIGHT is asked for, since CAMERA was granted already.
        assertArrayEquals(new String[]{Manifest.permission.FLASHLIGHT},
                shadowOf(refusing).getLastRequestedPermission().requestedPermissions);
        // Neither callback runs until the request is answered.
        assertTrue(mOutcomes.isEmpty());
        answer(refusing, PackageManager.PERMISSION_DENIED);
        assertEquals("[refused]", mOutcomes.toString());
        assertTrue(refusing.isFinishing());

        handler.tryToObtain(Permission.FLASHLIGHT, mGranted, mRefused);
        DialogActivity granting = openRequest();
        // The shadow is granted too, so the app's permission state agrees with the result passed
        // in.
        shadowOf(mApplication).grantPermissions(Manifest.permission.FLASHLIGHT);
        answer(granting, PackageManager.PERMISSION_GRANTED);
        assertEquals("[refused, granted]", mOutcomes.toString());
        assertTrue(granting.isFinishing());
    }

    @Test
    public void aRationaleComesFirstAfterARefusalAndCancellingItRefuses() {
        shadowOf(mApplication).denyPermissions(Manifest.permission.CAMERA);
        // With the rationale flag set, DialogActivity shows its rationale dialog before any system
        // request, which is why no request exists yet below.
        shadowOf(mApplication.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionsHandler.withContextOf(mActivity).tryToObtain(Permission.CAMERA,
                Permission.CAMERA.behavingAsUsual().withRationale(android.R.string.dialog_alert_title, android.R.string.untitled),
                mGranted, mRefused);
        DialogActivity dialogActivity = openRequest();
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(rationale);
        assertNull(shadowOf(dialogActivity).getLastRequestedPermission());

        // Cancelling the rationale runs the refused action and finishes without the system ever
        // being asked.
        rationale.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[refused]", mOutcomes.toString());
        assertTrue(dialogActivity.isFinishing());
        assertNull(shadowOf(dialogActivity).getLastRequestedPermission());
    }
}
