/*
 * Drives the account flows end to end: sign-up, sign-in, sign-out by deep link, refused input,
 * password reset, skipping, the hidden settings, premium status, a stored token, profile upload,
 * terms, failed third-party sign-in, and tab drawing. Each test gets a newly started BackendServer
 * whose address is written into SecretSettingsPreferences before the application's onCreate is
 * called by hand. The static session and profile are then cleared. Screens are built with
 * Robolectric and driven by clicks and typed text. Where a result arrives later, tests poll with
 * waitFor, which idles the main looper between checks until a condition holds or ten seconds pass.
 * nextStartedActivity reads started activities from the shadow application's queue.
 */
package com.tellalio.android.argus.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.argus.ArgusApplication;
import com.tellalio.android.argus.FirstTimeLaunchController;
import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.fragments.EditTextDialogFragment;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.secret_settings.SecretSettingsActivity;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The account jobs driven through the screens the app opens, against the stand-in backend that the
 * secret server setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * One password for every account the tests create, so a form sign-in can reuse what
     * signUpOnServer set.
     */
    private static final String PASSWORD = "secret-1";

    /**
     * Started for each test in setUp and stopped in tearDown.
     */
    private BackendServer mServer;

    @Before
    public void setUp() throws Exception {
        // Every test runs in a new Application; the provider must hand out this one.
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        mServer = BackendServer.start(0);
        // Written before onCreate is called below, so the application starts already aimed at this
        // server.
        SecretSettingsPreferences.getInstance(app()).setServerUri(Uri.parse(mServer.baseUri()));
        ((ArgusApplication) app()).onCreate();
        // The session and profile are static and could remain from an earlier test; clearing them
        // makes every test start signed out.
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
        // Idles so anything these resets posted to the main looper has run before the test body.
        idle();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void newUserSignsUpAndLandsSignedInWithProfile() throws Exception {
        AuthenticationActivity activity = openAuthentication();
        activity.findViewById(R.id.action_sign_up_dummy).performClick();
        View form = fragmentView(activity, R.id.fragment_sign_up);
        type(form, R.id.edit_text_email, "new@example.com");
        type(form, R.id.edit_text_password, PASSWORD);
        type(form, R.id.edit_text_repeat_password, PASSWORD);
        form.findViewById(R.id.action_sign_up).performClick();

        // Sign-up finishes later, so the test polls for the stored session instead of checking
        // right after the click.
        waitFor(() -> SessionController.isUserLoggedIn());
        Session session = SessionController.getDefaultSession();
        UserProfile profile = UserProfile.getDefaultUserProfile();
        assertEquals("new@example.com", profile.getEmail());
        assertEquals(session.getUserId(), profile.getId());
        // Consumes started activities up to the first MainActivity and skips any others.
        assertNotNull(nextStartedActivity(MainActivity.class));
        // The stored session is also accepted by the server, not only kept on the device.
        assertEquals(profile.getId(), API.getInstance().callRequest(new UserProfileRequest(session)).getId());
    }

    @Test
    public void signOutThroughDeepLinkThenSignInAgain() throws Exception {
        Session first = signUpOnServer("again@example.com");
        SessionController.setDefaultSession(first);
        UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UserProfileRequest(first)));
        idle();

        // The deep link names the user to sign out by id.
        Uri signOutUri = DeepLinkUtils.URI_SIGN_OUT.buildUpon().appendQueryParameter("userid", first.getUserId()).build();
        // The local sign-out is done by the time launchDeepLinkActivity returns: the session and
        // the logged profile are checked right after.
        assertTrue(ParseDeepLinkActivity.launchDeepLinkActivity(app(), signOutUri));
        assertNull(SessionController.getDefaultSession());
        // The logged profile source must come back empty as well.
        assertNull(new UserProfileRetriever().forceRetrieve(UserProfileSources.LOGGED));
        assertNotNull(nextStartedActivity(AuthenticationActivity.class));
        // The old token may be revoked on the server only after the local sign-out, so the test
        // polls until a profile request with it is refused.
        waitFor(() -> {
            try {
                API.getInstance().callRequest(new UserProfileRequest(first));
                return false;
            } catch (APIServerException revoked) {
                return true;
            }
        });

        AuthenticationActivity activity = openAuthentication();
        signInThroughForm(activity, "again@example.com", PASSWORD);
        waitFor(() -> SessionController.isUserLoggedIn());
        assertEquals(first.getUserId(), SessionController.getDefaultSession().getUserId());
        // Signing in again gives a new token for the same user.
        assertNotEquals(first.getAccessToken(), SessionController.getDefaultSession().getAccessToken());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        signUpOnServer("wrong@example.com");
        AuthenticationActivity activity = openAuthentication();
        signInThroughForm(activity, "wrong@example.com", "not-the-password");

        View form = fragmentView(activity, R.id.fragment_sign_in);
        // The error arrives as a toast at some later point, so the test polls for the first one.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast must carry the reason phrase of HTTP 401; the toast text is passed as the
        // assert message so a failure shows what was displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Unauthorized"));
        assertNull(SessionController.getDefaultSession());
        // The form is still shown, so the user can correct the password.
        assertEquals(View.VISIBLE, form.findViewById(R.id.sign_in_form).getVisibility());
    }

    @Test
    public void emailWithoutAtSignIsRefused() throws Exception {
        AuthenticationActivity activity = openAuthentication();
        activity.findViewById(R.id.action_sign_up_dummy).performClick();
        View form = fragmentView(activity, R.id.fragment_sign_up);
        // The address has no at sign, which the form rejects on the device with
        // error_invalid_email.
        type(form, R.id.edit_text_email, "nobody.example.com");
        type(form, R.id.edit_text_password, PASSWORD);
        type(form, R.id.edit_text_repeat_password, PASSWORD);
        form.findViewById(R.id.action_sign_up).performClick();
        idle();

        assertEquals(activity.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.sign_up_form).getVisibility());
        // Any APIServerException on sign-in with that address counts as proof that no account was
        // created on the server.
        try {
            API.getInstance().callRequest(new SignRequest("nobody.example.com", PASSWORD, SignRequest.Mode.IN));
            fail("No account may have been created");
        } catch (APIServerException expected) {
        }
    }

    @Test
    public void anEmptyPasswordIsRefusedOnBothForms() {
        AuthenticationActivity activity = openAuthentication();
        // An empty password gets error_invalid_password on sign-in; on sign-up below only the
        // email is typed, and the blank password fields give error_field_required.
        signInThroughForm(activity, "empty@example.com", "");
        idle();
        assertEquals(activity.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragmentView(activity, R.id.fragment_sign_in).findViewById(R.id.sign_in_form).getVisibility());

        activity.findViewById(R.id.action_sign_up_dummy).performClick();
        View form = fragmentView(activity, R.id.fragment_sign_up);
        type(form, R.id.edit_text_email, "empty@example.com");
        form.findViewById(R.id.action_sign_up).performClick();
        idle();
        assertEquals(activity.getString(R.string.error_field_required), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.sign_up_form).getVisibility());
        assertNull(SessionController.getDefaultSession());
    }

    @Test
    public void forgottenPasswordSendsItsRequestAndShowsTheToast() throws Exception {
        signUpOnServer("forgot@example.com");
        AuthenticationActivity activity = openAuthentication();
        // The fragment itself is needed, not only its view, because the dialog lives in its child
        // fragment manager.
        SignInFragment signIn = (SignInFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_sign_in);
        type(signIn.getView(), R.id.edit_text_email, "forgot@example.com");
        signIn.getView().findViewById(R.id.action_forgot_password).performClick();
        idle();

        // The dialog is found by the tag it is shown with, and its field comes filled with the
        // address typed into the sign-in form.
        EditTextDialogFragment dialog = (EditTextDialogFragment) signIn.getChildFragmentManager().findFragmentByTag("FORGOT PASSWORD DIALOG");
        assertEquals("forgot@example.com", dialog.getEditTextValue().toString());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String success = activity.getString(R.string.toast_sign_in_forgot_password_success);
        // Only the success toast ends the wait; any other toast keeps it polling until the
        // deadline.
        waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void skipClosesTheScreenAndIsRemembered() {
        AuthenticationActivity activity = openAuthentication();
        // On a first launch the prompt is due; after skip, a new controller must read it as no
        // longer due, so the choice is persisted rather than held by the activity.
        assertTrue(new FirstTimeLaunchController(activity).isSignInPromptDue());
        View skip = activity.findViewById(R.id.action_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());

        skip.performClick();

        assertTrue(activity.isFinishing());
        assertFalse(new FirstTimeLaunchController(activity).isSignInPromptDue());
        assertNotNull(nextStartedActivity(MainActivity.class));
    }

    @Test
    public void sevenQuickTapsOnTheTitleOpenTheSecretSettings() {
        AuthenticationActivity activity = openAuthentication();
        View title = activity.findViewById(R.id.activity_authentication_app_textview);
        // Six taps must start nothing; peekNextStartedActivity looks at the queue without
        // consuming it, and the seventh tap opens the settings.
        for (int i = 0; i < 6; i++) {
            title.performClick();
        }
        assertNull(shadowOf(app()).peekNextStartedActivity());
        title.performClick();

        assertNotNull(nextStartedActivity(SecretSettingsActivity.class));
    }

    @Test
    public void secretSettingsPointTheAppAtAnotherServer() throws Exception {
        BackendServer other = BackendServer.start(0);
        try {
            // Built new here, the settings screen shows the address that setUp stored.
            SecretSettingsActivity activity = Robolectric.buildActivity(SecretSettingsActivity.class).setup().get();
            EditText server = activity.findViewById(R.id.edit_text_secret_settings_server_uri);
            assertEquals(mServer.baseUri(), server.getText().toString());
            server.setText(other.baseUri());
            activity.findViewById(R.id.action_secret_settings_save).performClick();

            assertTrue(activity.isFinishing());
            assertEquals(Uri.parse(other.baseUri()), SecretSettingsPreferences.getInstance(app()).getServerUri());
            // After saving, a request with no explicit server goes to the other server: sign-up
            // succeeds, and a sign-in addressed to that server finds the account.
            API.getInstance().callRequest(new SignRequest("other@example.com", PASSWORD, SignRequest.Mode.UP));
            API.getInstance().callRequest(Uri.parse(other.baseUri()), new SignRequest("other@example.com", PASSWORD, SignRequest.Mode.IN));
            try {
                // The same sign-in addressed to the setUp server must be refused, which shows the
                // account was not made there.
                API.getInstance().callRequest(Uri.parse(mServer.baseUri()), new SignRequest("other@example.com", PASSWORD, SignRequest.Mode.IN));
                fail("The account must have been made on the other server");
            } catch (APIServerException expected) {
            }
        } finally {
            // The extra server is stopped even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void premiumStatusComesBackUnpaid() throws Exception {
        Session session = signUpOnServer("premium@example.com");
        // Holds the last status delivered to the observer so the polling lambda can read it.
        AtomicReference<PremiumStatus> received = new AtomicReference<>();
        Observer<PremiumStatus> observer = new Observer<PremiumStatus>() {
            @Override
            public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus data) {
                received.set(data);
            }
        };
        // Registered before the profile and session are set, so a status delivered while they are
        // set is not missed.
        PremiumStatusHandler.addPremiumObserver(observer);
        try {
            UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UserProfileRequest(session)));
            SessionController.setDefaultSession(session);
            waitFor(() -> received.get() != null);
            // A newly signed-up account is unpaid both in the delivered status and in the one
            // UserProfile holds.
            assertFalse(received.get().isPremium());
            assertFalse(PremiumStatus.isPremium(UserProfile.getPremiumStatus()));
        } finally {
            // Removed in finally so the observer does not stay registered into later tests.
            PremiumStatusHandler.removePremiumObserver(observer);
        }
    }

    @Test
    public void storedTokenSignsInAndStoresTheUserId() throws Exception {
        Session session = signUpOnServer("token@example.com");
        // Only the token is real here; the user id is not the account's.
        SessionController.setDefaultSession(new Session("legacy-id", session.getAccessToken()));

        // Opening the screen with a stored token signs in without the form and then starts
        // MainActivity, which the test polls for.
        openAuthentication();
        waitFor(() -> nextStartedActivity(MainActivity.class) != null);

        assertEquals(session.getUserId(), SessionController.getDefaultSession().getUserId());
        // The corrected id is also persisted under user_id in the Session preferences file.
        assertEquals(session.getUserId(), app().getSharedPreferences("Session", 0).getString("user_id", null));
        assertTrue(SessionController.isUserLoggedIn());
    }

    @Test
    public void profileChangesAreUploaded() throws Exception {
        Session session = signUpOnServer("sync@example.com");
        // The profile is fetched from the server so the edit starts from its stored state.
        UserProfile edited = API.getInstance().callRequest(new UserProfileRequest(session));
        edited.setName("Ada Sync");
        SessionController.setDefaultSession(session);
        UserProfileManager.setLoggedUserProfile(edited);

        // The Action extra set to Update chooses which job the sync service runs.
        Intent update = new Intent(app(), UserProfileSyncService.class).putExtra("Action", "Update");
        // Robolectric does not run services by itself, so this one is created and started directly
        // with start id 1.
        Robolectric.buildService(UserProfileSyncService.class, update).create().startCommand(0, 1);

        // Polls the server until the new name shows up there.
        waitFor(() -> "Ada Sync".equals(API.getInstance().callRequest(new UserProfileRequest(session)).getName()));
    }

    @Test
    public void termsOfUseOpenInTheWebView() {
        AuthenticationActivity activity = openAuthentication();
        activity.findViewById(R.id.action_sign_up_dummy).performClick();
        fragmentView(activity, R.id.fragment_sign_up).findViewById(R.id.action_show_disclaimer).performClick();

        Intent intent = nextStartedActivity(FullScreenWebViewActivity.class);
        FullScreenWebViewActivity web = Robolectric.buildActivity(FullScreenWebViewActivity.class, intent).setup().get();
        WebView webView = web.findViewById(R.id.fragment_full_screen_webview);
        // The terms link must load BuildConfig.TERMS_OF_USE_ADDRESS into the full-screen WebView.
        assertEquals(com.tellalio.android.argus.BuildConfig.TERMS_OF_USE_ADDRESS, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void facebookSignInFailsCleanlyWithAMessage() {
        AuthenticationActivity activity = openAuthentication();
        View facebook = activity.findViewById(R.id.action_sign_in_with_facebook);
        facebook.performClick();
        // The tap starts the Facebook login activity; the test answers it with a cancelled result
        // instead of running it.
        Intent login = nextStartedActivity(com.facebook.LoginActivity.class);
        assertNotNull(login);

        // Delivers the cancelled result to the activity as if the login screen had returned it.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals(activity.getString(R.string.error_facebook_sign_in_failed), ShadowToast.getTextOfLatestToast());
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(facebook.isEnabled());
        assertNull(SessionController.getDefaultSession());
    }

    @Test
    public void googleSignInFailsCleanlyWithAMessage() {
        // Granted up front so the flow is not stopped at a permission request; the test expects it
        // to end at the Play services error dialog.
        shadowOf(app()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        AuthenticationActivity activity = openAuthentication();
        activity.findViewById(R.id.google_id).performClick();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.play_services_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(SessionController.getDefaultSession());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTabOfThePageShownReadsAsChosen() {
        AuthenticationActivity activity = openAuthentication();
        // Idles two simulated seconds so delayed drawing work is done before pixels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // On first open the sign-up tab is expected to read as chosen.
        assertChosenTab(activity, R.id.checkable_authentication_tab_sign_up, R.id.checkable_authentication_tab_sign_in);

        activity.findViewById(R.id.checkable_authentication_tab_sign_in).performClick();
        idle();
        assertChosenTab(activity, R.id.checkable_authentication_tab_sign_in, R.id.checkable_authentication_tab_sign_up);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to ten seconds of wall-clock time, idling the main looper before each check so
     * callbacks posted to it can run, and sleeping 20 ms between passes; an exception thrown by
     * the condition propagates and fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that is met on the last
            // pass still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out");
            }
            Thread.sleep(20);
        }
    }

    private Session signUpOnServer(String email) throws Exception {
        return API.getInstance().callRequest(new SignRequest(email, PASSWORD, SignRequest.Mode.UP));
    }

    private static AuthenticationActivity openAuthentication() {
        // The skip extra makes the skip button visible, which skipClosesTheScreenAndIsRemembered
        // relies on.
        Intent intent = new Intent(app(), AuthenticationActivity.class).putExtra(AuthenticationActivity.INTENT_EXTRA_ALLOW_SKIP, true);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        // Idles after setup so work posted during creation has run before the test uses the
        // screen.
        idle();
        return activity;
    }

    private static View fragmentView(AuthenticationActivity activity, int fragmentId) {
        return activity.getSupportFragmentManager().findFragmentById(fragmentId).getView();
    }

    private static void type(View form, int editTextId, String text) {
        ((EditText) form.findViewById(editTextId)).setText(text);
    }

    /**
     * Fills both fields and clicks sign-in without waiting, so callers idle or poll afterwards.
     */
    private static void signInThroughForm(AuthenticationActivity activity, String email, String password) {
        View form = fragmentView(activity, R.id.fragment_sign_in);
        type(form, R.id.edit_text_email, email);
        type(form, R.id.edit_text_password, password);
        form.findViewById(R.id.action_sign_in).performClick();
    }

    /**
     * Drawn on the window, only the chosen tab has the lit (accent) bar at its foot, and both labels
     * contrast at least 4.5:1 with their tab's face.
     */
    private static void assertChosenTab(AuthenticationActivity activity, int chosen, int other) {
        // The window background must be a plain ColorDrawable, because its colour is what the tabs
        // are drawn over.
        int window = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        TypedValue accent = new TypedValue();
        // With references resolved, the attribute's data holds the accent colour as an ARGB int,
        // which is compared with pixels below.
        activity.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        for (int id : new int[] {chosen, other}) {
            TextView tab = activity.findViewById(id);
            // Each tab is drawn into its own bitmap that was first filled with the window colour,
            // so the tab's transparent parts read as the window.
            Bitmap drawn = Bitmap.createBitmap(tab.getWidth(), tab.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(drawn).drawColor(window);
            tab.draw(new Canvas(drawn));
            // Samples one column a sixteenth of the way in; for a 320-pixel-wide tab that is x =
            // 20.
            int x = tab.getWidth() / 16;
            int bar = tab.getHeight() - 1;
            // Walks up from the bottom row past window-coloured pixels; the first pixel of another
            // colour is taken as the bar.
            while (drawn.getPixel(x, bar) == window) {
                bar--;
            }
            String name = tab.getText().toString();
            // The tab face is sampled at mid-height in the same column; 4.5:1 is the WCAG minimum
            // contrast for normal text.
            assertTrue(name + " label", ColorUtils.calculateContrast(tab.getCurrentTextColor(), drawn.getPixel(x, tab.getHeight() / 2)) >= 4.5);
            // Only the chosen tab's bar pixel may equal the accent colour; the other tab's must
            // differ.
            assertEquals(name + " lit bar", id == chosen, drawn.getPixel(x, bar) == accent.data);
        }
    }

    /**
     * Consumes started activities until one targets the given class and discards the rest; intents
     * without a component are skipped, and null comes back once the queue is empty, so a second
     * call never sees the same start.
     */
    private static Intent nextStartedActivity(Class<?> activityClass) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
