/*
 * Stores sleep and weight check-ins, attaches the insights fragments to a bare FragmentActivity,
 * and reads back what the list rows and statistic tiles show. The helpers flatten views into text,
 * so each check compares plain strings. Loading runs asynchronously, so each check polls through
 * SyncTestSupport.await until the text matches. setUp builds the sync support and activity for
 * each test, and tearDown stops the support again.
 */
package com.tellalio.android.argus.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.check_ins.timeline.formatters.HourAndMinutesDurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.PercentageFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.RelativeTimeOffsetFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;
import com.tellalio.android.argus.db.StatisticMethod;
import com.tellalio.android.argus.db.StatisticType;
import com.tellalio.android.argus.main_menu.SleepTimeCheckInListViewBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The insights tab of a signed-in user: the nights stored on the backend stand-in come down, show
 * newest first with their duration and efficiency, and the statistics follow the chosen span.
 */
@RunWith(RobolectricTestRunner.class)
public class InsightsFragmentTest {

    private Application mApplication;
    private SyncTestSupport mSupport;
    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        mSupport = new SyncTestSupport(mApplication);
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mSupport.stop();
    }

    /**
     * Stores one sleep report that runs from start to start plus minutes and is stamped at its
     * end; 480 minutes gives an end 28,800,000 ms after the start and a duration property of
     * 28,800 seconds. The time zone is the default zone's offset at the start, in hours, so an
     * offset of 7,200,000 ms is stored as 2.0.
     */
    private void night(Calendar start, int minutes, int efficiency) throws Exception {
        CheckIn night = new CheckIn("sleepreport");
        night.setStart(start.getTimeInMillis());
        night.setEnd(start.getTimeInMillis() + minutes * 60000L);
        night.setTimestamp(night.getEnd());
        night.setTimeZone(TimeZone.getDefault().getOffset(start.getTimeInMillis()) / 3600000f);
        night.setProperty("duration", minutes * 60d);
        night.setValue(efficiency);
        mSupport.post(night);
    }

    /**
     * Works on a clone so the shared midnight is left as it was; (midnight, 0, -1) is 23:00 on the
     * evening before.
     */
    private static Calendar at(Calendar midnight, int days, int hours) {
        Calendar time = (Calendar) midnight.clone();
        time.add(Calendar.DAY_OF_YEAR, days);
        time.add(Calendar.HOUR_OF_DAY, hours);
        return time;
    }

    /**
     * Depth-first walk that ends every TextView's text with '|', so the text keeps the layout
     * order of the row.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Starts past the header views, because adapter positions count headers too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            StringBuilder text = new StringBuilder();
            collectText(list.getAdapter().getView(i, null, list), text);
            // split drops the trailing empty string, so "x|8h 00m|90%|" gives [x, 8h 00m, 90%],
            // and the last two parts become "8h 00m 90%".
            String[] parts = text.toString().split("\\|");
            rows.add(parts[parts.length - 2] + " " + parts[parts.length - 1]);
        }
        return rows.toString();
    }

    private String statistics() {
        ViewGroup items = (ViewGroup) mActivity.findViewById(R.id.flow_layout_statistics);
        List<CharSequence> values = new ArrayList<>();
        // Before the layout is inflated the container is null and "[]" comes back, so await keeps
        // polling instead of throwing.
        for (int i = 0; items != null && i < items.getChildCount(); i++) {
            values.add(((TextView) items.getChildAt(i).findViewById(R.id.text_view_statistic_value)).getText());
        }
        return values.toString();
    }

    private void awaitStatistics(final String expected) throws InterruptedException {
        SyncTestSupport.await("statistics " + expected, () -> expected.equals(statistics()));
    }

    @Test
    public void nightsComeDownNewestFirstWithStatisticsPerSpan() throws Exception {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Bed times of 22:00 (about 400 days back), 23:00 last evening and 01:00 today, lasting
        // 600, 480 and 330 minutes at 50, 90 and 70 percent.
        night(at(midnight, -400, -2), 600, 50);
        night(at(midnight, 0, -1), 480, 90);
        night(at(midnight, 0, 1), 330, 70);

        ArrayList<InsightsStatistic> statistics = new ArrayList<>();
        statistics.add(new InsightsStatistic("Bed time", StatisticMethod.AVERAGE, StatisticType.TIME_OF_DAY_MIDNIGHT_ROUNDED, "start", new RelativeTimeOffsetFormatter()));
        statistics.add(new InsightsStatistic("Duration", StatisticMethod.AVERAGE, StatisticType.VALUE, "duration", new HourAndMinutesDurationFormatter()));
        statistics.add(new InsightsStatistic("Efficiency", StatisticMethod.AVERAGE, StatisticType.VALUE, "value", new PercentageFormatter()));
        InsightsFragment fragment = new InsightsFragment();
        // Arguments must be in place before the transaction, because Android does not allow
        // setArguments once a fragment is added.
        fragment.setArguments(InsightsFragment.newArguments(false, "sleepreport", null, statistics, new SleepTimeCheckInListViewBinder()));
        // commitNow attaches the fragment synchronously, so its views can be found right below.
        mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        final ListView list = (ListView) mActivity.findViewById(R.id.list_view_insights);
        // The count excludes headers, so this waits until all three stored nights have reached the
        // adapter.
        SyncTestSupport.await("the nights", () -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == 3);
        assertEquals("[8h 00m 90%, 5h 30m 70%, 10h 00m 50%]", rows(list));

        // The first span leaves out the old night: (480 + 330) / 2 = 405 minutes is 6H 45M, (90 +
        // 70) / 2 = 80%, and 23:00 and 01:00 average to 00:00.
        awaitStatistics("[00:00, 6H 45M, 80%]");
        mActivity.findViewById(R.id.checkable_span_all).performClick();
        // With all three nights: (600 + 480 + 330) / 3 = 470 minutes is 7H 50M, (50 + 90 + 70) / 3
        // = 70%, and offsets of -2, -1 and +1 hours from midnight average to -40 minutes, giving
        // 23:20.
        awaitStatistics("[23:20, 7H 50M, 70%]");
        mActivity.findViewById(R.id.checkable_span_month).performClick();
        awaitStatistics("[00:00, 6H 45M, 80%]");
        mActivity.findViewById(R.id.checkable_span_all).performClick();
        awaitStatistics("[23:20, 7H 50M, 70%]");
        mActivity.findViewById(R.id.checkable_span_year).performClick();
        awaitStatistics("[00:00, 6H 45M, 80%]");
        // A second click on the span that is already chosen must leave it checked.
        mActivity.findViewById(R.id.checkable_span_year).performClick();
        assertTrue(((ToggleButton) mActivity.findViewById(R.id.checkable_span_year)).isChecked());
    }

    @Test
    public void statisticsShowInTheUsersUnits() throws Exception {
        UserProfile profile = new UserProfile();
        profile.setUnits(UnitsType.IMPERIAL);
        // The imperial profile is global state, so the finally block clears it for the other
        // tests.
        UserProfileManager.setLoggedUserProfile(profile);
        try {
            CheckIn weight = new CheckIn("weight");
            weight.setProperty("weight", 72.5);
            // Saved straight to the local database as already synced, so no backend is needed for
            // this test.
            new CheckInsDatabase(mApplication).save(weight, CheckInsDatabase.STATE_SYNCED);
            ArrayList<InsightsStatistic> statistics = new ArrayList<>();
            statistics.add(new InsightsStatistic("Weight", StatisticMethod.AVERAGE, StatisticType.VALUE, "weight", new WeightFormatter()));
            InsightsStatisticsFragment fragment = new InsightsStatisticsFragment();
            fragment.setArguments(InsightsStatisticsFragment.newArguments(false, "weight", null, statistics));
            mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            // 72.5 kg is about 159.8 lb, which shows as 160 LB.
            awaitStatistics("[160 LB]");
        } finally {
            UserProfileManager.setLoggedUserProfile(null);
        }
    }
}
