/*
 * Robolectric tests for the check-in details screen. Each test stores or builds a check-in and
 * starts the screen through CheckinDetailActivity.start. It then takes the intent Robolectric
 * recorded on the application and polls with SyncTestSupport.await until the fragment section it
 * needs has a view. Services the screen starts are not run on their own: tests drain the recorded
 * service intents and hand them to mSupport.service.onStartCommand, then read the server through
 * mSupport or API.getInstance().callRequest. The application, sync support and database are set up
 * before every test, and the support is stopped after it.
 */
package com.tellalio.android.argus.check_ins;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.Tag;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.CommentsAndLikesRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.LikeRequest;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.api.request.NewCommentRequest;
import com.tellalio.android.argus.api.request.ShareRequest;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.CheckInViewUriHandler;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.view.CenteredCustomFontViewWithText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

/**
 * A night stored on the phone opens in the details screen with its sections; there it is
 * edited, deleted, reported, shared, liked, its comments counted and one posted;
 * a weight opens in its section.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinDetailActivityTest {

    /**
     * Robolectric's application for the running test. It is the context for the database and the
     * sync support, and its shadow records the activities and services the screen starts.
     */
    private Application mApplication;
    /**
     * Test helper bound to the application. Its service field takes sync intents, its session
     * authorises API requests and its serverCheckIns reads what reached the server; tearDown stops
     * it.
     */
    private SyncTestSupport mSupport;
    /**
     * Local check-in store, queried to see what the sync service wrote.
     */
    private CheckInsDatabase mDatabase;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // start() uses the context this provider keeps; it is created again for this test's application.
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        // The support and the database handle are built after the provider, so both work against
        // this test's application.
        mSupport = new SyncTestSupport(mApplication);
        mDatabase = new CheckInsDatabase(mApplication);
    }

    @After
    public void tearDown() {
        // The logged user profile is static state; likesAndCommentsLoadAndALikeReachesTheServer
        // sets one, so it is cleared here to keep it from reaching later tests.
        UserProfileManager.setLoggedUserProfile(null);
        // Runs after every test, whether the test passed or failed.
        mSupport.stop();
    }

    /**
     * Inserts a night the way the screen's own sync requests do, with the ACTION TYPE and CHECK IN
     * extras, and start id 1. It returns the row read back from the database rather than the
     * object it built, so the caller gets the id assigned during sync.
     */
    private ICheckIn storeNight() throws Exception {
        CheckIn night = night();
        mSupport.service.onStartCommand(new Intent(mApplication, CheckInsSyncService.class)
                .putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", night), 0, 1);
        // Done only when nothing is pending, exactly one sleep report is stored and it has an id.
        // This means the insert has round-tripped, not merely been queued.
        SyncTestSupport.await("the stored night", () -> mDatabase.countPending() == 0 && storedNights() == 1
                && storedNight().getId() != null);
        return storedNight();
    }

    /**
     * A sleep report that ends one hour ago and lasts 450 minutes (450 × 60000 = 27,000,000 ms, or
     * 7h 30m). Its phases add up to the duration: 5400 s deep (1:30:00) + 18000 s light (5:00:00)
     * + 3600 s awake = 27000 s.
     */
    private static CheckIn night() {
        // 3,600,000 ms is one hour, so the night lies wholly in the past.
        long end = System.currentTimeMillis() - 3600000L;
        CheckIn night = new CheckIn("sleepreport");
        night.setStart(end - 450 * 60000L);
        night.setEnd(end);
        night.setTimestamp(end);
        // The duration is in seconds as a double: 450 × 60 = 27000.0, which the header test
        // expects as "7h 30m".
        night.setProperty("duration", 450 * 60d);
        night.setProperty("deepDuration", 5400);
        night.setProperty("lightDuration", 18000);
        night.setProperty("awakeDuration", 3600);
        // The quality value the stats section shows as "85% Sleep quality".
        night.setValue(85);
        night.setNote("Slept like a log");
        return night;
    }

    /**
     * Reads row 0 of the sleep report query and closes the cursor. The result is only meaningful
     * when a single night is stored, which storeNight waits for before calling it.
     */
    private ICheckIn storedNight() {
        CheckInsCursor cursor = mDatabase.queryByType("sleepreport", null, null);
        ICheckIn stored = cursor.getObjectAtPosition(0);
        cursor.close();
        return stored;
    }

    /**
     * Counts the stored sleep reports; the delete test waits for this to reach 0.
     */
    private int storedNights() {
        CheckInsCursor cursor = mDatabase.queryByType("sleepreport", null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Sleep reports have a stats section, so that section is the default one to wait for.
     */
    private CheckinDetailActivity open(ICheckIn checkIn) throws Exception {
        return open(checkIn, "SleepStatsFragment");
    }

    /**
     * Fails early if start did not target the details screen. After setup the named section may
     * not exist yet, so the call returns only once that fragment has a view.
     */
    private CheckinDetailActivity open(ICheckIn checkIn, String sectionTag) throws Exception {
        CheckinDetailActivity.start(checkIn);
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(CheckinDetailActivity.class.getName(), intent.getComponent().getClassName());
        final CheckinDetailActivity activity = Robolectric.buildActivity(CheckinDetailActivity.class, intent).setup().get();
        SyncTestSupport.await("the sections", () -> section(activity, sectionTag) != null);
        return activity;
    }

    /**
     * Null both when no fragment has the tag and when its view is not created yet, which is what
     * the await conditions poll on.
     */
    private static View section(CheckinDetailActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? fragment.getView() : null;
    }

    /**
     * Collects the shown text of a view tree in order. A GridView is tested before the generic
     * ViewGroup because it is one. Its adapter yields every stat, including cells not laid out,
     * each as "first second". For example, the pair ("1:30:00", "Deep sleep") becomes "1:30:00
     * Deep sleep".
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof GridView) {
            GridView grid = (GridView) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Pair<?, ?> stat = (Pair<?, ?>) grid.getAdapter().getItem(i);
                texts.add(stat.first + " " + stat.second);
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Contrast of the text against the first opaque colour painted at or behind it. */
    private static double contrast(TextView text) {
        View view = text;
        // Climbs parents until a background is a fully opaque ColorDrawable. A translucent colour
        // is passed over because what shows through it depends on the views behind.
        while (!(view.getBackground() instanceof ColorDrawable) || Color.alpha(((ColorDrawable) view.getBackground()).getColor()) != 255) {
            view = (View) view.getParent();
        }
        // ColorUtils gives a ratio from 1 (same colour) to 21 (black on white); the tests ask for
        // at least 3.
        return ColorUtils.calculateContrast(text.getCurrentTextColor(), ((ColorDrawable) view.getBackground()).getColor());
    }

    /**
     * Native graphics and a fixed 360×640 dp xhdpi screen make text measurement and line wrapping
     * match a real phone size, which the line-count check depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void storedNightShowsItsValuesInTheSleepSections() throws Exception {
        CheckinDetailActivity activity = open(storeNight());

        View details = activity.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container).getView();
        assertEquals("Sleep", ((TextView) details.findViewById(R.id.activity_with_fragment_toolbar_textview)).getText().toString());
        assertTrue(texts(section(activity, "HeaderFragment")).contains("7h 30m"));
        List<String> stats = texts(section(activity, "SleepStatsFragment"));
        assertTrue(stats.toString(), stats.contains("1:30:00 Deep sleep"));
        assertTrue(stats.toString(), stats.contains("5:00:00 Light sleep"));
        assertTrue(stats.toString(), stats.contains("85% Sleep quality"));
        // Only laid-out cells are checked. Each stat must take exactly two lines; the message
        // reports anything else as a wrapped value.
        GridView grid = (GridView) section(activity, "SleepStatsFragment").findViewById(R.id.fragment_stats_expandable);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView stat = (TextView) grid.getChildAt(i).findViewById(R.id.fragment_stat_element);
            assertEquals("a value wraps: " + stat.getText(), 2, stat.getLineCount());
        }
        // The stats section must paint the resolver's colour for sleep reports, not keep a default
        // background.
        assertEquals("the stats drawn white on white", DetailsBackgroundColorResolver.getBackgroundColor(ActivityDefinitionsProvider.getInstance()
                .getActivityForType("sleepreport", null)), ((ColorDrawable) section(activity, "SleepStatsFragment").getBackground()).getColor());
        assertEquals(View.VISIBLE, section(activity, "NoteFragment").getVisibility());
        assertTrue(texts(section(activity, "NoteFragment")).contains("Slept like a log"));
        // The night has no photos, so the photos section is hidden.
        assertEquals(View.GONE, section(activity, "PhotosFragment").getVisibility());
    }

    /**
     * The link handler must accept the URI and start the screen. The controller is created alone
     * so a global layout listener is attached before the first layout; the listener fails on the
     * hundredth pass.
     */
    @Test
    public void nightOpenedByItsLinkSettles() throws Exception {
        ICheckIn night = storeNight();
        assertTrue(new CheckInViewUriHandler().handleUri(mApplication, Uri.parse(DeepLinkUtils.SCHEME + "://checkin/" + night.getId() + "?type=sleepreport"), null));
        ActivityController<CheckinDetailActivity> controller = Robolectric.buildActivity(CheckinDetailActivity.class,
                started(CheckinDetailActivity.class.getName())).create();
        CheckinDetailActivity activity = controller.get();
        AtomicInteger layouts = new AtomicInteger();
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() ->
                assertTrue("layout passes without end", layouts.incrementAndGet() < 100));
        controller.start().postCreate(null).resume().visible();
        View likes = activity.findViewById(R.id.fragment_check_in_details_likes);
        SyncTestSupport.await("the sections and likes", () -> section(activity, "SleepStatsFragment") != null && likes.isShown());

        // Once sections and likes are shown, the count is reset, and a further second on the main
        // looper must bring no new layout pass.
        layouts.set(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, layouts.get());
    }

    /**
     * Uses a run, not a night, so the note and tag sections sit on an activity's colours. The note
     * section's root view is itself the TextView.
     */
    @Test
    public void aRunsNoteAndTagPromptReadOnTheirSections() throws Exception {
        CheckIn run = new CheckIn("activity", "run");
        run.setTimestamp(System.currentTimeMillis());
        run.setNote("Hilly");
        CheckinDetailActivity activity = open(run, "TagFragment");

        assertTrue("the note", contrast((TextView) section(activity, "NoteFragment")) >= 3);
        assertTrue("the tag prompt", contrast((TextView) section(activity, "TagFragment").findViewById(R.id.fragment_tag_add_tags)) >= 3);
    }

    /**
     * At xhdpi one dp is two pixels, so a size set in dp instead of the dimension would differ;
     * the tolerance is 1 px.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void weightIsShownAtTheTextSizeOfItsDimension() throws Exception {
        CheckIn weight = new CheckIn("weight");
        weight.setTimestamp(System.currentTimeMillis());
        weight.setProperty("weight", 72.5);
        CheckinDetailActivity activity = open(weight, "WeightFragment");

        ViewGroup section = (ViewGroup) section(activity, "WeightFragment");
        // The value view is added after the section appears, so the test waits for its single
        // child.
        SyncTestSupport.await("the weight", () -> section.getChildCount() == 1);
        TextView value = (TextView) section.getChildAt(0);
        assertTrue(value.getText().toString(), value.getText().toString().startsWith("72.5"));
        assertEquals(activity.getResources().getDimension(R.dimen.fragment_weight_value_text_size), value.getTextSize(), 1f);
    }

    @Test
    public void deleteConfirmedGoesToTheSyncServiceAndClosesTheScreen() throws Exception {
        ICheckIn night = storeNight();
        CheckinDetailActivity activity = open(night);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_menu_toolbars);
        // Taps the toolbar's delete item, which must ask for confirmation first.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_delete_check_in_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Intent delete = null;
        // Drains every recorded service start and keeps the last DELETE one; other starts are
        // discarded.
        for (Intent started; (started = shadowOf(mApplication).getNextStartedService()) != null; ) {
            if ("DELETE".equals(started.getStringExtra("ACTION TYPE"))) {
                delete = started;
            }
        }
        assertNotNull(delete);
        // Start id 2 follows the insert's 1. The delete is run by hand, and then both the server
        // and the local store must be empty.
        mSupport.service.onStartCommand(delete, 0, 2);
        SyncTestSupport.await("the delete", () -> mSupport.serverCheckIns("sleepreport").isEmpty()
                && storedNights() == 0);
        // The deleted check-ins travel as a parcelable array; the first must be the stored night.
        assertEquals(night.getId(), ((ICheckIn) delete.getParcelableArrayExtra("CHECK INS")[0]).getId());
    }

    /** The next activity started with the action or of the class, waiting for it. */
    private Intent started(String actionOrClass) throws Exception {
        AtomicReference<Intent> found = new AtomicReference<>();
        SyncTestSupport.await(actionOrClass, () -> {
            // Drains started activities within each poll and stops once one matches; non-matching
            // intents are consumed and lost.
            for (Intent intent; found.get() == null && (intent = shadowOf(mApplication).getNextStartedActivity()) != null; ) {
                if (actionOrClass.equals(intent.getAction())
                        || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                    found.set(intent);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Performs a toolbar menu item as if tapped.
     */
    private void menu(CheckinDetailActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.main_menu_toolbars)).getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * Edits only the note through the completion screen, then pushes the resulting sync through by
     * hand. The edit intent must come from the menu first, since started consumes earlier intents.
     */
    private void editNote(CheckinDetailActivity activity, String note) throws Exception {
        menu(activity, R.id.action_edit);
        Intent edit = started(CompletionActivity.class.getName());
        CompletionActivity completion = Robolectric.buildActivity(CompletionActivity.class, edit).setup().get();
        SyncTestSupport.await("the completion screen", () -> completion.findViewById(R.id.completion_fragment_note) != null);
        ((EditText) completion.findViewById(R.id.completion_fragment_note)).setText(note);
        completion.findViewById(R.id.toolbar_accept_button).performClick();
        // Accepting must close the completion screen and leave its result.
        assertTrue(completion.isFinishing());
        // The two activities are built separately, so the completion result is handed back to the
        // details screen for the edit intent by hand.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(completion).getResultIntent());

        // Each service start caused by the saved edit is run with start id 3, so the change
        // reaches the server before the caller waits on it.
        for (Intent started; (started = shadowOf(mApplication).getNextStartedService()) != null; ) {
            mSupport.service.onStartCommand(started, 0, 3);
        }
    }

    @Test
    public void nightWithoutTagsIsEditedAndSavedAndItsNoteCleared() throws Exception {
        ICheckIn night = storeNight();
        CheckinDetailActivity activity = open(night);

        editNote(activity, "Woke up twice");
        SyncTestSupport.await("the edited note on the server", () ->
                "Woke up twice".equals(mSupport.serverCheckIns("sleepreport").get(0).getPropertyAsString("note")));
        // An empty note must remove the note property on the server, not store an empty string.
        editNote(activity, "");
        SyncTestSupport.await("the note gone from the server", () ->
                mSupport.serverCheckIns("sleepreport").get(0).getPropertyAsString("note") == null);
    }

    @Test
    public void reportedProblemMailCarriesTheZippedCheckIn() throws Exception {
        ICheckIn night = storeNight();
        CheckinDetailActivity activity = open(night);
        // Granted before the menu action, so writing the attachment is not held up by a permission
        // request.
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        menu(activity, R.id.action_report_a_problem);
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);

        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(night.getId()));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is read back through the content resolver as a zip; its first entry must
        // be checkins.json.
        ZipInputStream zip = new ZipInputStream(mApplication.getContentResolver().openInputStream(attachment));
        assertEquals("checkins.json", zip.getNextEntry().getName());
        // The \A delimiter makes the Scanner return the rest of the entry as one token.
        assertTrue(new Scanner(zip).useDelimiter("\\A").next().contains(night.getId()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareOpensTheChooserWithTheShortLinkAndTheScreenshot() throws Exception {
        ICheckIn night = storeNight();
        CheckinDetailActivity activity = open(night);
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A sleep night shows Generate report, so the share button must stay clear of it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.generate_report).getVisibility());
        assertShareButtonAtTheBottomRight(activity);
        activity.findViewById(R.id.activity_main_fab_static).performClick();
        Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);

        // Asks the server for the night's short link again; the test relies on the same id
        // yielding the same link that the share text ends with after a blank line.
        String shortLink = API.getInstance().callRequest(new ShareRequest(night.getId())).getShortLink();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + shortLink));
        Uri screenshot = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // read() returns -1 only on an empty stream, so this proves the screenshot has at least
        // one byte.
        assertTrue(mApplication.getContentResolver().openInputStream(screenshot).read() >= 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOwnRunShowsTheShareButtonAtTheBottomRight() throws Exception {
        CheckIn run = new CheckIn("activity", "run");
        run.setTimestamp(System.currentTimeMillis());
        // The run is posted through the support first, so it belongs to the user and has an id.
        CheckinDetailActivity activity = open(mSupport.post(run), "TagFragment");

        // A run has no Generate report, which is the other case for the button placement.
        assertEquals(View.GONE, activity.findViewById(R.id.generate_report).getVisibility());
        assertShareButtonAtTheBottomRight(activity);
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.activity_main_fab_static).performClick();
        assertNotNull(started(Intent.ACTION_CHOOSER));
    }

    /**
     * Drawn whole and opaque in the bottom right quarter of the screen, clear of the toolbar and of Generate report;
     * its glyph lies inside its circle and contrasts at least 3:1 with it.
     */
    private static void assertShareButtonAtTheBottomRight(CheckinDetailActivity activity) {
        View fab = activity.findViewById(R.id.activity_main_fab_static);
        // Full alpha and scale rule out a button caught mid-animation.
        assertTrue(fab.isShown());
        assertEquals(1f, fab.getAlpha(), 0f);
        assertEquals(1f, fab.getScaleX(), 0f);
        assertEquals(1f, fab.getScaleY(), 0f);
        Rect screen = bounds(activity.getWindow().getDecorView());
        Rect button = bounds(fab);
        // Screen y grows downward, so a centre right of and below the screen centre puts the
        // button in the bottom right quarter.
        assertTrue(button + " in " + screen, screen.contains(button) && button.centerX() > screen.centerX() && button.centerY() > screen.centerY());
        assertFalse("over the toolbar", Rect.intersects(button, bounds(activity.findViewById(R.id.main_menu_toolbars))));
        View report = activity.findViewById(R.id.generate_report);
        // Generate report counts only when shown; a gone view keeps stale bounds.
        assertFalse("over Generate report", report.isShown() && Rect.intersects(button, bounds(report)));
        // The glyph is what is drawn not grey (the circle, its rim and its shadow are grey).
        Bitmap drawn = Bitmap.createBitmap(fab.getWidth(), fab.getHeight(), Bitmap.Config.ARGB_8888);
        fab.draw(new Canvas(drawn));
        // top walks down the middle column to the first fully opaque pixel, the top of the circle,
        // so the radius is middle − top. For example, width 112 and first opaque y = 8 give middle
        // 56 and radius 48. The centre is taken as (middle, middle), assuming a square button.
        int middle = fab.getWidth() / 2, top = 0;
        while (Color.alpha(drawn.getPixel(middle, top)) < 255) {
            top++;
        }
        double contrast = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                int pixel = drawn.getPixel(x, y);
                // A pixel is glyph when its red, green and blue are not all equal.
                if (Color.red(pixel) != Color.blue(pixel) || Color.green(pixel) != Color.blue(pixel)) {
                    // Pixel centres (+0.5) must fall strictly inside the circle's radius.
                    assertTrue("glyph at " + x + "," + y + " outside the circle", Math.hypot(x + 0.5 - middle, y + 0.5 - middle) < middle - top);
                    // The circle colour is sampled at its top edge. The best contrast over all
                    // glyph pixels is kept, so anti-aliased edges do not pull it below 3.
                    contrast = Math.max(contrast, ColorUtils.calculateContrast(pixel, drawn.getPixel(middle, top)));
                }
            }
        }
        assertTrue("glyph contrast " + contrast, contrast >= 3);
    }

    /**
     * Screen coordinates of the view; Rect treats right and bottom as exclusive, so views that
     * only touch do not intersect.
     */
    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void likesAndCommentsLoadAndALikeReachesTheServer() throws Exception {
        ICheckIn night = storeNight();
        // Seeds one comment on the night as the session user before the screen opens, so the
        // comment count must load as 1.
        API.getInstance().callRequest(new NewCommentRequest(mSupport.session, EndPointType.CHECK_IN, night.getId(),
                "Well rested", new ArrayList<Tag>()));
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(mSupport.session));
        profile.setName("Ada");
        profile.setPictureUri(Uri.parse("http://127.0.0.1/ada.png"));
        // The logged profile gets a name and picture, so the screen has a user to show for the
        // like and comment.
        UserProfileManager.setLoggedUserProfile(profile);
        CheckinDetailActivity activity = open(night);

        CenteredCustomFontViewWithText likes = (CenteredCustomFontViewWithText) activity.findViewById(R.id.fragment_check_in_details_likes);
        CenteredCustomFontViewWithText comments = (CenteredCustomFontViewWithText) activity.findViewById(R.id.fragment_check_in_details_comment);
        SyncTestSupport.await("the counts", () -> "1".equals(comments.getText().toString()) && likes.isShown());
        assertEquals("0", likes.getText().toString());

        likes.performClick();
        // The heart checks and the count rises at once, before the server has the like, which is
        // awaited after.
        assertTrue(likes.isChecked());
        assertEquals("1", likes.getText().toString());
        SyncTestSupport.await("the like on the server", () -> likesOnServer(night).size() == 1);
        assertEquals(mSupport.session.getUserId(), likesOnServer(night).get(0).getFrom().getId());

        comments.performClick();
        // Tapping the comment count opens the likes and comments screen for this night's id.
        Intent social = started(LikesAndCommentsDetailsActivity.class.getName());
        assertEquals(night.getId(), social.getStringExtra("CHECK_IN_ID_KEY"));
        LikesAndCommentsDetailsActivity screen = Robolectric.buildActivity(LikesAndCommentsDetailsActivity.class, social).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.likes_and_comments_list);
        // Two entries: the like just made and the seeded comment.
        SyncTestSupport.await("the like and the comment", () -> list.getCount() == 2);
        EditText text = (EditText) screen.findViewById(R.id.likes_and_comments_comment);
        text.setText("  ");
        screen.findViewById(R.id.likes_and_comments_send).performClick();
        // A whitespace-only comment must be refused with an error on the field, and must not be
        // sent.
        assertNotNull("empty comment not refused", text.getError());
        text.setText("See you tonight");
        screen.findViewById(R.id.likes_and_comments_send).performClick();
        SyncTestSupport.await("the new comment", () -> list.getCount() == 3);
        // The new comment comes last and ends with ": See you tonight".
        assertTrue(list.getItemAtPosition(2).toString(), list.getItemAtPosition(2).toString().endsWith(": See you tonight"));
        // The response pair holds likes first and comments second.
        List<Comment> onServer = API.getInstance().callRequest(new CommentsAndLikesRequest(mSupport.session, EndPointType.CHECK_IN, night.getId())).second;
        assertEquals(2, onServer.size());
        assertEquals("See you tonight", onServer.get(1).getComment());
    }

    @Test
    public void aFriendsNightLikedByTheUserShowsTheHeartChecked() throws Exception {
        // nanoTime makes the e-mail unique, so sign-up does not collide with accounts from earlier
        // runs.
        Session friend = API.getInstance().callRequest(new SignRequest("friend" + System.nanoTime() + "@example.com", "secret1", SignRequest.Mode.UP));
        ICheckIn night = API.getInstance().callRequest(new NewCheckInRequest(friend, night()));
        // The night belongs to the friend, but the like is made before the screen opens, so the
        // heart must load checked with a count of 1.
        API.getInstance().callRequest(new LikeRequest(EndPointType.CHECK_IN, night.getId()));
        CheckinDetailActivity activity = open(night);

        CenteredCustomFontViewWithText likes = (CenteredCustomFontViewWithText) activity.findViewById(R.id.fragment_check_in_details_likes);
        SyncTestSupport.await("the likes", () -> likes.getVisibility() == View.VISIBLE);
        assertEquals("1", likes.getText().toString());
        assertTrue(likes.isChecked());
        // findViewById returns null, so someone else's night has no share button in its layout at
        // all.
        assertNull("a share button", activity.findViewById(R.id.activity_main_fab_static));
    }

    /**
     * Reads the likes half of the response. Checked failures are rethrown unchecked, so await
     * conditions can call it like a getter.
     */
    private List<Like> likesOnServer(ICheckIn checkIn) {
        try {
            return API.getInstance().callRequest(new CommentsAndLikesRequest(mSupport.session, EndPointType.CHECK_IN, checkIn.getId())).first;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
