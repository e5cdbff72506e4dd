/*
 * Drives the guided workout player end to end under Robolectric. startWorkout walks the hub's plan
 * or free-play screens, the workout's detail and the download screen to get the player's intent.
 * play then runs the player by firing the VideoView's prepared and completion listeners and
 * advancing the main looper. The media-info provider set up in setUp gives a length for each clip
 * the app's MediaPlayers open and records each clip's file name in mCues. The tests check those
 * names, the labels play collects, the rows logged to the local database and the check-in passed
 * to the sync service; WorkoutTestSupport supplies a signed-up user and fresh static state,
 * created in setUp and stopped in tearDown.
 */
package com.tellalio.android.argus.workoutplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.api.request.WorkoutPlanCheckStateRequest;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The guided player, started from today's workout of a plan as a user does, with this test as the phone's media engine. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPlayerJobTest {

    private WorkoutTestSupport mSupport;
    /** The clips that the player's audio players opened, in order. */
    private final List<String> mCues = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mSupport = new WorkoutTestSupport();
        // Cue clips last 100 ms, the built-in music a minute.
        Field path = DataSource.class.getDeclaredField("dataSource");
        // The provider is handed only the DataSource, whose path field is private, so the path is
        // read through reflection.
        path.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String clip;
            try {
                clip = (String) path.get(source);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Only the file name is kept, so a path ending in "/Audio-Number-5.mp4" is recorded as
            // "Audio-Number-5.mp4".
            mCues.add(clip.substring(clip.lastIndexOf('/') + 1));
            // The second argument is the preparation delay, so each clip is ready at once.
            return new ShadowMediaPlayer.MediaInfo(clip.contains("Music-") ? 60000 : 100, 0);
        });
    }

    @After
    public void tearDown() {
        // Clears the default session and the API target and stops the server, so no test inherits
        // another's backend.
        mSupport.stop();
    }

    /** From the plan's Play, or a row of the free-play list, through the workout's detail and its downloads to the player. */
    private Intent startWorkout(int freePlayRow) throws Exception {
        ActivityController<WorkoutPlanActivity> controller = Robolectric.buildActivity(WorkoutPlanActivity.class).setup();
        WorkoutPlanActivity hub = controller.get();
        // A negative row takes the subscribed plan's Play button; zero or more picks that row of
        // the free-play list.
        if (freePlayRow < 0) {
            // Waiting for today's name and for the progress bar to be gone keeps the click from
            // landing before the plan's data has loaded.
            WorkoutTestSupport.await("today's workout", () -> hub.getActiveFragment() instanceof PlanSubsciptionFragment
                    && hub.getActiveFragment().getView() != null
                    && "Squat Sets".equals(((TextView) hub.getActiveFragment().getView().findViewById(R.id.lblTodayWorkoutName)).getText().toString())
                    && hub.getActiveFragment().getView().findViewById(R.id.pb).getVisibility() == android.view.View.GONE);
            hub.getActiveFragment().getView().findViewById(R.id.btnPlay).performClick();
        } else {
            WorkoutTestSupport.await("the free-play list", () -> hub.getActiveFragment() instanceof PlanFreePlanFragment
                    && ((ListView) hub.getActiveFragment().getView().findViewById(R.id.list)).getAdapter() != null);
            ListView list = hub.getActiveFragment().getView().findViewById(R.id.list);
            // The row's view is built from the adapter and clicked directly, rather than through
            // the list's performItemClick.
            list.getAdapter().getView(freePlayRow, null, list).performClick();
        }
        WorkoutTestSupport.await("the workout's detail", () -> hub.getActiveFragment() instanceof WorkoutDetailFragment
                && hub.getActiveFragment().getView() != null);
        hub.getActiveFragment().getView().findViewById(R.id.btnDoWorkout).performClick();
        // Robolectric only records started activities, so the download screen is built by hand
        // from the intent the detail button started.
        ActivityController<ProgramDownloadActivity> download = Robolectric.buildActivity(ProgramDownloadActivity.class,
                mSupport.nextStarted(ProgramDownloadActivity.class)).setup();
        WorkoutTestSupport.await("the audio pack", () -> download.get().isFinishing());
        // Cycling the hub through pause and resume mimics coming back from the finished download
        // screen before the videos step is awaited.
        controller.pause().resume();
        // Peeking leaves the intent in place, so nextStarted can both take it and assert that it
        // is the player.
        WorkoutTestSupport.await("the videos", () -> shadowOf(mSupport.app).peekNextStartedActivity() != null);
        return mSupport.nextStarted(WorkoutPlayerActivity.class);
    }

    /**
     * Sums each time-to-sample entry of the first "vide" track as count × delta ÷ timescale; one
     * entry of 90 samples at delta 1000 with timescale 30000 gives 90 × 1000 ÷ 30000 = 3.0
     * seconds.
     */
    private static double videoSeconds(String path) throws Exception {
        Movie movie = MovieCreator.build(new FileInputStream(path).getChannel());
        for (Track track : movie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                double seconds = 0;
                for (TimeToSampleBox.Entry entry : track.getDecodingTimeEntries()) {
                    seconds += (double) entry.getCount() * entry.getDelta() / track.getTrackMetaData().getTimescale();
                }
                return seconds;
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("No video track in " + path);
        return 0;
    }

    /**
     * Runs the main looper five times faster than the wall clock (the player's timers tick in real seconds) and
     * plays the video view's movie as a device would: prepared when set up, moving on while started, complete at its
     * end; collects the count-down and rest labels shown on the way, each time one changes.
     */
    private void play(WorkoutPlayerActivity player, List<String> labels, long seconds, BooleanSupplier until) throws Exception {
        VideoView video = player.findViewById(R.id.videoView);
        ShadowVideoView engine = shadowOf(video);
        TextView countDown = player.findViewById(R.id.lblCountDown);
        TextView rest = player.findViewById(R.id.restLabel);
        // Remembers the listener already fired, so each newly set listener is called once and a
        // listener left in place is not called again.
        MediaPlayer.OnPreparedListener prepared = null;
        String[] shown = {"", ""};
        int position = 0;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out; cues " + mCues + ", labels " + labels);
            }
            if (engine.getOnPreparedListener() != null && engine.getOnPreparedListener() != prepared) {
                prepared = engine.getOnPreparedListener();
                prepared.onPrepared(null);
            }
            if (engine.getCurrentVideoState() == ShadowVideoView.START) {
                // The movie advances 100 ms per pass, capped at its parsed length; a 3.0 s clip
                // reaches its end after 30 passes in the started state.
                position = Math.min(position + 100, (int) (videoSeconds(engine.getVideoURIString()) * 1000));
                video.seekTo(position);
                if (position >= videoSeconds(engine.getVideoURIString()) * 1000) {
                    // At the end the view is suspended and the position reset before the
                    // completion listener runs, so a movie the listener sets up starts from zero.
                    video.suspend();
                    position = 0;
                    if (engine.getOnCompletionListener() != null) {
                        engine.getOnCompletionListener().onCompletion(null);
                    }
                }
            }
            // Sleeping 20 ms of wall time for every 100 ms of looper time makes the player's
            // timers run five times faster than real time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView[] views = {countDown, rest};
            for (int i = 0; i < 2; i++) {
                // A label is added only when its text differs from the last one seen, so a
                // count-down shown over many passes is recorded once.
                if (!shown[i].equals(views[i].getText().toString())) {
                    shown[i] = views[i].getText().toString();
                    labels.add(shown[i]);
                }
            }
        }
    }

    @Test
    public void playerJoinsTheClipsStepsThroughSetsRepsAndRestsThenLogsAndChecksIn() throws Exception {
        // Scheduling the program for today on the server lets startWorkout take the plan route
        // (row -1) to today's workout.
        mSupport.scheduleProgram(3, "Quick Start");
        Intent intent = startWorkout(-1);
        // The schedule id is read before playing, so the check-state poll at the end asks about
        // the same schedule.
        String scheduleId = WorkoutPlansManager.getInstance().getScheduleId();
        ActivityController<WorkoutPlayerActivity> controller = Robolectric.buildActivity(WorkoutPlayerActivity.class, intent).setup();
        WorkoutPlayerActivity player = controller.get();
        ImageView mute = player.findViewById(R.id.btnMute);
        // The mute button counts as drawn only when it is shown and fully opaque, in view alpha
        // and in image alpha (255).
        java.util.function.BooleanSupplier drawn = () -> mute.isShown() && mute.getAlpha() == 1f && mute.getImageAlpha() == 255;
        String movie = shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString();
        // Get ready: the loop clip once per rep, under the intro cues.
        assertEquals(3.0, videoSeconds(movie), 0.01);

        List<String> labels = new java.util.ArrayList<>();
        // The screen in the middle of each set (count 2/3) and of each rest (04 s left), each time it changes.
        TextView count = player.findViewById(R.id.lblCountDown), rest = player.findViewById(R.id.restLabel);
        TextView heading = player.findViewById(R.id.lblcurrentExercise), name = player.findViewById(R.id.lblExerciseName2);
        TextView nextUp = player.findViewById(R.id.lblNextUp), nextValue = player.findViewById(R.id.lblNextExerciseValue);
        List<String> screens = new java.util.ArrayList<>();
        boolean[] tapped = {false};
        // The condition records the screen each pass and ends the loop once any activity has been
        // started, which is the completion screen checked below.
        play(player, labels, 90, () -> {
            String screen = player.findViewById(R.id.restView).isShown() + " " + heading.getText() + ": " + name.getText()
                    + " " + player.findViewById(R.id.lblTime).isShown() + " " + drawn.getAsBoolean()
                    + (nextValue.isShown() ? " " + nextValue.getText() : "") + (nextUp.isShown() && nextUp.getAlpha() > 0 ? " " + nextUp.getText() : "");
            // The mute taps happen once: after the get-ready screen has been recorded as the first
            // entry and while the mute button is fully drawn.
            if (!tapped[0] && screens.size() == 1 && drawn.getAsBoolean()) {
                tapped[0] = true;
                // In the first set the sound is on: one tap on the mute button silences it, another brings it back.
                mute.performClick();
                assertEquals(R.drawable.button_sound_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
                assertTrue(drawn.getAsBoolean());
                // Muting is checked through the ringer mode as well as the icon, so the button is
                // expected to silence the phone itself.
                assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
                mute.performClick();
                assertEquals(R.drawable.button_sound_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
            }
            // A screen is recorded only at mid-set or mid-rest moments, and only when it differs
            // from the previous record, which gives one entry per set or rest.
            if (("2/3".equals(count.getText().toString()) || "00:04".equals(rest.getText().toString()))
                    && (screens.isEmpty() || !screens.get(screens.size() - 1).equals(screen))) {
                screens.add(screen);
            }
            return shadowOf(mSupport.app).peekNextStartedActivity() != null;
        });
        assertTrue(tapped[0]);
        // After the get-ready each set's screen shows the time and the mute button; a rest between two sets names that exercise.
        String squats = "false Current exercise: Bodyweight Squat true true", pushups = "false Current exercise: Pushup true true";
        // Eight screens: the get-ready, then a set and a rest alternating; a rest before another
        // set of the same exercise reads "Next up", and the rest before the next exercise names it
        // in the value label.
        assertEquals(java.util.Arrays.asList("true Current exercise: Bodyweight Squat false false Pushup", squats,
                "true Next exercise: Bodyweight Squat false false Next up: Bodyweight Squat", squats, "true Next exercise: Pushup false false Pushup",
                pushups, "true Next exercise: Pushup false false Next up: Pushup", pushups), screens);

        // The last exercise: start clip, two loops and the end clip.
        assertEquals(4.0, videoSeconds(movie), 0.01);
        for (String label : new String[]{"1/3", "2/3", "00:05", "00:01"}) {
            assertTrue(label + " in " + labels, labels.contains(label));
        }
        // Two exercises of two sets each, every set's reps counted.
        assertEquals(labels.toString(), 4, java.util.Collections.frequency(labels, "3/3"));
        String cues = mCues.toString();
        for (String cue : new String[]{"Audio-ExerciseName-Bodyweight Squat", "Audio-SetWords-set", "Audio-Number-1.mp4",
                "Audio-SetWords-of", "Audio-Number-2.mp4", "Audio-Reps-reps", "Audio-DoneSet-", "Audio-Rest-rest for",
                "Audio-Number-5.mp4", "Audio-Time-seconds", "Audio-RestEnd-", "Audio-Finish-workout complete"}) {
            assertTrue(cue + " in " + cues, cues.contains(cue));
        }
        // Rows are ordered by exercise id, so the first exercise's sets come before the second's.
        Cursor sets = new Database().query("SELECT vals, notes, exercise_id FROM log_fitness_tracker WHERE workout_log_uuid = ?"
                + " ORDER BY exercise_id", intent.getStringExtra("workout_log_uuid"));
        assertEquals(4, sets.getCount());
        sets.moveToFirst();
        // The first row holds "-1|3" in vals and the program note, matching a set of three reps.
        assertEquals("-1|3", sets.getString(0));
        assertEquals("from training programs", sets.getString(1));
        sets.moveToPosition(1);
        // With four rows ordered by id, row 1 holding 101 and row 2 holding 102 place the change
        // from the first exercise to the second exactly halfway.
        assertEquals(101, sets.getInt(2));
        sets.moveToPosition(2);
        assertEquals(102, sets.getInt(2));
        sets.close();
        // Polls until the schedule's check-state request returns no workout; checked exceptions
        // are rethrown unchecked because a BooleanSupplier can't throw them.
        WorkoutTestSupport.await("the server's log", () -> {
            try {
                return API.getInstance().callRequest(new WorkoutPlanCheckStateRequest(scheduleId)).getWorkout() == null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        Intent completion = mSupport.nextStarted(CompletionActivity.class);
        CheckIn logged = completion.getParcelableExtra("CHECK IN");
        assertEquals("workout", logged.getSubtype());
        // The completion screen's title shows how long the workout took.
        CompletionActivity screen = Robolectric.buildActivity(CompletionActivity.class, completion).setup().get();
        TextView title = screen.findViewById(R.id.toolbar_textview);
        WorkoutTestSupport.await("the title", () -> title.getText().toString().contains(" in "));
        // The duration must be at least 1, so the title's formatted time is not the zero case.
        assertTrue(logged.getDuration() >= 1);
        assertTrue(title.getText().toString(), title.getText().toString().endsWith(" in " + new DurationFormatter(true).format(logged.getDuration())));
        screen.findViewById(R.id.toolbar_accept_button).performClick();
        // The accept button's result is handed back to the player by hand, as Robolectric does not
        // deliver it on its own.
        shadowOf(player).receiveResult(completion, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The player's answer to the accepted result is to start CheckInsSyncService with an
        // INSERT of the workout check-in and to finish.
        Intent sync = shadowOf(mSupport.app).getNextStartedService();
        assertEquals(CheckInsSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("INSERT", sync.getStringExtra("ACTION TYPE"));
        CheckIn workout = sync.getParcelableExtra("CHECK IN");
        assertEquals("workout", workout.getSubtype());
        assertTrue(player.isFinishing());
        // No further activity follows the completion screen.
        assertNull(shadowOf(mSupport.app).getNextStartedActivity());
    }

    @Test
    public void restGivenInMinutesCountsDownItsMinutes() throws Exception {
        // Row 2 of the free-play list is a workout with a rest given in minutes.
        ActivityController<WorkoutPlayerActivity> controller = Robolectric.buildActivity(WorkoutPlayerActivity.class, startWorkout(2)).setup();
        List<String> labels = new java.util.ArrayList<>();
        TextView rest = controller.get().findViewById(R.id.restLabel);
        play(controller.get(), labels, 40, () -> "02:59".equals(rest.getText().toString()));
        // The user leaves the screen; the paused player's timers stand still.
        controller.pause();

        // A 180-second rest is announced with the number clip for 180 and shown as 03:00 before it
        // counts down to 02:59.
        assertTrue(labels.toString(), labels.contains("03:00"));
        assertTrue(mCues.contains("Audio-Number-180.mp4"));
    }

    @Test
    public void backKeyAsksWhetherToQuitTheWorkout() throws Exception {
        ActivityController<WorkoutPlayerActivity> controller = Robolectric.buildActivity(WorkoutPlayerActivity.class, startWorkout(2)).setup();
        WorkoutPlayerActivity player = controller.get();

        // Both halves of the key press are sent, as a real back press would deliver them.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        controller.pause();

        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit != null && quit.isShowing());
        // The dialog's message must be the quit_workout string.
        assertEquals(player.getString(R.string.quit_workout), shadowOf(quit).getMessage().toString());
    }

    @Test
    public void restBeforeTheNinthExercisePreviewsTheNinthExercise() throws Exception {
        // Row 2's workout supplies the two exercises that are copied into ten below.
        Intent intent = startWorkout(2);
        DataProgramWorkout workout = intent.getParcelableExtra("workout_jsonobject");
        // Ten exercises, the n-th with n reps.
        List<WorkoutExercises> exercises = new java.util.ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Parcel parcel = Parcel.obtain();
            // Entries alternate between the workout's first and second exercises (i % 2 gives 0,
            // 1, 0, …).
            workout.exerciseList.get(i % 2).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The parcel round trip gives each entry its own object, so setting reps on one leaves
            // the others and the originals unchanged.
            WorkoutExercises exercise = WorkoutExercises.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            exercise.setExerciseReps(String.valueOf(i + 1));
            exercises.add(exercise);
        }
        // The edited workout replaces the one in the intent before the player is built from it.
        workout.exerciseList = exercises;
        ActivityController<WorkoutPlayerActivity> controller = Robolectric.buildActivity(WorkoutPlayerActivity.class,
                intent.putExtra("workout_jsonobject", workout)).setup();
        WorkoutPlayerActivity player = controller.get();

        // Index 8 is the ninth exercise, which was given 9 reps.
        player.loadExerciseDuringRest(8);
        // The user leaves; the get-ready count-down stops.
        controller.pause();

        // The preview runs the ninth exercise's loop clip once per rep.
        assertEquals(9.0, videoSeconds(shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString()), 0.01);
    }
}
