/*
 * Tests the settings screens under Robolectric against the StandInBackend server. signIn creates
 * the account, applies the test's Consumer edit to a copy of the server profile, uploads it with
 * UpdateUserProfileRequest, stores the answer as the logged profile, and binds a real
 * CheckInsSyncService in the shadow application. Each test then builds SettingsActivity or
 * CaloriesSettingsActivity, reads or edits option rows found by row() or through
 * SettingsFragment.setOptionValue, and leaves the screen. Robolectric only records service starts,
 * so tests find the queued UserProfileSyncService intent, run it by hand, and poll the server
 * until the change shows. tearDown destroys the sync service and clears the static session and
 * profile.
 */
package com.tellalio.android.argus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.function.Consumer;
import java.util.zip.ZipInputStream;

/**
 * The settings screen of a signed-in user: it shows the profile, and an edited name and units are
 * stored and uploaded through UserProfileSyncService when the screen is left; its technical
 * support mail and the calorie-estimate settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    /**
     * Created in signIn and kept here only so tearDown can destroy it; stays null if a test never
     * signs in.
     */
    private CheckInsSyncService mCheckInsSyncService;

    @Before
    public void setUp() {
        // The support mail reaches files and the FileProvider through the context this provider keeps.
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
    }

    @After
    public void tearDown() {
        // The null check lets tearDown run even when signIn was not reached.
        if (mCheckInsSyncService != null) {
            mCheckInsSyncService.onDestroy();
        }
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
    }

    @Test
    public void showsTheProfileAndUploadsTheChanges() throws Exception {
        // The edit runs on a copy of the server profile before upload, so the screen opens on this
        // name, height and metric units.
        Session session = signIn("ada@example.com", edited -> {
            edited.setName("Ada Lovelace");
            edited.setHeight(1.68);
            edited.setUnits(UnitsType.METRIC);
        });

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets posted work fill the option rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        EditText fullName = (EditText) activity.findViewById(R.id.edit_text_user_full_name);
        assertEquals("Ada Lovelace", fullName.getText().toString());
        assertEquals("ada@example.com", ((TextView) row(activity, R.id.fragment_settings_personal, R.string.activity_settings_option_e_mail_title)).getText().toString());
        assertEquals(activity.getString(R.string.activity_settings_option_units_value_metric),
                ((TextView) row(activity, R.id.fragment_settings_units, R.string.activity_settings_option_units_title)).getText().toString());
        TextView height = (TextView) row(activity, R.id.fragment_settings_personal, R.string.activity_settings_option_height_title);
        // Only containment is checked, since the shown height carries unit text around the 1.68 m
        // value.
        assertTrue(height.getText().toString(), height.getText().toString().contains("1.68"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_sign_out).getVisibility());

        // The new name sits only in the field until the screen is left.
        fullName.setText("Grace Hopper");
        ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_units))
                .setOptionValue(SettingsHelper.OPTION_ID_UNITS, 0);
        // Option value 0 is imperial, as the server check below confirms: 1.68 m ÷ 0.3048 = 5.51
        // ft, and 0.51 ft × 12 ≈ 6.1 in, shown as "5 ft 6".
        assertEquals("5 ft 6", ((TextView) row(activity, R.id.fragment_settings_personal,
                R.string.activity_settings_option_height_title)).getText().toString());

        // The toolbar's navigation button is an ImageButton child, so clicking every ImageButton
        // leaves the screen, which triggers the save.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_main);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        // The name is stored in the local profile by the time the activity is finishing.
        assertEquals("Grace Hopper", UserProfile.getDefaultUserProfile().getName());
        // getNextStartedService returns null once the queue is empty, so the loop ends either on
        // the upload start or on null, which the assert below reports.
        Intent upload = shadowOf(activity).getNextStartedService();
        while (upload != null && !UserProfileSyncService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(activity).getNextStartedService();
        }
        assertNotNull("no profile upload started", upload);
        // Robolectric does not run started services, so the upload is created and given
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(UserProfileSyncService.class, upload).create().startCommand(0, 1);

        // Polls the server for up to 10 s; each round sleeps 50 ms for background threads and
        // moves the main looper 50 ms for posted work.
        long deadline = System.currentTimeMillis() + 10000;
        UserProfile onServer = API.getInstance().callRequest(new UserProfileRequest(session));
        while (!"Grace Hopper".equals(onServer.getName())) {
            if (System.currentTimeMillis() > deadline) {
                fail("the server did not get the new name, it has " + onServer.getName());
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            onServer = API.getInstance().callRequest(new UserProfileRequest(session));
        }
        // The unit switch reaches the server as IMPERIAL while height stays 1.68 m, so the units
        // choice changes only how values are shown.
        assertEquals(UnitsType.IMPERIAL, onServer.getUnits());
        assertEquals(1.68, onServer.getHeight(), 1e-9);
    }

    @Test
    public void anEmailChangedAndChangedBackReachesTheServerBothTimes() throws Exception {
        Session session = signIn("first@example.com", edited -> edited.setName("Ada"));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Email is changed through the personal fragment's option rather than through a view.
        SettingsFragment personal = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_personal);

        // The second value equals the starting address, so this checks that changing back is also
        // sent, not dropped as no change.
        for (String email : new String[] {"second@example.com", "first@example.com"}) {
            personal.setOptionValue(SettingsHelper.OPTION_ID_PERSONAL_EMAIL, email);
            // The wait ends only when the latest dialog is no longer showing and the server's
            // email matches; checked exceptions are wrapped because the lambda cannot throw them.
            SyncTestSupport.await(email + " on the server", () -> {
                try {
                    return !ShadowDialog.getLatestDialog().isShowing()
                            && email.equals(API.getInstance().callRequest(new UserProfileRequest(session)).getEmail());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Test
    public void technicalSupportMailCarriesTheZippedReport() throws Exception {
        signIn("help@example.com", edited -> edited.setName("Ada"));
        // With storage permission granted, the support mail can write its report without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.action_technical_support).performClick();
        // Peeking keeps the intent queued for getNextStartedActivity below.
        SyncTestSupport.await("the mail", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Reported problem"));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI is read through the content resolver, and its first zip entry must be
        // checkins.json.
        ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(attachment));
        assertEquals("checkins.json", zip.getNextEntry().getName());
    }

    @Test
    public void calorieSettingsChangesReachTheProfileAndTheServer() throws Exception {
        // Weight, gender and birthday are set on the uploaded profile; height is left to the test
        // to change.
        Session session = signIn("kcal@example.com", edited -> {
            edited.setWeight(70d);
            edited.setGender(Gender.FEMALE);
            edited.setBirthday(new Date(0));
        });
        CaloriesSettingsActivity activity = Robolectric.buildActivity(CaloriesSettingsActivity.class).setup().get();
        // Child 1 of the switcher holds the rows; the wait ends once the switcher moves to it.
        SyncTestSupport.await("the rows", () -> ((ViewSwitcher) activity.findViewById(R.id.view_switcher_progress_settings)).getDisplayedChild() == 1);
        // The done button is invisible before anything has been changed.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar_done).getVisibility());

        ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_setup_calories))
                .setOptionValue(SettingsHelper.OPTION_ID_PERSONAL_HEIGHT, 1.81);
        // Tapping done after the height edit saves and finishes the screen.
        activity.findViewById(R.id.toolbar_done).performClick();

        assertTrue(activity.isFinishing());
        // The new height is in the local profile before the upload runs.
        assertEquals(1.81, UserProfile.getDefaultUserProfile().getHeight(), 1e-9);
        Intent upload = shadowOf(activity).getNextStartedService();
        // No null check here: the loop expects an upload start to be queued.
        while (!UserProfileSyncService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(activity).getNextStartedService();
        }
        Robolectric.buildService(UserProfileSyncService.class, upload).create().startCommand(0, 1);
        // Comparing the boxed Double gives false for a null height, so the wait keeps polling
        // until the server holds exactly 1.81.
        SyncTestSupport.await("the height on the server", () -> {
            try {
                return Double.valueOf(1.81).equals(API.getInstance().callRequest(new UserProfileRequest(session)).getHeight());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Signs up, stores the edited profile on the server and as the signed-in user's, and makes the
     * check-in sync service bindable.
     */
    private Session signIn(String email, Consumer<UserProfile> edit) throws Exception {
        // The application is needed for the shadow bindService mapping at the end.
        Application application = RuntimeEnvironment.getApplication();
        Session session = mBackend.signUp(email, "secret");
        SessionController.setDefaultSession(session);
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        // The copy is edited so UpdateUserProfileRequest receives both the old and the new
        // profile.
        UserProfile edited = new UserProfile(profile);
        edit.accept(edited);
        UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UpdateUserProfileRequest(session, profile, edited)));
        // The service is created and kept for tearDown; its binder is then registered so a
        // bindService call for CheckInsSyncService gets this instance.
        mCheckInsSyncService = Robolectric.buildService(CheckInsSyncService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, CheckInsSyncService.class),
                mCheckInsSyncService.onBind(new Intent(application, CheckInsSyncService.class)));
        return session;
    }

    /** The value view of the option row with the title, in the options fragment. */
    private static View row(SettingsActivity activity, int fragmentId, int titleId) {
        // The fragment's root view is a ViewGroup whose children are the option rows.
        ViewGroup options = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(fragmentId).getView();
        CharSequence title = activity.getText(titleId);
        for (int i = 0; i < options.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) options.getChildAt(i);
            // A row matches when its name label's text equals the resolved title string.
            if (title.toString().equals(((TextView) row.findViewById(R.id.text_view_name)).getText().toString())) {
                // The value view is the row's second child.
                return row.getChildAt(1);
            }
        }
        // Reached only when no row carries the title, failing the test with that title.
        throw new AssertionError("no row " + title);
    }
}
