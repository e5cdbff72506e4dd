/*
 * Runs the insight-report flow under Robolectric against the server kept by the StandInBackend
 * rule. signIn sets the static session and logged profile, then waits for the premium status that
 * the app fetches afterwards. generateReportFromANight opens a night's details screen from the
 * intent that CheckinDetailActivity.start records, taps its button, and returns the next started
 * intent. Each test then builds the screen that intent names. tearDown clears both statics so the
 * next test starts signed out.
 */
package com.tellalio.android.argus.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.permissions.DialogActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Insight reports from a night's details screen: a new premium user gives the gender the
 * screen asks for, requests a report and finds it in the archive; a free user is sent to the
 * purchase screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest {

    /**
     * Gives each test its own backend; signUp creates the account and server() reaches the server
     * side to set premium and read the base URI.
     */
    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private Application mApplication;
    private Session mSession;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // Robolectric creates the provider only when asked, so this runs before any activity is
        // built.
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
    }

    @After
    public void tearDown() {
        // Session and profile are static, so leaving them set would carry a signed-in user into
        // the next test.
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
    }

    /** Signs in a new user, without a gender; the app then asks the server whether the user is premium. */
    private void signIn(boolean premium) throws Exception {
        mSession = mBackend.signUp("ann@example.com", "secret");
        mBackend.server().setPremium("ann@example.com", premium);
        SessionController.setDefaultSession(mSession);
        // The logged profile comes from the server's answer, not a local object, so it carries
        // whatever the server holds for the new account.
        UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UserProfileRequest(mSession)));
        // The premium status arrives after the profile is set; without this wait the report button
        // could act on an unknown status.
        SyncTestSupport.await("the premium status", () -> UserProfile.getPremiumStatus() != null);
    }

    /** Opens a night's details and taps "generate report"; returns the screen the app opens. */
    private Intent generateReportFromANight() throws Exception {
        // The night is 8 h long and ends an hour ago: end = now − 3,600,000 ms and start = end −
        // 28,800,000 ms.
        CheckIn night = new CheckIn("sleepreport");
        long end = System.currentTimeMillis() - 3600000L;
        night.setStart(end - 8 * 3600000L);
        night.setEnd(end);
        night.setTimestamp(end);
        // start only records an intent on the shadow application; the next line takes it with
        // getNextStartedActivity and runs the full lifecycle with setup.
        CheckinDetailActivity.start(night);
        CheckinDetailActivity details = Robolectric.buildActivity(CheckinDetailActivity.class,
                shadowOf(mApplication).getNextStartedActivity()).setup().get();
        // Runs posted main-thread work, so the button's visibility is final before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View generate = details.findViewById(R.id.generate_report);
        assertEquals(View.VISIBLE, generate.getVisibility());
        generate.performClick();
        // getNextStartedActivity removes the intent from the queue; callers inspect its component
        // to see where the tap led.
        return shadowOf(mApplication).getNextStartedActivity();
    }

    @Test
    public void newPremiumUserGivesTheGenderRequestsAReportAndFindsItArchived() throws Exception {
        signIn(true);
        Intent intent = generateReportFromANight();
        assertEquals(ReportsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ReportsActivity> controller = Robolectric.buildActivity(ReportsActivity.class, intent).setup();
        ReportsActivity reports = controller.get();
        // The archive list is taken once; later waits read its adapter, which fills in as reports
        // load.
        final RecyclerView archive = (RecyclerView) reports.findViewById(R.id.previous_reports);
        // The screen marks the missing gender by setting an error on the option row's name label;
        // the wait ends once that row exists with the error.
        SyncTestSupport.await("the gender asked for", () -> reports.findViewById(R.id.option_radio_container_id) != null
                && ((TextView) reports.findViewById(R.id.option_radio_container_id).findViewById(R.id.text_view_name)).getError() != null);
        // A tap before any gender is chosen; the next line then picks the first radio button in
        // the second child of the option container.
        reports.findViewById(R.id.btn_generate_report).performClick();
        ((RadioGroup) ((ViewGroup) reports.findViewById(R.id.option_radio_container_id)).getChildAt(1)).getChildAt(0).performClick();
        // The no-archive text turning visible shows the archive finished loading with nothing in
        // it.
        SyncTestSupport.await("the empty archive", () -> reports.findViewById(R.id.txt_no_archived_reports).getVisibility() == View.VISIBLE);
        // Sends the screen through pause, stop, restart and resume, so the report is requested on
        // a screen that has come back to the foreground.
        controller.pause().stop().restart().start().resume();

        reports.findViewById(R.id.btn_generate_report).performClick();
        // peekNextStartedActivity leaves the intent queued, so the poll does not consume what it
        // waits for.
        SyncTestSupport.await("the request", () -> {
            Intent next = shadowOf(mApplication).peekNextStartedActivity();
            return next != null && DialogActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Moves the main looper's clock 5 s ahead so delayed work scheduled after the request
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SyncTestSupport.await("the archived report", () -> archive.getAdapter().getItemCount() == 1);

        assertEquals(View.GONE, reports.findViewById(R.id.txt_no_archived_reports).getVisibility());
        ArchivedReportsAdapter adapter = (ArchivedReportsAdapter) archive.getAdapter();
        // The row is created and bound by hand, giving a view whose click listener is set without
        // relying on a RecyclerView layout pass.
        ArchivedReportsAdapter.Holder row = adapter.createViewHolder(archive, 0);
        adapter.bindViewHolder(row, 0);
        row.itemView.performClick();
        Intent share = shadowOf(mApplication).getNextStartedActivity();
        // Discards intents started before the chooser, so the share chooser is the one inspected.
        while (!Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = shadowOf(mApplication).getNextStartedActivity();
        }
        // The shared link is the EXTRA_TEXT of the intent wrapped inside the chooser.
        String link = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link must start with the server's base URI followed by "v2/reports/"; the link
        // itself is the failure message.
        assertTrue(link, link.startsWith(mBackend.server().baseUri() + "v2/reports/"));

        // the gender was kept: the next visit shows the archive without asking again
        controller.pause().stop().destroy();
        // The same intent opens a fresh screen, so nothing carries over from the destroyed one
        // except stored data.
        ReportsActivity again = Robolectric.buildActivity(ReportsActivity.class, intent).setup().get();
        RecyclerView kept = (RecyclerView) again.findViewById(R.id.previous_reports);
        // The adapter may still be null when the screen first shows, so both conditions are
        // checked.
        SyncTestSupport.await("the archive on the next visit", () -> kept.getAdapter() != null && kept.getAdapter().getItemCount() == 1);
        // A null error on the name label means the gender is not asked for again.
        assertNull(((TextView) again.findViewById(R.id.option_radio_container_id).findViewById(R.id.text_view_name)).getError());
    }

    @Test
    public void freeUserIsSentToThePurchaseScreen() throws Exception {
        signIn(false);
        // signIn(false) makes the server report a non-premium user, which this checks before the
        // tap.
        assertEquals(false, PremiumStatus.isPremium(UserProfile.getPremiumStatus()));

        // For a free user the report button starts PremiumPurchaseActivity instead of
        // ReportsActivity.
        assertEquals(PremiumPurchaseActivity.class.getName(), generateReportFromANight().getComponent().getClassName());
    }
}
