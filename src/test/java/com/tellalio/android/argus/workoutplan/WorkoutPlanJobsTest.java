package com.tellalio.android.argus.workoutplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessSearchExercises;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The workout-plan jobs, from the main screen's workout button, against the stand-in and its static hosts. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPlanJobsTest {

    private WorkoutTestSupport mSupport;

    @Before
    public void setUp() throws Exception {
        mSupport = new WorkoutTestSupport();
    }

    @After
    public void tearDown() {
        mSupport.stop();
    }

    private WorkoutPlanActivity openHub() throws Exception {
        WorkoutPlanActivity hub = Robolectric.buildActivity(WorkoutPlanActivity.class).setup().get();
        WorkoutTestSupport.await("the free-play list", () -> hub.getActiveFragment() instanceof PlanFreePlanFragment
                && freePlayList(hub).getAdapter() != null);
        return hub;
    }

    private static ListView freePlayList(WorkoutPlanActivity hub) {
        return (ListView) hub.getActiveFragment().getView().findViewById(R.id.list);
    }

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

        assertTrue(mSupport.app.getSharedPreferences(mSupport.app.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE)
                .getBoolean("saveDB", false));
        DataFitnessSearchExercises squat = new DataFitnessSearchExercises(new Database(), 101);
        assertEquals("Bodyweight Squat", squat.exerciseName);
        assertEquals(3, squat.steps.size());
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "TellalioFitness/.nomedia").exists());
    }

    @Test
    public void freePlayListAndProgramBannersLoad() throws Exception {
        WorkoutPlanActivity hub = openHub();

        assertEquals(java.util.Arrays.asList("Quick Core", "Full Body Express"), names(freePlayList(hub)));
        ViewPager banners = hub.getActiveFragment().getView().findViewById(R.id.viewpager);
        WorkoutTestSupport.await("the banners", () -> banners.getAdapter() != null);
        assertEquals(2, banners.getAdapter().getCount());
        assertTrue(WorkoutPlanCache.loadFromCache("Strength_Foundations-Banner.png", hub).length() > 0);
        assertTrue(WorkoutPlanCache.loadFromCache("Cardio_Burn-Banner.png", hub).length() > 0);
    }
}
