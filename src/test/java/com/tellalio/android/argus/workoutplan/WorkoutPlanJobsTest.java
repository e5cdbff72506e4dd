/*
 * Drives the workout-plan screens end to end under Robolectric. Each test opens
 * WorkoutPlanActivity or a sibling activity and waits with WorkoutTestSupport.await until
 * asynchronous loading shows in the views. It then checks views, preferences, the local Database,
 * files in WorkoutPlanCache's folders and what the backend reports through API requests. A fresh
 * WorkoutTestSupport is built before each test and stopped after it; tests use its app, its
 * server, its program scheduling and nextStarted, whose returned Intent they pass to
 * Robolectric.buildActivity, because Robolectric records started activities but does not launch
 * them. Recursive helpers walk view trees to collect row names, texts and buttons by position.
 */
package com.tellalio.android.argus.workoutplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.request.WorkoutPlanActiveScheduleRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanCheckStateRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanLogWorkoutRequest;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessSearchExercises;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutExercise;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The workout-plan jobs, from the main screen's workout button, against the stand-in and its static hosts. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPlanJobsTest {

    private WorkoutTestSupport mSupport;
    /**
     * Captured when each test instance is built, so tearDown can restore the JVM-wide default
     * after a test changes it; otherwise a changed zone would carry into later tests.
     */
    private final TimeZone mTimeZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        mSupport = new WorkoutTestSupport();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
        mSupport.stop();
    }

    /**
     * setup() takes the activity through create, start and resume. An unsubscribed user ends on
     * the free-play fragment, and its list gets an adapter only once the workouts have loaded.
     */
    private WorkoutPlanActivity openHub() throws Exception {
        WorkoutPlanActivity hub = Robolectric.buildActivity(WorkoutPlanActivity.class).setup().get();
        WorkoutTestSupport.await("the free-play list", () -> hub.getActiveFragment() instanceof PlanFreePlanFragment
                && freePlayList(hub).getAdapter() != null);
        return hub;
    }

    private static ListView freePlayList(WorkoutPlanActivity hub) {
        return (ListView) hub.getActiveFragment().getView().findViewById(R.id.list);
    }

    /**
     * Builds each row through the adapter with no recycled view and reads the first child of the
     * row's second child. That is where the row layout keeps the workout name, so a change to the
     * row layout breaks these casts.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(1)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    @Test
    public void firstRunSetsUpTheExerciseDatabase() throws Exception {
        openHub();

        // The flag defaults to false here, so a missing key fails the check just as an unset flag
        // does.
        assertTrue(mSupport.app.getSharedPreferences(mSupport.app.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE)
                .getBoolean("saveDB", false));
        // Exercise 101 is read back from the local Database: its name and three steps must be
        // there.
        DataFitnessSearchExercises squat = new DataFitnessSearchExercises(new Database(), 101);
        assertEquals("Bodyweight Squat", squat.exerciseName);
        assertEquals(3, squat.steps.size());
        // A .nomedia file keeps Android's media scanner out of the app's folder on external
        // storage.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "TellalioFitness/.nomedia").exists());
    }

    @Test
    public void freePlayListAndProgramBannersLoad() throws Exception {
        WorkoutPlanActivity hub = openHub();

        // The order is checked too: the later helpers pick rows by index, for example row 1 as
        // "Full Body Express".
        assertEquals(java.util.Arrays.asList("Quick Core", "Full Body Express", "Lunge and Bridge"), names(freePlayList(hub)));
        ViewPager banners = hub.getActiveFragment().getView().findViewById(R.id.viewpager);
        // The banner pager gets its adapter later than the list does, so it needs a wait of its
        // own.
        WorkoutTestSupport.await("the banners", () -> banners.getAdapter() != null);
        assertEquals(3, banners.getAdapter().getCount());
        // Banner images are cached under "<program name with underscores>-Banner.png".
        assertTrue(WorkoutPlanCache.loadFromCache("Strength_Foundations-Banner.png", hub).length() > 0);
        assertTrue(WorkoutPlanCache.loadFromCache("Cardio_Burn-Banner.png", hub).length() > 0);
    }

    /**
     * Also waits for child views, because a pager adds its page views only after its adapter is
     * set and it is laid out.
     */
    private static ViewPager banners(WorkoutPlanActivity hub) throws Exception {
        ViewPager banners = hub.getActiveFragment().getView().findViewById(R.id.viewpager);
        WorkoutTestSupport.await("the banners", () -> banners.getAdapter() != null && banners.getChildCount() > 0);
        return banners;
    }

    @Test
    public void programPageShowsItsFramesAndBannerAndOpensTheRecommendation() throws Exception {
        WorkoutPlanActivity hub = openHub();
        ViewPager banners = banners(hub);
        View page = banners.getChildAt(0);
        // Four image views on the page fill in asynchronously. Each one is awaited on its own, and
        // each loop pass captures its own effectively final image.
        for (int id : new int[]{R.id.imgGirl1, R.id.imgBoy, R.id.imgGirl2, R.id.mainImg}) {
            ImageView image = page.findViewById(id);
            WorkoutTestSupport.await("the page's images", () -> image.getDrawable() != null);
        }

        // Tapping the main banner image must start PlanRecommendationActivity.
        page.findViewById(R.id.mainImg).performClick();
        mSupport.nextStarted(PlanRecommendationActivity.class);
    }

    @Test
    public void overviewShowsThePurchasePageOfTheImageHostAndStartsAProgramFromIt() throws Exception {
        WorkoutPlanActivity hub = openHub();
        // The branch of WorkoutPlanActivity.updateProgramMode that the first commit never takes.
        hub.push(new PlanOverviewFragment());
        // The pushed fragment becomes active at once, but its view comes later.
        WorkoutTestSupport.await("the overview", () -> hub.getActiveFragment().getView() != null);
        // The overview also holds a banner pager, and it is awaited the same way as on the
        // free-play screen.
        banners(hub);
        WebView web = hub.getActiveFragment().getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must be the large purchase page followed by a date query parameter.
        assertTrue(url, url.startsWith("https://images.example/workout_programs/program-purchase/purchase-large.html?date="));
        // Fetches the page the web view was given; the "\\A" delimiter makes Scanner return the
        // whole stream as one token.
        String page = new java.util.Scanner(Utils.getStream(url), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("id=\"version\"") && page.contains("href=\"#start\""));

        // Reports the page as finished at its "#start" anchor, as the page's start link would. The
        // client must then start the recommendation and load a script URL containing
        // HTMLOUT.someCallback.
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "#start");
        mSupport.nextStarted(PlanRecommendationActivity.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("HTMLOUT.someCallback"));
    }

    /**
     * performClick on a row built by the adapter but never attached to the list only works because
     * the row handles clicks itself; ListView's item click would not fire here.
     */
    private WorkoutDetailFragment openFreePlayWorkout(WorkoutPlanActivity hub, int row) throws Exception {
        ListView list = freePlayList(hub);
        list.getAdapter().getView(row, null, list).performClick();
        WorkoutTestSupport.await("the workout's detail", () -> hub.getActiveFragment() instanceof WorkoutDetailFragment
                && hub.getActiveFragment().getView() != null);
        return (WorkoutDetailFragment) hub.getActiveFragment();
    }

    /** Opens the second free-play workout and taps its button; the audio pack is fetched, the videos not yet. */
    private WorkoutDetailFragment startFreePlayWorkoutThroughTheAudioPack(WorkoutPlanActivity hub) throws Exception {
        // The caller passes a freshly set-up activity, so the free-play list may not have loaded
        // yet.
        WorkoutTestSupport.await("the free-play list", () -> hub.getActiveFragment() instanceof PlanFreePlanFragment
                && freePlayList(hub).getAdapter() != null);
        // Row 1 is "Full Body Express", going by the order checked earlier.
        WorkoutDetailFragment detail = openFreePlayWorkout(hub, 1);
        detail.getView().findViewById(R.id.btnDoWorkout).performClick();
        // The download activity is built from the intent the detail screen started, so it runs
        // with that intent's extras.
        ActivityController<ProgramDownloadActivity> download = Robolectric.buildActivity(ProgramDownloadActivity.class,
                mSupport.nextStarted(ProgramDownloadActivity.class)).setup();
        // The download screen finishes itself once the audio pack is in place.
        WorkoutTestSupport.await("the audio pack", () -> download.get().isFinishing());
        return detail;
    }

    @Test
    public void workoutDetailDownloadsTheAudioPackAndItsVideosThenStartsThePlayer() throws Exception {
        ActivityController<WorkoutPlanActivity> controller = Robolectric.buildActivity(WorkoutPlanActivity.class).setup();
        WorkoutDetailFragment detail = startFreePlayWorkoutThroughTheAudioPack(controller.get());
        assertEquals("4 Ex.", ((TextView) detail.getView().findViewById(R.id.cell_exercise_count)).getText().toString());
        // Pausing and resuming brings the hub back to the foreground after the download screen
        // closes; the detail then fetches the videos and starts the player.
        controller.pause().resume();
        WorkoutTestSupport.await("the player", () -> shadowOf(mSupport.app).peekNextStartedActivity() != null);

        Intent player = mSupport.nextStarted(WorkoutPlayerActivity.class);
        // All twelve video files must be present and each larger than 1000 bytes.
        File[] videos = new File(WorkoutPlanCache.getProgramVideoPath()).listFiles();
        assertEquals(12, videos.length);
        for (File video : videos) {
            assertTrue(video.getName(), video.length() > 1000);
        }
        // Looks up the log row by the uuid the player received and joins it to its workout, so
        // both the workout id and its name are checked.
        Cursor log = new Database().query("SELECT l.workout_uuid, w.workout_name FROM fitness_workout_log l"
                + " JOIN fitness_workout w ON w.uuid = l.workout_uuid WHERE l.uuid = ?", player.getStringExtra("workout_log_uuid"));
        assertTrue(log.moveToFirst());
        assertEquals("w902", log.getString(0));
        assertEquals("Full Body Express", log.getString(1));
        log.close();
        // The parcelled workout carries four exercises, matching the "4 Ex." on the detail screen.
        assertEquals(4, ((DataProgramWorkout) player.getParcelableExtra("workout_jsonobject")).exerciseList.size());
    }

    @Test
    public void videoDownloadCutOffByTheNetworkStopsAndSaysSoThenTheButtonResumesIt() throws Exception {
        ActivityController<WorkoutPlanActivity> controller = Robolectric.buildActivity(WorkoutPlanActivity.class).setup();
        WorkoutPlanActivity hub = controller.get();
        WorkoutDetailFragment detail = startFreePlayWorkoutThroughTheAudioPack(hub);

        // The network drops before the videos come.
        mSupport.server.stop();
        // Resuming starts the video download, which now has no server to reach.
        controller.pause().resume();
        // The failure must show an AlertDialog whose title is the connection_required string.
        WorkoutTestSupport.await("the failure", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && hub.getString(R.string.connection_required).equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        // No player may have been started after the failure.
        assertNull(shadowOf(mSupport.app).peekNextStartedActivity());

        ShadowDialog.getLatestDialog().dismiss();
        // A second server takes over so the retry can reach the hosts; the finally block stops it
        // even when an assertion fails.
        BackendServer back = BackendServer.start(0).listenOnHosts();
        try {
            // The same button resumes the video download and must end by starting the player.
            detail.getView().findViewById(R.id.btnDoWorkout).performClick();
            WorkoutTestSupport.await("the player", () -> shadowOf(mSupport.app).peekNextStartedActivity() != null);
            mSupport.nextStarted(WorkoutPlayerActivity.class);
        } finally {
            back.stop();
        }
    }

    @Test
    public void exerciseViewerShowsTheStepsOfAnExercise() throws Exception {
        WorkoutPlanActivity hub = openHub();
        WorkoutDetailFragment detail = openFreePlayWorkout(hub, 1);
        ListView exercises = detail.getView().findViewById(R.id.listview_workout_fitnessworkout);
        // Item click at position 1 with id 1 and no view: the list's listener gets only the
        // position, so the second exercise opens.
        exercises.performItemClick(null, 1, 1);
        WorkoutTestSupport.await("the exercise viewer", () -> hub.getActiveFragment() instanceof FitnessExerciseViewFragment
                && hub.getActiveFragment().getView() != null);

        ViewGroup pages = hub.getActiveFragment().getView().findViewById(R.id.scrollview_exercise);
        // The exercise viewer's scroll view must hold exactly four children; the checks below pick
        // them by index.
        assertEquals(4, pages.getChildCount());
        // Child 1 holds the step text: the step counter, the name in upper case and the first
        // step's instruction.
        List<String> texts = texts(pages.getChildAt(1));
        assertTrue(texts.toString(), texts.contains("Step: 1 of 3"));
        assertTrue(texts.toString(), texts.contains("BODYWEIGHT SQUAT"));
        assertTrue(texts.toString(), texts.contains("Stand tall, feet shoulder-width apart, arms in front."));
        // The second child of child 3 is the step image, and it is loaded asynchronously.
        ImageView stepImage = (ImageView) ((ViewGroup) pages.getChildAt(3)).getChildAt(1);
        WorkoutTestSupport.await("the step image", () -> stepImage.getDrawable() != null);
        // Child 0 cycles through the steps; the wait ends once it shows step 2 of 3.
        WorkoutTestSupport.await("the animation", () -> texts(pages.getChildAt(0)).contains("ANIMATE: 2 of 3"));
    }

    /**
     * Depth first, in child order. Buttons extend TextView, so their labels are collected too;
     * views that are neither TextView nor ViewGroup add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void audioPackDownloadsAndUnpacks() throws Exception {
        // Built without an intent, so the download runs on its own and does not come from a
        // workout.
        ActivityController<ProgramDownloadActivity> download = Robolectric.buildActivity(ProgramDownloadActivity.class).setup();
        WorkoutTestSupport.await("the audio pack", () -> download.get().isFinishing());

        assertTrue(Utils.isDirFilesExist());
        // One numbered audio file from the unpacked pack must be larger than 1000 bytes.
        assertTrue(new File(WorkoutPlanCache.getProgramAudioPath(), "Audio-Number-12.mp4").length() > 1000);
    }

    @Test
    public void programDownloadFetchesItsWorkoutsAndTheAudioPack() throws Exception {
        DataProgram program = new DataProgram();
        program.setProgramId(2);
        program.serverId = "2";
        program.programName = "Cardio Burn";
        // The settings are read, changed and written back; the download screen reads the program
        // from them, as its label shows.
        TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
        settings.setProg(program);
        WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);

        ActivityController<SettingsProgamsDownloadActivity> download = Robolectric.buildActivity(SettingsProgamsDownloadActivity.class).setup();
        SettingsProgamsDownloadActivity activity = download.get();
        assertEquals("Cardio Burn", ((TextView) activity.findViewById(R.id.lblProgramName)).getText().toString());
        WorkoutTestSupport.await("the program", () -> activity.isFinishing());

        // The total progress must reach 100 and the error text must stay hidden.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progTotal)).getProgress());
        assertTrue(Utils.isDirFilesExist());
        assertEquals(View.GONE, activity.findViewById(R.id.txtError).getVisibility());
    }

    /**
     * Waits for the active fragment's view first, then for the card pager's adapter, which is set
     * later.
     */
    private static ViewPager cards(PlanRecommendationActivity recommendation) throws Exception {
        WorkoutTestSupport.await("the recommendation", () -> recommendation.getActiveFragment() != null
                && recommendation.getActiveFragment().getView() != null);
        ViewPager cards = recommendation.getActiveFragment().getView().findViewById(R.id.viewpager);
        WorkoutTestSupport.await("the cards", () -> cards.getAdapter() != null);
        return cards;
    }

    @Test
    public void recommendationSellsAProgramThenSchedulesTheChosenOne() throws Exception {
        // A fresh support object means no subscription, so the cards start locked.
        PlanRecommendationActivity recommendation = Robolectric.buildActivity(PlanRecommendationActivity.class).setup().get();
        ViewPager cards = cards(recommendation);
        assertEquals(3, cards.getAdapter().getCount());
        // Card images are cached under "<program>-Card.png", like the banners.
        assertTrue(WorkoutPlanCache.loadFromCache("Strength_Foundations-Card.png", recommendation).length() > 0);
        // instantiateItem builds card 0's view directly, so the test does not depend on which
        // pages the pager has laid out.
        View card = (View) cards.getAdapter().instantiateItem(cards, 0);
        assertEquals(R.drawable.card_lock, shadowOf(((ImageView) card.findViewById(R.id.lockImg)).getDrawable()).getCreatedFromResId());

        card.findViewById(R.id.mainImg).performClick();
        Intent purchase = mSupport.nextStarted(PremiumPurchaseActivity.class);
        // The purchase intent must be marked as started by choosing a workout plan.
        assertTrue(purchase.getBooleanExtra(PlanRecommendationFragment.WORKOUTPLAN_SELECTED, false));
        // The purchase screen answers unpaid: nothing changes.
        PremiumPurchaseActivity unpaid = Robolectric.buildActivity(PremiumPurchaseActivity.class, purchase).setup().get();
        // The purchase screen opens a dialog; once that is dismissed it finishes with an unpaid
        // result.
        ShadowDialog.getLatestDialog().dismiss();
        WorkoutTestSupport.await("the unpaid answer", () -> unpaid.isFinishing());
        // Robolectric does not return results by itself, so the purchase result is handed to the
        // recommendation by hand, with the purchase intent as the request.
        shadowOf(recommendation).receiveResult(purchase, shadowOf(unpaid).getResultCode(), shadowOf(unpaid).getResultIntent());
        assertTrue(recommendation.getActiveFragment() instanceof PlanRecommendationFragment);
        assertFalse(WorkoutPlansPreferences.getInstance().isSubscribed());

        // A paid purchase, as only this test reports it.
        card.findViewById(R.id.mainImg).performClick();
        // Result code 1002 with no data must take the recommendation on to the program settings.
        shadowOf(recommendation).receiveResult(mSupport.nextStarted(PremiumPurchaseActivity.class), 1002, null);
        WorkoutTestSupport.await("the program settings", () -> recommendation.getActiveFragment() instanceof ProgramSettingsFragment
                && recommendation.getActiveFragment().getView() != null);
        assertTrue(WorkoutPlansPreferences.getInstance().isSubscribed());
        List<View> controls = new ArrayList<>();
        collect(recommendation.getActiveFragment().getView(), controls);
        // Buttons are picked by their position in tree order: the third one, then the last.
        controls.get(2).performClick();
        controls.get(controls.size() - 1).performClick();
        WorkoutTestSupport.await("the program download", () -> shadowOf(mSupport.app).peekNextStartedActivity() != null);
        mSupport.nextStarted(SettingsProgamsDownloadActivity.class);
        // The program behind card 0 must end up as the only active program, id 1.
        assertEquals(java.util.Collections.singletonList(1), mSupport.activePrograms());
    }

    /**
     * Collects Button views, including CheckBox and other CompoundButtons since they extend
     * Button, depth first in child order. The indexes the tests use therefore follow the layout's
     * order.
     */
    private static void collect(View view, List<View> controls) {
        if (view instanceof android.widget.Button) {
            controls.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), controls);
            }
        }
    }

    /**
     * The caller must already have scheduled program 1, since the wait ends only when "Strength
     * Foundations 1" shows as today's workout.
     */
    private WorkoutPlanActivity openSubscribedHub() throws Exception {
        WorkoutPlanActivity hub = Robolectric.buildActivity(WorkoutPlanActivity.class).setup().get();
        WorkoutTestSupport.await("today's workout", () -> hub.getActiveFragment() instanceof PlanSubsciptionFragment
                && "Strength Foundations 1".equals(todayText(hub, R.id.lblTodayWorkoutName)));
        return hub;
    }

    /** Opens the program settings through the hub's gear and lists their controls. */
    private List<View> openGear(WorkoutPlanActivity hub) throws Exception {
        hub.getActiveFragment().getView().findViewById(R.id.fragment_wp_settings).performClick();
        WorkoutTestSupport.await("the program settings", () -> hub.getActiveFragment() instanceof ProgramSettingsFragment
                && hub.getActiveFragment().getView() != null);
        List<View> controls = new ArrayList<>();
        collect(hub.getActiveFragment().getView(), controls);
        return controls;
    }

    /**
     * Returns null while the fragment has no view or lacks the id, so wait conditions can poll it
     * before the fragment is ready.
     */
    private static String todayText(WorkoutPlanActivity hub, int id) {
        View view = hub.getActiveFragment().getView();
        TextView text = view == null ? null : (TextView) view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void subscribedPlanShowsTodaysWorkoutAndOpensIt() throws Exception {
        mSupport.scheduleProgram(1, "Strength Foundations");
        WorkoutPlanActivity hub = openSubscribedHub();
        // The length and calories arrive after the name, and the progress bar pb hides when they
        // do.
        WorkoutTestSupport.await("the workout's length", () -> "20 mins, 117 cal".equals(todayText(hub, R.id.lblTodayWorkoutCalorie))
                && hub.getActiveFragment().getView().findViewById(R.id.pb).getVisibility() == View.GONE);

        hub.getActiveFragment().getView().findViewById(R.id.btnPlay).performClick();
        WorkoutTestSupport.await("the workout's detail", () -> hub.getActiveFragment() instanceof WorkoutDetailFragment
                && hub.getActiveFragment().getView() != null);
        WorkoutDetailFragment detail = (WorkoutDetailFragment) hub.getActiveFragment();
        // The play button opens the program's first workout, w101, with four exercises.
        assertEquals("w101", detail.getWorkoutObject().getId());
        assertEquals("4 Ex.", ((TextView) detail.getView().findViewById(R.id.cell_exercise_count)).getText().toString());
    }

    @Test
    public void changingTheProgramThroughTheGearCancelsTheScheduledOne() throws Exception {
        mSupport.scheduleProgram(1, "Strength Foundations");
        WorkoutPlanActivity hub = openSubscribedHub();
        List<View> controls = openGear(hub);
        // The first button must be the one labelled with the choose-program string.
        assertEquals(hub.getString(R.string.workout_settings_choose_program), ((TextView) controls.get(0)).getText().toString());
        controls.get(0).performClick();
        PlanRecommendationActivity recommendation = Robolectric.buildActivity(PlanRecommendationActivity.class,
                mSupport.nextStarted(PlanRecommendationActivity.class)).setup().get();
        ViewPager cards = cards(recommendation);
        // Card 1 shows the unlocked drawable, since the user is now subscribed.
        View card = (View) cards.getAdapter().instantiateItem(cards, 1);
        assertEquals(R.drawable.card_unlock, shadowOf(((ImageView) card.findViewById(R.id.lockImg)).getDrawable()).getCreatedFromResId());

        card.findViewById(R.id.mainImg).performClick();
        // Choosing another program while one is scheduled asks first, in a dialog titled
        // changeProgramTitle.
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(recommendation.getString(R.string.changeProgramTitle), shadowOf(change).getTitle().toString());
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WorkoutTestSupport.await("the program settings", () -> recommendation.getActiveFragment() instanceof ProgramSettingsFragment);

        // Confirming must cancel the scheduled program on the backend and make Cardio Burn the
        // current program.
        assertTrue(mSupport.activePrograms().isEmpty());
        assertEquals("Cardio Burn", WorkoutPlansManager.getInstance().getProgram().programName);
    }

    @Test
    public void gearShowsTheScheduleDaysAndSavingOneChangedDayKeepsTheOthers() throws Exception {
        // A phone east of UTC; the server gives the schedule's start in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // The default zone is already set, so the schedule and the hub both work in Berlin time.
        mSupport.scheduleProgram(1, "Strength Foundations");
        // The start as the backend holds it before the hub opens; the last assertion compares
        // against it after the days are saved.
        String start = API.getInstance().callRequest(new WorkoutPlanActiveScheduleRequest()).getData().get(0).getStartDate();
        WorkoutPlanActivity hub = openSubscribedHub();
        List<View> controls = openGear(hub);

        // Choose a program, Sunday to Saturday, save: the user takes Sunday off.
        controls.get(1).performClick();
        // Saving with the ninth button must start the program download, which is awaited next.
        controls.get(8).performClick();
        WorkoutTestSupport.await("the program download", () -> shadowOf(mSupport.app).peekNextStartedActivity() != null);
        // With Sunday as day 1, the saved days are 2 through 7, Monday to Saturday.
        assertEquals(java.util.Arrays.asList(2, 3, 4, 5, 6, 7),
                API.getInstance().callRequest(new WorkoutPlanActiveScheduleRequest()).getData().get(0).getDays());
        // The schedule keeps its start.
        assertEquals(start, API.getInstance().callRequest(new WorkoutPlanActiveScheduleRequest()).getData().get(0).getStartDate());
    }

    @Test
    public void afterTheProgramsLastWorkoutPlayLeavesTheLoadingState() throws Exception {
        mSupport.scheduleProgram(3, "Quick Start");
        String scheduleId = API.getInstance().callRequest(new WorkoutPlanActiveScheduleRequest()).getData().get(0).getId();
        // w301 is logged on the backend before the hub opens, so the hub starts with that workout
        // already done.
        API.getInstance().callRequest(new WorkoutPlanLogWorkoutRequest(scheduleId, "w301"));
        WorkoutPlanActivity hub = Robolectric.buildActivity(WorkoutPlanActivity.class).setup().get();
        WorkoutTestSupport.await("the plan", () -> hub.getActiveFragment() instanceof PlanSubsciptionFragment
                && hub.getActiveFragment().getView().findViewById(R.id.btnPlay).isShown());
        View play = hub.getActiveFragment().getView().findViewById(R.id.btnPlay);

        play.performClick();
        // The loading state must end: the play button is enabled again, the dialog is closed and
        // pb is hidden.
        WorkoutTestSupport.await("the end of loading", () -> play.isEnabled() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, hub.getActiveFragment().getView().findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void overdueWorkoutDoneOnThePhoneShowsAsComplete() throws Exception {
        // The schedule started three days ago, so w101 is overdue.
        mSupport.scheduleProgram(1, "Strength Foundations", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
        String scheduleId = API.getInstance().callRequest(new WorkoutPlanActiveScheduleRequest()).getData().get(0).getId();
        // The run of the workout as WorkoutDetailFragment.end() stores it: exercises and a log under "<workout>_<schedule>".
        Database db = new Database(true);
        DataFitnessWorkoutExercise exercise = new DataFitnessWorkoutExercise();
        exercise.uuid = "exercise-1";
        // Rows for a scheduled run are keyed "<workout>_<schedule id>", here w101 under this
        // schedule.
        exercise.workoutUuid = "w101_" + scheduleId;
        exercise.exerciseId = "101";
        db.mDataFitnessWorkoutExercises.add(exercise);
        DataFitnessWorkoutLog log = new DataFitnessWorkoutLog();
        log.uuid = "log-1";
        log.workoutUuid = "w101_" + scheduleId;
        db.mDataFitnessWorkoutLogs.add(log);
        // Writes the exercise and the log added above to the local Database in one step.
        db.submitChanges();

        WorkoutPlanActivity hub = openSubscribedHub();
        ImageView check = hub.getActiveFragment().getView().findViewById(R.id.imgTodayCheck);
        WorkoutTestSupport.await("the check mark", () -> check.getDrawable() != null
                && shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.workout_complete);
        // Along with the check mark, the hub must show the make-up text for the first workout.
        assertTrue(texts(hub.getActiveFragment().getView()).contains("Make up your First workout Today"));
    }

    /**
     * Here the queued id and the current workout are the same, w101.
     */
    @Test
    public void aWorkoutWhoseLogFailedIsSentOnTheNextVisitAndLeavesTheQueue() throws Exception {
        // What the player leaves when its log of today's workout fails: the workout as the current one, and queued.
        visitWithTheLogOfW101Queued("w101");
    }

    @Test
    public void anEarlierWorkoutWhoseLogFailedIsSentUnderItsOwnId() throws Exception {
        // The log of the first workout failed and stayed queued; the second is now the current one.
        visitWithTheLogOfW101Queued("w102");
    }

    /** Opens the hub with w101's log queued and the given workout current; w101 is then logged and the queue empties. */
    private void visitWithTheLogOfW101Queued(String currentWorkout) throws Exception {
        // Program 1's schedule; its id then goes into the user settings along with the chosen
        // current workout.
        mSupport.scheduleProgram(1, "Strength Foundations");
        String scheduleId = API.getInstance().callRequest(new WorkoutPlanActiveScheduleRequest()).getData().get(0).getId();
        TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
        settings.setScheduleId(scheduleId);
        DataProgramWorkout workout = new DataProgramWorkout();
        workout.workout = currentWorkout;
        settings.setCurrentWorkout(workout);
        WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
        SharedPreferences prefs = mSupport.app.getSharedPreferences(mSupport.app.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
        // apply() writes to disk later, but the in-memory prefs change at once, so the hub sees
        // the queue.
        prefs.edit().putString("workout_queue", "w101").apply();

        Robolectric.buildActivity(WorkoutPlanActivity.class).setup();
        // Waits until the queue no longer holds "w101"; the exact empty value is checked at the
        // end.
        WorkoutTestSupport.await("the queued log", () -> !"w101".equals(prefs.getString("workout_queue", "")));

        // After w101 is logged, the backend must report w102 as the schedule's next workout.
        assertEquals("w102", API.getInstance().callRequest(new WorkoutPlanCheckStateRequest(scheduleId)).getWorkout());
        // Nothing is left to send: an entry left behind would log the current workout again on every visit.
        assertEquals("", prefs.getString("workout_queue", ""));
    }
}
