package com.tellalio.android.argus.check_ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A night stored on the phone opens in the details screen with its sections (C3), and deleting it
 * there goes to the sync service and closes the screen (C5).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinDetailActivityTest {

    private Application mApplication;
    private SyncTestSupport mSupport;
    private CheckInsDatabase mDatabase;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // start() uses the context this provider keeps; it is created again for this test's application.
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        mSupport = new SyncTestSupport(mApplication);
        mDatabase = new CheckInsDatabase(mApplication);
    }

    @After
    public void tearDown() {
        mSupport.stop();
    }

    private ICheckIn storeNight() throws Exception {
        long end = System.currentTimeMillis() - 3600000L;
        CheckIn night = new CheckIn("sleepreport");
        night.setStart(end - 450 * 60000L);
        night.setEnd(end);
        night.setTimestamp(end);
        night.setProperty("duration", 450 * 60d);
        night.setProperty("deepDuration", 5400);
        night.setProperty("lightDuration", 18000);
        night.setProperty("awakeDuration", 3600);
        night.setValue(85);
        night.setNote("Slept like a log");
        mSupport.service.onStartCommand(new Intent(mApplication, CheckInsSyncService.class)
                .putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", night), 0, 1);
        SyncTestSupport.await("the stored night", () -> mDatabase.countPending() == 0 && storedNights() == 1);
        CheckInsCursor cursor = mDatabase.queryByType("sleepreport", null, null);
        ICheckIn stored = cursor.getObjectAtPosition(0);
        cursor.close();
        return stored;
    }

    private int storedNights() {
        CheckInsCursor cursor = mDatabase.queryByType("sleepreport", null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private CheckinDetailActivity open(ICheckIn checkIn) throws Exception {
        CheckinDetailActivity.start(checkIn);
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(CheckinDetailActivity.class.getName(), intent.getComponent().getClassName());
        final CheckinDetailActivity activity = Robolectric.buildActivity(CheckinDetailActivity.class, intent).setup().get();
        SyncTestSupport.await("the sections", () -> section(activity, "SleepStatsFragment") != null);
        return activity;
    }

    private static View section(CheckinDetailActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? fragment.getView() : null;
    }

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

    @Test
    public void storedNightShowsItsValuesInTheSleepSections() throws Exception {
        CheckinDetailActivity activity = open(storeNight());

        View details = activity.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container).getView();
        assertEquals("Sleep", ((TextView) details.findViewById(R.id.activity_with_fragment_toolbar_textview)).getText().toString());
        assertTrue(texts(section(activity, "HeaderFragment")).contains("7h 30m"));
        List<String> stats = texts(section(activity, "SleepStatsFragment"));
        assertTrue(stats.toString(), stats.contains("1:30:00 Deep sleep"));
        assertTrue(stats.toString(), stats.contains("5:00:00 Light sleep"));
        assertTrue(stats.toString(), stats.contains("85% Sleep quality"));
        assertEquals(View.VISIBLE, section(activity, "NoteFragment").getVisibility());
        assertTrue(texts(section(activity, "NoteFragment")).contains("Slept like a log"));
        assertEquals(View.GONE, section(activity, "PhotosFragment").getVisibility());
    }

    @Test
    public void deleteConfirmedGoesToTheSyncServiceAndClosesTheScreen() throws Exception {
        ICheckIn night = storeNight();
        CheckinDetailActivity activity = open(night);

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_menu_toolbars);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_delete_check_in_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        Intent delete = null;
        for (Intent started; (started = shadowOf(mApplication).getNextStartedService()) != null; ) {
            if ("DELETE".equals(started.getStringExtra("ACTION TYPE"))) {
                delete = started;
            }
        }
        assertNotNull(delete);
        mSupport.service.onStartCommand(delete, 0, 2);
        SyncTestSupport.await("the delete", () -> mSupport.serverCheckIns("sleepreport").isEmpty()
                && storedNights() == 0);
        assertEquals(night.getId(), ((ICheckIn) delete.getParcelableArrayExtra("CHECK INS")[0]).getId());
    }
}
