/*
 * Runs a guided workout on an Android screen. For each exercise of a plan passed in the starting
 * Intent, it splices MP4 clips (start, loop and end videos, plus spoken cues) into one movie file
 * and plays it in a VideoView, while counting reps, sets and rests. Start-up goes through
 * refreshData and then initialize or initializeFitnessTest, which preview the first exercise while
 * countDownReady counts down and then calls loadExerciseAtIndex(0). Each exercise load rebuilds
 * the movie and starts a chain of spoken cues. That chain is driven by
 * audioPlayerDidFinishPlaying, which reads mCurrentStage to pick the next cue, so every cue method
 * sets its stage before its clip ends. Rep counts come from time markers that timeObserver polls
 * against the video position, while rests, durations and the workout clock run on java.util.Timer
 * tasks that skip ticks while mIsPaused is set and touch views through runOnUiThread.
 */
package com.tellalio.android.argus.workoutplan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessSearchExercises;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.fitness.DataLogFitnessTracker;
import com.tellalio.android.argus.workoutplan.data.fitness.DataParamDetail;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessTestLog;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.model.FittestResultModel;
import com.tellalio.android.argus.workoutplan.utils.MediaPlayerEx;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.SilenceTrackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All workout state lives in fields shared by view callbacks, MediaPlayer completion listeners and
 * Timer threads. A Timer thread only changes views through runOnUiThread, while counters such as
 * mReadyCount or mRestCountDown are read and written from both sides.
 */
public class WorkoutPlayerActivity extends BaseFragmentActivity {

    private static String TAG = WorkoutPlayerActivity.class.getSimpleName();
    /**
     * Tick period in milliseconds for every repeating Timer in this class, so each countdown and
     * the workout clock move by one second per tick.
     */
    private final static long DELAY = 1000;
    /**
     * Marker name for the nth loop clip in a spliced movie, such as loop3. timeObserver treats any
     * marker whose name contains loop as a rep boundary.
     */
    public static final String LOOP_D = "loop%d";

    private Button mBtnBuiltIn, mBtnOther;
    private RelativeLayout mBtnContinue;
    private ImageView mBtnForward;
    private AudioManager audioManager;
    private ImageView mBtnMute;
    /**
     * Index into the music array of musicplayer.json. The next and previous controls keep it
     * between 0 and 8, so every index loads only if the array has at least nine entries.
     */
    private int mBackgroundMusicIndex = 0;


    /**
     * Replaced in onCreate by the parcelable passed under WORKOUT_JSONOBJECT, so this initial
     * instance is only a placeholder until then.
     */
    private DataProgramWorkout mDataProgramWorkout = new DataProgramWorkout();
    private WorkoutExercises mDataProgramWorkoutExercise;
    /**
     * Exercises with header rows removed by refreshData. Every index used by the player, the
     * progress bar, the forward and back buttons and the next-up labels refers to this list, not
     * to the workout's raw exerciseList.
     */
    private ArrayList<WorkoutExercises> mDataProgramWorkoutExercises;
    private DataFitnessWorkoutLog mDataFitnessWorkoutLog;
    /**
     * Whole musicplayer.json object. Its music array feeds the background player, and its other
     * arrays (Intro, Ready, Rest and so on) list the clip variants that getDataSounValues picks
     * from.
     */
    private JSONObject mDataSound;
    private JSONArray mMusicArray;

    private static String TITLE = "title";
    private static String ALBUM = "album";
    private static String FILENAME = "filename";
    private static String MUSIC_KEY = "music";
    private static String JSON_FILENAME = "musicplayer.json";

    private MediaPlayerEx mForeGroundPlayer;
    private MediaPlayerEx mBackGroundPlayer;
    private ViewGroup mMainView;
    private VideoView mVideoView;
    /**
     * Description clip chosen for the exercise that will be previewed next, or empty when none
     * exists. loadExerciseAtIndex sets it for the following exercise, and loadExerciseDuringRest
     * reads it while building that exercise's rest preview.
     */
    private String mDescriptionPath = "";
    /**
     * Float index of the current exercise, rounded with Math.round whenever it is used as a list
     * index. loadMovie sets it to -1 while the first exercise is only being previewed.
     */
    private float mCurrentExerciseIndex;
    private Timer mExerciseTimer;
    /**
     * Whether the video was running when the workout was paused, so that startPressed knows
     * whether to resume the video or the foreground clip.
     */
    private boolean mVideoWasPlaying;


    /**
     * Next rep number spoken and shown by playRepsCount. It runs from 1 to the exercise's reps and
     * then wraps back to 1.
     */
    private int mRepsCount;
    private int mDurationRepCount;
    /**
     * Seconds left in the get-ready countdown, in the countdown of a timed exercise and in the
     * rest countdown. Each is shown as mm:ss and lowered once per DELAY tick by its own TimerTask.
     */
    private int mReadyCount, mDurationTimerCount, mRestCountDown;

    private Timer mPublishRepsTimer;
    private Timer mCountTimer;
    private Timer mDurationTimer;
    private Timer mWorkoutTimer;
    /**
     * Elapsed workout seconds shown in both time labels. A value below 1 also means the workout
     * clock has not started yet, which is how initialize, initializeFitnessTest and
     * workoutPlayerLoadExercise start it only once.
     */
    private int mWorkoutTimerCount;
    private Timer mDurationRepTimer;
    private Timer mRestTimer;
    /**
     * Last cue started, holding one of the mK stage codes below. audioPlayerDidFinishPlaying
     * switches on it when a foreground clip ends.
     */
    private int mCurrentStage;

    /**
     * True when another exercise follows the current one. playRest uses it to skip the rest after
     * the final set of the last exercise.
     */
    private boolean mHasNextExerciseInWorkout;
    /**
     * True when the exercise's reps value ends in s, meaning its length is in seconds. Such
     * exercises run a duration countdown, and their movie markers do not count reps.
     */
    private boolean mIsDurationBased;

    /**
     * One-based set number within the current exercise. It is compared with getExerciseSets() to
     * decide between another set and the next exercise.
     */
    private int mCurrentSet;
    private boolean mIsMute;

    private TextView mLblExerciseName;
    private TextView mLblExerciseName2;
    private TextView mLblTime;
    private TextView mLblTime2;
    private TextView mLblRestText;
    private TextView mRestLabel;
    private TextView mLblNextUp;
    private TextView mLblcurrentExercise;
    private TextView mLblNextExerciseValue;
    private TextView mLblCountDown;
    private TextView album;
    private TextView title;
    private ImageView mNext;
    private ImageView mPrevios;
    private ImageView mPause;
    /**
     * Reps and effort chosen on the fit-test feedback spinners. They stay null until a selection
     * event fires, and saveRep, continuePressed and saveFitnessTest read them.
     */
    private String mRepsItem;
    private String mRepsharditem;

    /**
     * Pause flag tested by every TimerTask, by the marker poll and by playAfterDuration, so
     * nothing advances or starts while it is set.
     */
    private boolean mIsPaused;

    private ImageView mBtnRevind;
    private ImageView mBtnPlay;
    private TextView mBtnSongName;
    private ViewGroup mPausedView;
    private ViewGroup mMusicView;
    private ViewGroup mRestView;

    private ViewGroup mViewFeedback;
    private RelativeLayout mainLayout,exitLayout;

    private LinearLayout mProgressView;

    /**
     * Cleared in init. When set, saveRep marks its log as free play and save skips the
     * ProgramEngine log.
     */
    private boolean mIsTry;

    private static final String WORKOUT_JSONOBJECT = "workout_jsonobject";
    private static final String WORKOUT_LOG_UUID = "workout_log_uuid";
    private static final String WORKOUT_BEGIN = "BEGIN";
    private static final String WORKOUT_BEGIN_NEXT = "BEGIN_NEXT";
    private static final String WORKOUT_SET = "SET";
    private static final String WORKOUT_CURRENT_SET = "CURRENT_SET";
    private static final String WORKOUT_REP = "REP";
    private static final String WORKOUT_GET_READY = "GET_READY";
    private static final String WORKOUT_AUDIO_TIME_MINUTES = "Audio-Time-minutes";
    private static final String WORKOUT_AUDIO_TIME_SECONDS = "Audio-Time-seconds";
    private static final String WORKOUT_AUDIO_LASTEXERCISE = "Audio-LastExercise-%d-%d";
    private static final String WORKOUT_AUDIO_INTRODUCTION_AGAIN = "Audio-IntroductionAgain-our next exercise is";
    private static final String WORKOUT_AUDIO_INTRODUCTION = "Audio-Introduction-the first exercise is";
    private static final String WORKOUT_AUDIO_EXERCISE_DES = "Audio-ExerciseDescription-%s-%d-1";
    private static final String WORKOUT_AUDIO_EXERCISE_NAME = "Audio-ExerciseName-%s";
    private static final String WORKOUT_AUDIO_EXERCISE_DES1 = "Audio-ExerciseDescription-%s-%d-%d";
    private static final String WORKOUT_AUDIO_NUMBER = "Audio-Number-%d";
    private static final String WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE = "Audio-ExerciseName-Bodyweight Shuffle";
    private static final String WORKOUT_AUDIO_REPETITION_ENCOURAGEMENT = "Audio-RepetitionEncouragement-%d-%d";
    private static final String WORKOUT_AUDIO_EXERCISE_TIP = "Audio-ExerciseTip-%s-%d-1";
    private static final String WORKOUT_AUDIO_EXERCISE_TIP1 = "Audio-ExerciseTip-%s-%d-%d";
    private static final String DEFAULT_TIMER = "00:00";
    private static final String PREPARE_NEXT_EXERCISE = "PREPARE_NEXT_EXERCISE";

    private static final String STRING_MP4_FORMAT = "%s%s.mp4";
    private static final String MP4_FORMAT = "mp4";
    private static final String HEADER = "header";
    private static final String MINUTE = "min";
    private static final String REPS = "reps";
    private static final String VIDEO_START = "start";
    private static final String VIDEO_LOOP = "loop";
    private static final String VIDEO_END = "end";
    private static final String SOUND_TRACKER = "soun";
    private static final String VIDEO_TRACKER = "vide";
    private static final String WORKOUT_SOUND_OF = "OF";
    private static final String WORKOUT_SOUND_GET_READY_NEXT_SET = "GET_READY_NEXT_SET";
    private static final String WORKOUT_SOUND_SET_END = "SET_END";
    private static final String WORKOUT_SOUND_SET_MAX = "SET_MAX";
    private static final String WORKOUT_SOUND_SET_ONE = "SET_ONE";
    private static final String WORKOUT_SOUND_REST_FOR = "REST_FOR";
    private static final String WORKOUT_FINISH = "WORKOUT_FINISH";
    private static final int VIDEOSEEK_POSITION = 10;
    private static final String WORKOUT_SOUND_AND = "AND";
    private static final String WORKOUT_EXERCISE_VIDEO_START = "exercise_video_start";
    private static final String WORKOUT_EXERCISE_VIDEO_LOOP = "exercise_video_loop";
    private static final String WORKOUT_EXERCISE_VIDEO_END = "exercise_video_end";
    private static final int MAX_SPINNER_VALUE = 120;
    private static final String FREEPLAY_PROGRAM = "from freeplay playpen";
    private static final String TRAINING_PROGRAM = "from training programs";

    private static final String AUDIO_EXERCISENAME = "Audio-ExerciseName";
    private static final String AUDIO_REPS_REP = "Audio-Reps-rep";
    private static final String AUDIO_REPS_REPS = "Audio-Reps-reps";

    /**
     * Stage codes for mCurrentStage. Only their distinctness matters, since they are compared only
     * as the cases of audioPlayerDidFinishPlaying.
     */
    private final int mKRepsCount = 107;
    private final int mKRep = 118;
    private final int mKRepMaxEnd = 119;
    private final int mKRepsCountEnd = 108;
    private final int mKGetReady = 105;
    private final int mKAnd = 106;
    private final int mKBegin = 101;
    private final int mKExerciseName = 102;
    private final int mKSet = 103;
    private final int mKSetMaxEnd = 104;
    private final int mKSetEnd = 109;
    private final int mKNextSet = 113;
    private final int mKRestStart = 110;
    private final int mKRestNumber = 211;
    private final int mKNextExercise = 112;
    private final int mKRestSeconds = 111;
    private final int mKDurationRepCount = 116;
    private final int mKDurationRepCountLast = 117;
    private final int mKEndWorkout = 115;
    private boolean mAudioController = true;
    /**
     * Step within the multi-clip rep and set announcements. playInitalizeRep moves mRepCount from
     * 0 to 1, and playInitalizeSet moves mSetCount from 0 to 3; each returns to 0 on its last
     * clip.
     */
    private int mRepCount = 0;
    private int mSetCount = 0;
    /**
     * Polling runnable built by timeObserver. playGetReady, startPressed and the mKAnd stage post
     * it on the video view, and it reposts itself every 100 ms while markers remain and the
     * workout is not paused.
     */
    private Runnable mTimeObserver = null;
    /** The markers of the loaded exercise's movie, armed afresh for each set. */
    private ArrayList<VideoData> mMarkers;
    /**
     * Set once saveFitnessTest has run, so that save does not write the fit-test logs a second
     * time.
     */
    private boolean mSaveFitTest = false;
    /**
     * Delay in milliseconds between loading a set or rep cue with changeTrack and starting it
     * through playAfterDuration.
     */
    private int postDelayedTime = 500;
    private CheckIn checkIn;
    /**
     * Reps and feedback collected from the feedback panel for each fit-test exercise.
     * saveFitnessTest consumes the list and then sets the field to null.
     */
    private ArrayList<FittestResultModel> mFittestResult = new ArrayList<FittestResultModel>();

    /**
     * Builds the screen from the Intent extras WORKOUT_JSONOBJECT (the workout) and
     * WORKOUT_LOG_UUID (its log), wires every control, then starts the preview through refreshData
     * and the first background track. The views and both players must exist before refreshData
     * runs, because the preview fills labels and loads the foreground player.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get workout
        Bundle bundle = getIntent().getExtras();
        mDataProgramWorkout = bundle.getParcelable(WORKOUT_JSONOBJECT);
        String log_uuid = bundle.getString(WORKOUT_LOG_UUID);

        // A failure to open the workout log is only logged. mDataFitnessWorkoutLog then stays
        // null, and saveRep and postWorkoutLog read it later.
        try {
            Database db = new Database();
            mDataFitnessWorkoutLog = new DataFitnessWorkoutLog(db, log_uuid);
        } catch (Exception e) {
            Log.e(TAG, "JSONException", e);
        }

        // Makes the hardware volume keys act on the music stream while this screen is in front.
        // onKeyDown adjusts the same stream itself.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_program_workout_player);

        // music player title view
        this.title = (TextView) findViewById(R.id.txttitle);
        this.album = (TextView) findViewById(R.id.txtalbum);

        mNext = (ImageView) findViewById(R.id.musicforward);
        mPrevios = (ImageView) findViewById(R.id.musicprev);
        mPause = (ImageView) findViewById(R.id.musicpause);

        // Loads musicplayer.json into mDataSound and mMusicArray before refreshData and
        // loadPlayer, which both read them.
        init();
        //Initalize the players
        mBackGroundPlayer = new MediaPlayerEx();
        mForeGroundPlayer = new MediaPlayerEx();

        mNext.setOnClickListener(nextListener);
        mPrevios.setOnClickListener(previousListener);
        mPause.setOnClickListener(pauseListener);


        mLblTime = (TextView) findViewById(R.id.lblTime);
        mLblTime2 = (TextView) findViewById(R.id.lblTime2);

        //Mute Button
        mBtnMute = (ImageView) findViewById(R.id.btnMute);

        mLblRestText = (TextView) findViewById(R.id.lblRestText);
        mRestLabel = (TextView) findViewById(R.id.restLabel);

        mLblNextUp = (TextView) findViewById(R.id.lblNextUp);
        mLblcurrentExercise = (TextView) findViewById(R.id.lblcurrentExercise);
        mLblNextExerciseValue = (TextView) findViewById(R.id.lblNextExerciseValue);
        mVideoView = (VideoView) findViewById(R.id.videoView);

        mLblCountDown = (TextView) findViewById(R.id.lblCountDown);

        mBtnForward = (ImageView) findViewById(R.id.btnForward);
        mBtnRevind = (ImageView) findViewById(R.id.btnRevind);
        mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);

        mainLayout.setEnabled(true);

        mPausedView = (ViewGroup) findViewById(R.id.pausedView);
        mRestView = (ViewGroup) findViewById(R.id.restView);
        mViewFeedback = (ViewGroup) findViewById(R.id.feedbackView);
        mMusicView = (ViewGroup) findViewById(R.id.musicView);
        mMainView = (ViewGroup) findViewById(R.id.mainView);
        mBtnContinue = (RelativeLayout) findViewById(R.id.continuelayout);
        mBtnSongName = (TextView) findViewById(R.id.txtPlayer);
        mBtnPlay = (ImageView) findViewById(R.id.btnPlay);

        //Music Player Set
        this.mBtnBuiltIn = (Button) findViewById(R.id.btnBuiltIn);
        this.mBtnOther = (Button) findViewById(R.id.btnOther);

        this.mProgressView = (LinearLayout) findViewById(R.id.progressView);

        exitLayout = (RelativeLayout) findViewById(R.id.exitlayout);
        // Closing the music panel re-enables the controls that the panel disabled when it opened.
        // If Other is selected, closing it also stops the background player and restores the
        // built-in label text.
        final ImageView musicPlayerBack = (ImageView) findViewById(R.id.back);

         //If Back Button Press
        musicPlayerBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtnOther.isSelected()) {
                    mBtnSongName.setText(getString(R.string.built_in_background_music));
                    mBackGroundPlayer.stopPlayBack();
                }
                mMusicView.setVisibility(View.GONE);
                mPausedView.setEnabled(true);
                mMainView.setEnabled(true);
                mainLayout.setEnabled(true);
                exitLayout.setEnabled(true);

                mBtnSongName.setEnabled(true);
            }
        });

        /*
        * Continue Button
        * Pressed
        * */
        mBtnContinue.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                continuePressed();
            }
        });

        /*
        * If Main Layout is Enabled
        * And Button Pressed
        * */
        if (mainLayout.isEnabled()) {
            mainLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewFeedback.getVisibility() == View.VISIBLE) {
                        mMainView.setEnabled(false);
                        mViewFeedback.setEnabled(true);
                    } else {
                        pausePressed();
                        mMainView.setEnabled(true);
                    }
                }
            });
        }

        /*
        * Main Layout and View
        * Pressed
        * */
        mMainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewFeedback.getVisibility() == View.VISIBLE) {
                    mMainView.setEnabled(false);
                    mViewFeedback.setEnabled(true);
                } else {
                    pausePressed();
                    mMainView.setEnabled(true);
                    mainLayout.setEnabled(true);
                }
            }
        });

        /*
        * Start Button
        * Pressed
        * */
        mBtnPlay.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startPressed();
            }
        });

        /*
        * Pause View
        * Pressed
        * */
        mPausedView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startPressed();
            }
        });

        /*
            * Mute Button
            * Pressed
            * */

        mBtnMute.setOnClickListener(new OnClickListener() {
            // mAudioController is true while the sound is on, so the first tap mutes.
            // setRingerMode changes the device ringer, not just this screen.
            public void onClick(View view) {
                if (mAudioController) {
                    mIsMute = true;
                    applyRingerMode(AudioManager.RINGER_MODE_SILENT);
                    // ADJUST_MUTE for adjustSuggestedStreamVolume exists from API 23 (M). Older
                    // releases use setStreamMute on the music stream.
                    int currentApiVersion = Build.VERSION.SDK_INT;
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                        audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_MUTE, AudioManager.STREAM_MUSIC, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                    mBtnMute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mBtnMute.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_sound_off, getTheme()));
                    mAudioController = false;
                } else {
                    mIsMute = false;
                    applyRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    int currentApiVersion = Build.VERSION.SDK_INT;
                    if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
                        audioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE, AudioManager.STREAM_MUSIC, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                    mBtnMute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mBtnMute.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.button_sound_on, getTheme()));
                    mAudioController = true;
                }
            }
        });

        /*
        * Forward Button
        * Pressed
        * */
        mBtnForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardPressed();
            }
        });

        /*
        * Backward Button
        * Pressed
        * */
        mBtnRevind.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                revindPressed();
            }
        });


        /*
        * Music Text View Pressed
        *
        * */
        mBtnSongName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the music panel disables the pause overlay, the exit control, the song
                // label and the main view, so that taps meant for the panel do not pause or quit
                // the workout.
                mMusicView.setVisibility(View.VISIBLE);
                musicViewActionBar();
                mPausedView.setEnabled(false);

                exitLayout.setEnabled(false);

                mBtnSongName.setEnabled(false);
                mMainView.setEnabled(false);

            }
        });

        /*
        * Exit Button
        * Pressed
        * */
        exitLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });


        // Set the Value and Determine if the Workout is a Fittest Workout
        if (mDataProgramWorkout.workoutName.endsWith("First Fit Test")) {
            mDataProgramWorkout.fitnessTest = "fittest-fti";
        } else if (mDataProgramWorkout.workoutName.endsWith("Second Fit Test")) {
            mDataProgramWorkout.fitnessTest = "fittest-ftm";
        } else if (mDataProgramWorkout.workoutName.endsWith("Final Fit Test")) {
            mDataProgramWorkout.fitnessTest = "fittest-ftl";
        } else if (mDataProgramWorkout.workoutName.endsWith("Fit Test")) {
            mDataProgramWorkout.fitnessTest = "fittest-ftm";
        }

        mLblExerciseName = (TextView) findViewById(R.id.lblExerciseName);
        mLblExerciseName2 = (TextView) findViewById(R.id.lblExerciseName2);
        mLblExerciseName.setText(mDataProgramWorkout.workoutName);
        mLblExerciseName2.setText(mDataProgramWorkout.workoutName);
        final Spinner repsSpinner = (Spinner) findViewById(R.id.repsspinner);
        final Spinner hardSpinner = (Spinner) findViewById(R.id.spinner);

        // initialize array list for spinner adapter
        List<String> repsCount = new ArrayList<String>();
        // Reps choices 1 to 120 as strings. saveRep parses the chosen one back with
        // Integer.parseInt, so only whole numbers can be chosen.
        for (int i = 1; i <= MAX_SPINNER_VALUE; i++) {
            repsCount.add("" + i);
        }
        List<String> howHardReps = new ArrayList<String>();
        howHardReps.add(getString(R.string.too_easy));
        howHardReps.add(getString(R.string.just_right));
        howHardReps.add(getString(R.string.brutal));

        // Each selection only stores its text. The values are read when a set is saved and when
        // the feedback panel's continue button is pressed.
        repsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mRepsItem = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        hardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mRepsharditem = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, repsCount);

        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, R.layout.spinner_item, howHardReps);

        repsSpinner.setAdapter(dataAdapter);
        hardSpinner.setAdapter(dataAdapter1);

        // Starts the preview, then the built-in music at mBackgroundMusicIndex. Both rely on the
        // JSON loaded by init.
        refreshData();
        loadPlayer(mBackgroundMusicIndex);

        mSaveFitTest = false;

    }

    /**
     * While muted, either volume key mutes again instead of raising or lowering. Volume keys are
     * consumed here, and every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean didHandle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (mIsMute) {
                    volumeMute();
                } else
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mIsMute) {
                    volumeMute();
                } else
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                didHandle = super.onKeyDown(keyCode, event);
                break;
        }
        return didHandle;
    }

    /**
     * On API 23 and later the music stream is muted. Earlier releases set its volume to 0 instead,
     * so unmuting there restores the stream's mute flag but not the level.
     */
    private void volumeMute() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * setRingerMode can throw SecurityException, for example on devices where the app may not
     * change Do Not Disturb state. The exception is only logged, and the music-stream mute done by
     * the caller still applies.
     */
    private void applyRingerMode(int mode) {
        try {
            audioManager.setRingerMode(mode);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException", e);
        }
    }

    /**
     * Recreates the WorkoutPlansManager singleton if the process lost it, and seeks the video back
     * to where onPause left it. It also silences the ringer again if this screen was muted,
     * undoing what onPause restored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (WorkoutPlansManager.getInstance() == null) {
            WorkoutPlansManager.initialize(this);
        }
        if (lastVideoPosition > 0) {
            mVideoView.seekTo(lastVideoPosition);
        }
        if (mIsMute) {
            applyRingerMode(AudioManager.RINGER_MODE_SILENT);
        }

    }

    /**
     * Built-in music resumes only while Other is not selected. With Other chosen, the background
     * player is left alone.
     */
    void playBackgroundMusic() {
        if (!mBtnOther.isSelected()) {
            mBackGroundPlayer.resumePlayBack();
        }
    }

    /**
     * Shows the title and album of music entry backgroundMusicIndex and switches the background
     * player to <audio path>/<filename>.mp4 at volume 0.05, which keeps it well below the spoken
     * cues. A missing entry raises JSONException, which is logged and leaves the labels and the
     * track unchanged.
     */
    void loadPlayer(int backgroundMusicIndex) {
        try {
            JSONObject jsonObject = mMusicArray.getJSONObject(backgroundMusicIndex);
            this.title.setText(jsonObject.getString(TITLE));
            this.album.setText(jsonObject.getString(ALBUM));
            if (jsonObject.getString(TITLE) != null) {
                if (mBtnOther.isSelected()) {
                    mBtnSongName.setText(getString(R.string.tap_to_select));
                } else {
                    mBtnSongName.setText(getString(R.string.now_playing) + jsonObject.get(TITLE));
                }

            }
            String audioPath = WorkoutPlanCache.getProgramAudioPath();
            String soundFilePath = audioPath + File.separator + jsonObject.getString(FILENAME) + ".mp4";
            try {
                mBackGroundPlayer.changeTrack(soundFilePath);
                mBackGroundPlayer.setVolume(0.05f, 0.05f);
                playBackgroundMusic();
                // Each finished track loads the next one through musicCompListener, so the
                // built-in music cycles through entries 0 to 8.
                mBackGroundPlayer.setOnCompletionListener(musicCompListener);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: ", e);
        }
    }

    void unloadPlayer() {
        this.mBackGroundPlayer.stopPlayBack();
    }

    /**
     * Pausing records whether the video was playing, so startPressed resumes the video or else the
     * foreground clip.
     */
    void pausePressed() {
        mPausedView.setVisibility(View.VISIBLE);
        mLblTime.setVisibility(View.GONE);
        //Mute Button
        mBtnMute.setVisibility(View.GONE);
        mBtnMute.setAlpha(0f);
        mForeGroundPlayer.pausePlayBack();
        mBackGroundPlayer.pausePlayBack();
        if (mVideoView != null) {
            // Only the first pause records whether the video was playing. A second pausePressed
            // while already paused, as onPause can cause, would otherwise see the paused video and
            // overwrite the flag with false, and startPressed would then resume the wrong player.
            if (!mIsPaused) {
                mVideoWasPlaying = mVideoView.isPlaying();
            }
            mVideoView.pause();
        }
        mIsPaused = true;

    }

    /**
     * Returns the smallest multiple of ceilMul that is at least val + ceilMul. For example,
     * nextCeil(7.3, 5) = ceil(12.3 / 5) * 5 = 15, and nextCeil(10, 5) = ceil(3) * 5 = 15. It is
     * used to leave a spoken clip at least ceilMul spare seconds, rounded up to whole steps.
     */
    private double nextCeil(double val, double ceilMul) {
        return Math.ceil((val + ceilMul) / ceilMul) * ceilMul;
    }

    /**
     * Loads the next exercise and leaves it paused. During the preview the index is -1, so forward
     * loads exercise 0; on the last exercise nothing happens. For a timed exercise the old
     * countdown is cancelled and a new one is scheduled, and its ticks stay idle until
     * startPressed clears mIsPaused.
     */
    void forwardPressed() {
        if (mDataProgramWorkoutExercises.size() > mCurrentExerciseIndex + 1) {
            loadExerciseAtIndex(Math.round(mCurrentExerciseIndex) + 1);
            pausePressed();
            if (mIsDurationBased) {
                if (mDurationTimer != null) {
                    mDurationTimer.cancel();
                    mDurationTimer = null;
                }
                playDurationCount();
            }
        }
    }

    /**
     * Loads the previous exercise and leaves it paused. From the preview (-1) or from exercise 0
     * the test fails and nothing happens.
     */
    void revindPressed() {
        if (mCurrentExerciseIndex - 1 >= 0) {
            loadExerciseAtIndex(Math.round(mCurrentExerciseIndex) - 1);
            pausePressed();
            if (mIsDurationBased) {
                if (mDurationTimer != null) {
                    mDurationTimer.cancel();
                    mDurationTimer = null;
                }
                playDurationCount();
            }
        }
    }
    /**
     * Reads the asset through one read call into a buffer sized by available(), then decodes it as
     * UTF-8. It returns null if the asset cannot be opened or read.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open(JSON_FILENAME);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Log.e(TAG, "IOEception : ", ex);
            return null;
        }
        return json;
    }

    /**
     * A JSON error is only logged, which leaves mDataSound or mMusicArray null for the cue and
     * music lookups that follow.
     */
    void init() {
        try {
            mDataSound = new JSONObject(loadJSONFromAsset());
            mMusicArray = mDataSound.getJSONArray(MUSIC_KEY);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException ", e);
        }

        mIsTry = false;
    }

    /**
     * Undoes pausePressed. Depending on mVideoWasPlaying it restarts either the video and its
     * marker polling or the paused foreground clip, and then resumes built-in music. The timer
     * tasks resume by themselves, since they only test mIsPaused.
     */
    void startPressed() {
        mPausedView.setVisibility(View.GONE);
        mLblTime.setVisibility(View.VISIBLE);
        //Mute Button
        mBtnMute.setVisibility(View.VISIBLE);
        mBtnMute.setAlpha(1f);
        mLblCountDown.setVisibility(View.VISIBLE);
        if (mVideoWasPlaying) {
            mVideoView.start();
            mVideoView.postDelayed(mTimeObserver, 100);
        } else {
            mForeGroundPlayer.resumePlayBack();
        }
        playBackgroundMusic();
        mIsPaused = false;
    }

    /**
     * Counts up with wrap-around: a counter below maxVal rises by one, otherwise it restarts at
     * minVal. With maxVal 8 and minVal 0, 7 becomes 8 and 8 becomes 0.
     */
    private int incrementCounter(int counter, int maxVal, int minVal) {
        counter = (counter < maxVal) ? counter + 1 : minVal;
        return counter;
    }

    /**
     * Counts down with wrap-around: a counter above minVal falls by one, otherwise it jumps to
     * maxVal. With minVal 0 and maxVal 8, 0 becomes 8.
     */
    private int decrementCounter(int counter, int minVal, int maxVal) {
        counter = (counter > minVal) ? counter - 1 : maxVal;
        return counter;
    }

    /**
     * When a background track ends, the player is stopped and the next entry, wrapping after 8, is
     * loaded and played.
     */
    MediaPlayer.OnCompletionListener musicCompListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mBackgroundMusicIndex = incrementCounter(mBackgroundMusicIndex, 8, 0);
            unloadPlayer();
            loadPlayer(mBackgroundMusicIndex);
        }
    };

    View.OnClickListener previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mBackgroundMusicIndex = decrementCounter(mBackgroundMusicIndex, 0, 8);
            unloadPlayer();
            loadPlayer(mBackgroundMusicIndex);
        }
    };

    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mBackgroundMusicIndex = incrementCounter(mBackgroundMusicIndex, 8, 0);
            unloadPlayer();
            loadPlayer(mBackgroundMusicIndex);
        }
    };

    /**
     * Play and pause for the music panel. While background music plays, it pauses both players and
     * shows the play icon. Otherwise it shows the pause icon and resumes built-in music only,
     * leaving a paused cue for startPressed.
     */
    View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Resources.Theme theme = view.getContext().getTheme();

            if (mBackGroundPlayer.isPlaying()) {
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.landscape_music_play, theme);
                mPause.setImageDrawable(d);
                mBackGroundPlayer.pausePlayBack();
                mForeGroundPlayer.pausePlayBack();
            } else {
                Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.landscape_music_pause, theme);
                mPause.setImageDrawable(d);
                playBackgroundMusic();
            }
        }
    };

    /**
     * Keeps every exercise except those whose objectType equals header in any case; rows with no
     * objectType are kept. It then starts the regular or fit-test preview. Both previews read
     * entry 0, so the filtered list must not be empty.
     */
    void refreshData() {
        mHasNextExerciseInWorkout = false;

        this.mDataProgramWorkoutExercises = new ArrayList<WorkoutExercises>();
        if (mDataProgramWorkout.exerciseList != null) {
            for (int i = 0; i < mDataProgramWorkout.exerciseList.size(); i++) {
                WorkoutExercises exercise = mDataProgramWorkout.exerciseList.get(i);
                if (exercise.getObjectType() != null) {
                    if (!exercise.getObjectType().equalsIgnoreCase(HEADER)) {
                        this.mDataProgramWorkoutExercises.add(exercise);
                    }
                } else {
                    this.mDataProgramWorkoutExercises.add(exercise);
                }

            }
        }
        if (mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout.fitnessTest.length() > 0) {
            initializeFitnessTest();
        } else {
            initialize();
        }
    }

    /**
     * Cancels each per-exercise timer and sets it to null, so the null checks elsewhere create
     * fresh ones. The workout clock in mWorkoutTimer keeps running. The rest label is reset to
     * 00:00.
     */
    void stopTimers() {
        if (this.mCountTimer != null) {
            this.mCountTimer.cancel();
            this.mCountTimer = null;
        }
        if (this.mExerciseTimer != null) {
            this.mExerciseTimer.cancel();
            this.mExerciseTimer = null;
        }
        if (this.mRestTimer != null) {
            this.mRestTimer.cancel();
            this.mRestTimer = null;
        }
        if (this.mDurationTimer != null) {
            this.mDurationTimer.cancel();
            this.mDurationTimer = null;
        }
        if (this.mDurationRepTimer != null) {
            this.mDurationRepTimer.cancel();
            this.mDurationRepTimer = null;
        }
        if (this.mPublishRepsTimer != null) {
            this.mPublishRepsTimer.cancel();
            this.mPublishRepsTimer = null;
        }
        this.mRestLabel.setText(DEFAULT_TIMER);
    }

    /**
     * Previews the first exercise of a regular workout. It shows the rest screen with the
     * exercise's name, sets the get-ready time, and builds a movie of the intro, name and
     * description clips over the exercise's loop video; loadMovie then starts it and the
     * countdown. Any failure inside the try is logged and leaves the screen on the preview with no
     * countdown.
     */
    void initialize() {
        mLblTime.setVisibility(View.GONE);
        //Mute Button
        mBtnMute.setVisibility(View.GONE);
        mBtnMute.setAlpha(0f);
        mRestView.setVisibility(View.VISIBLE);
        mLblRestText.setVisibility(View.GONE);

        stopTimers();
        // mWorkoutTimerCount is below 1 only before the clock has started, so the clock is
        // scheduled at most once per activity.
        if (mWorkoutTimerCount < 1) {
            mWorkoutTimerCount++;
            mWorkoutTimer = new Timer();
            mWorkoutTimer.scheduleAtFixedRate(workoutTimerTask, 0, DELAY);
        }

        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_BEGIN),MP4_FORMAT);

        try {
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                mForeGroundPlayer.changeTrack(soundFilePath);
            }

            mDataProgramWorkoutExercise = this.mDataProgramWorkoutExercises.get(0);
            mCurrentExerciseIndex = 0;
            String exerciseNameTemp = mDataProgramWorkoutExercise.getExerciseName();
            mLblExerciseName.setText(exerciseNameTemp);
            mLblExerciseName.setVisibility(View.GONE);
            mLblExerciseName2.setText(mLblExerciseName.getText());

            mLblcurrentExercise.setText(getString(R.string.current_exercise));

            mLblNextUp.setVisibility(View.VISIBLE);
            // The first-exercise line is shown for 3 s. hideNextUp then sets its alpha to 0 rather
            // than hiding the view.
            String name = mLblExerciseName.getText().toString();
            String firstText = String.format(getString(R.string.first_exercise), name.replace("\n(", "("));
            mLblNextUp.setText(firstText);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideNextUp();
                }
            }, 3000);
            mLblNextExerciseValue.setText("");
            mHasNextExerciseInWorkout = false;
            if (mDataProgramWorkoutExercises.size() > 1) {
                WorkoutExercises log = (WorkoutExercises) this.mDataProgramWorkoutExercises.get(1);
                if (log != null) {
                    mLblNextExerciseValue.setText(log.getExerciseName().replace("(", "\n("));
                    mHasNextExerciseInWorkout = true;
                }

            }

            WorkoutExercises workoutExercises = this.mDataProgramWorkoutExercises.get(0);

            String exName = workoutExercises.getExerciseName().trim();
            // Default get-ready time in seconds. It is lengthened below only when a description
            // clip would not fit.
            mReadyCount = 10;
            int max = 0;
            // Description clips come in sets named
            // Audio-ExerciseDescription-<exercise>-<size>-<n>. The loop finds the largest set
            // size, trying 2 before 1, whose first clip exists, and a random n from 1 to that size
            // then picks the clip.
            for (int i = 2; i >= 1; i--) {
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES, exName, i),MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    max = i;
                    break;
                }
            }

            if (max > 0) {
                Random random = new Random();
                // Picks a clip number from 1 to max.
                int randomNumber = random.nextInt(max) + 1;
                mDescriptionPath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES1, exName, max, randomNumber),MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                    Track clipAudioTrack = getAudioTrack(mDescriptionPath);
                    double secs = getTrackTime(clipAudioTrack);

                    // Lengthens the countdown when the clip plus 5 s would not fit in it. A 7.3 s
                    // clip gives 10 < 12.3, so mReadyCount = nextCeil(7.3, 5) = 15; a 4 s clip
                    // keeps 10.
                    if (mReadyCount < 5 + secs) {
                        mReadyCount = (int) nextCeil(secs, 5);
                    }
                } else {
                    mDescriptionPath = "";
                }
            }

            String loopVideoPath = "";
            String vname = workoutExercises.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_LOOP);
            if (vname.length() > 0) {
                loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vname);
            }


            // AppendTrack plays the tracks of each list one after another. The audio therefore
            // runs intro, name and description back to back while the loop video repeats
            // underneath.
            List<Track> audioTracks = new LinkedList<Track>();
            List<Track> videoTracks = new LinkedList<Track>();

            //Audio The first exercise
            soundFilePath = getResourceAtPath(WORKOUT_AUDIO_INTRODUCTION,MP4_FORMAT);
            Track track = getAudioTrack(soundFilePath);
            audioTracks.add(track);

            //Audio Exercise Name
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_NAME, workoutExercises.getExerciseName()),MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                track = getAudioTrack(soundFilePath);
                audioTracks.add(track);
            } else {
                soundFilePath = getResourceAtPath(WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE,MP4_FORMAT);
                track = getAudioTrack(soundFilePath);
                audioTracks.add(track);
            }

            if (mDescriptionPath.length() > 0 && WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                track = getAudioTrack(mDescriptionPath);
                audioTracks.add(track);
            }


            if (loopVideoPath.length() > 0) {
                Track TrackVideoStart = getVideoTrack(loopVideoPath);
                // The loop clip is queued once per rep, with the s stripped, so "30s" repeats it
                // 30 times. A value ending in min is not stripped here, so its parseInt throws and
                // the catch below logs the error.
                for (int i = 1; i <= Integer.parseInt(workoutExercises.getExerciseReps().replace("s", "")); i++) {
                    videoTracks.add(TrackVideoStart);
                }
            }

            loadMovie(audioTracks, videoTracks);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Builds one MP4 from the appended audio and video lists, overwrites videoPath with it, points
     * the video view at it, starts the get-ready countdown and plays the movie. Every movie in
     * this class shares that one output file, so each build replaces what the video view was
     * showing.
     */
    private void loadMovie(List<Track> audioTracks, List<Track> videoTracks) {
        IsoFile out;
        try {
            Movie result = new Movie();
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            out = new DefaultMp4Builder().build(result);

            FileChannel fc = new RandomAccessFile(videoPath, "rw").getChannel();
            fc.position(0);
            out.getBox(fc);
            // A shorter movie than the last one must not keep the old one's tail.
            fc.truncate(fc.position());
            fc.close();

            Uri uri = Uri.parse(videoPath);
            mVideoView.setVideoURI(uri);

            // countDownReady is a single TimerTask instance, and java.util.Timer accepts a given
            // task only once, so this scheduling can take place only once per activity.
            if (this.mCountTimer != null) {
                this.mCountTimer.cancel();
                this.mCountTimer = null;
            }
            this.mCountTimer = new Timer();
            this.mCountTimer.scheduleAtFixedRate(this.countDownReady, 0, DELAY);

            // -1 marks the preview. playBeginExercise picks the first-exercise intro for any index
            // below 1, and forwardPressed then loads exercise 0.
            mCurrentExerciseIndex = -1;
            mVideoView.start();

        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    /**
     * Returns the first track whose handler type is soun, the MP4 sound handler. It returns null
     * when the file has no such track or cannot be read or parsed; those errors are logged.
     */
    private Track getAudioTrack(String filePath) {
        Track returnTrack = null;
        try {
            Movie audioMovie = MovieCreator.build(new FileInputStream(filePath).getChannel());
            for (Track track : audioMovie.getTracks()) {
                if (track.getHandler().equals(SOUND_TRACKER)) {
                    returnTrack = track;
                    break;
                }
            }
        } catch (Exception ignore) {
            Log.e(TAG, "exception", ignore);
        }
        return returnTrack;
    }

    /**
     * Returns the first track whose handler type is vide, the MP4 video handler. It returns null
     * for a null path, for a file without such a track, or when reading fails.
     */
    private Track getVideoTrack(String filePath) {
        Track returnTrack = null;
        Movie videoMovie;
        if (filePath != null) {
            try {
                videoMovie = MovieCreator.build(new FileInputStream(filePath).getChannel());
                for (Track track : videoMovie.getTracks()) {
                    if (track.getHandler().equals(VIDEO_TRACKER)) {
                        returnTrack = track;
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
        return returnTrack;
    }

    /**
     * Computes the duration in seconds from the decoding time-to-sample entries, where each of an
     * entry's count samples adds delta / timescale. For example, 100 samples of delta 1024 at
     * timescale 44100 give 100 * 1024 / 44100 ≈ 2.32 s. A null track throws NullPointerException.
     */
    private double getTrackTime(Track track) {
        double currentTime = 0;
        for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
            TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
            for (int j = 0; j < entry.getCount(); j++) {
                currentTime += (double) entry.getDelta() / (double) track.getTrackMetaData().getTimescale();
            }
        }
        return currentTime;
    }

    @SuppressLint("NewApi")
    void hideNextUp() {
        mLblNextUp.setAlpha(0);
    }

    /**
     * Builds an audio clip path from the cache's audio directory, the clip name and the extension,
     * with no separator added between directory and name. For example, Audio-Number-5 with type
     * mp4 gives <audio path>Audio-Number-5.mp4.
     */
    private String getResourceAtPath(String path, String type) {
        return String.format("%s%s.%s", WorkoutPlanCache.getProgramAudioPath(), path, type);
    }

    /**
     * Fit-test counterpart of initialize, with the same preview screen. The get-ready time starts
     * at 5 s and grows by the lengths of a fit-test intro clip and the first exercise's
     * description. The first-exercise line appears after 3 s and hides 3 s later. Unlike
     * initialize, nothing here is wrapped in a catch, so an empty exercise list or a failing
     * lookup propagates.
     */
    private void initializeFitnessTest() {
        mLblTime.setVisibility(View.GONE);
        //Mute Button
        mBtnMute.setVisibility(View.GONE);
        mBtnMute.setAlpha(0f);
        mRestView.setVisibility(View.VISIBLE);
        mLblRestText.setVisibility(View.GONE);

        stopTimers();
        // This path schedules workouttimer, a separate task from initialize's workoutTimerTask.
        // The count guard still lets only one clock start.
        if (mWorkoutTimerCount < 1) {
            mWorkoutTimerCount++;
            mWorkoutTimer = new Timer();
            mWorkoutTimer.scheduleAtFixedRate(workouttimer, 0, DELAY);
        }
        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_BEGIN),MP4_FORMAT);
        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
        } catch (IOException e) {
            Log.e(TAG, "Exception", e);
        }
        mDataProgramWorkoutExercise = this.mDataProgramWorkoutExercises.get(0);
        mCurrentExerciseIndex = 0;
        String exerciseNameTemp = mDataProgramWorkoutExercise.getExerciseName();
        mLblExerciseName.setText(exerciseNameTemp);
        mLblExerciseName2.setText(mLblExerciseName.getText());
        mLblcurrentExercise.setText(getString(R.string.current_exercise));
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        mLblNextUp.setAlpha(1);
                        mLblNextUp.setVisibility(View.VISIBLE);
                        mLblNextUp.setText(String.format(getString(R.string.first_exercise), mLblExerciseName.getText().toString().replace("\n(", "(")));
                        mLblNextUp.setTextColor(ContextCompat.getColor(WorkoutPlayerActivity.this, R.color.white));
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideNextUp();
                            }
                        }, 3000);
                    }
                });

            }
        }, 3000);


        mLblNextExerciseValue.setText("");
        mHasNextExerciseInWorkout = false;
        if (mDataProgramWorkoutExercises.size() > 1) {
            WorkoutExercises dataProgramWorkoutExercise = (WorkoutExercises) this.mDataProgramWorkoutExercises.get(1);
            if (dataProgramWorkoutExercise != null) {
                mLblNextExerciseValue.setText(dataProgramWorkoutExercise.getExerciseName().replace("(", "\n("));
                mHasNextExerciseInWorkout = true;
            }
        }
        WorkoutExercises dataProgramWorkoutExercise = this.mDataProgramWorkoutExercises.get(0);

        String exName = dataProgramWorkoutExercise.getExerciseName().trim();

        String introPath = "";
        mReadyCount = 5;

        String ftIntro = "Audio-FirstFitTestIntro";
        int max = 0;
        // The intro family follows the fit-test code: first, middle or last. The loop looks for
        // the largest set size, from 4 down to 1, whose first clip exists.
        for (int i = 4; i >= 1; i--) {

            if (mDataProgramWorkout.fitnessTest.equalsIgnoreCase("fittest-fti")) {
                ftIntro = "Audio-FirstFitTestIntro";
            } else if (mDataProgramWorkout.fitnessTest.equalsIgnoreCase("fittest-ftm")) {
                ftIntro = "Audio-MiddleFitTestIntro";
            } else if (mDataProgramWorkout.fitnessTest.equalsIgnoreCase("fittest-ftl")) {
                ftIntro = "Audio-LastFitTestIntro";
            }
            introPath = getResourceAtPath(String.format("%s-%d-1", ftIntro, i),MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(introPath)) {
                max = i;
                break;
            }
        }
        if (max > 0) {
            Random random = new Random();
            int randomNumber = random.nextInt(max) + 1;
            introPath = getResourceAtPath(String.format("%s-%d-%d", ftIntro, max, randomNumber),MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(introPath)) {
                mDescriptionPath = String.format("%s", introPath);
                Track clipAudioTrack = getAudioTrack(mDescriptionPath);
                double secs = getTrackTime(clipAudioTrack);
                // The compound assignment truncates to int. For example, 5 + 6.4 s of intro gives
                // 11.
                mReadyCount += secs;
            }
        }

         max = 0;
        for (int i = 2; i >= 1; i--) {
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES, exName, i),MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                max = i;
                break;
            }
        }

        if (max > 0) {
            Random random = new Random();
            int randomNumber = random.nextInt(max) + 1;
            mDescriptionPath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES1, exName, max, randomNumber),MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                Track clipAudioTrack = getAudioTrack(mDescriptionPath);
                double secs = getTrackTime(clipAudioTrack);
                // Adds the description time and rounds up to a multiple of 5. For example, 11 +
                // 8.2 = 19.2 is truncated to 19, then 5 * ceil(19 / 5.0) = 20. When no description
                // clip exists, the intro-only total is not rounded.
                mReadyCount += secs;
                mReadyCount = (int) (5 * Math.ceil(mReadyCount / 5.0));
            }
        }

        String loopVideoPath = "";
        String vname = dataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_LOOP);
        if (vname.length() > 0) {
            loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vname);
        }

        List<Track> audioTracks = new LinkedList<Track>();
        List<Track> videoTracks = new LinkedList<Track>();

        Track clipAudioTrack;
        if (introPath.length() > 0 && WorkoutPlansManager.getInstance().fileExistsAtPath(introPath)) {
            clipAudioTrack = getAudioTrack(introPath);
            audioTracks.add(clipAudioTrack);
        }

        soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_NAME, dataProgramWorkoutExercise.getExerciseName()),MP4_FORMAT);
        if (!WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE),MP4_FORMAT);
        }
        clipAudioTrack = getAudioTrack(soundFilePath);
        audioTracks.add(clipAudioTrack);
        if (mDescriptionPath.length() > 0 && WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
            clipAudioTrack = getAudioTrack(mDescriptionPath);
            audioTracks.add(clipAudioTrack);
        }

        if (loopVideoPath.length() > 0) {
            Track clipVideoTrack = getVideoTrack(loopVideoPath);

            // The loop clip is queued once more than the rep count, so 10 reps give 11 copies.
            videoTracks.add(clipVideoTrack);
            for (int i = 1; i <= getExerciseReps(); i++) {
                videoTracks.add(clipVideoTrack);
            }

            // The movie is built only when a loop clip exists. Without one, loadMovie never runs,
            // so no countdown starts either.
            loadMovie(audioTracks, videoTracks);


        }
    }

    /**
     * Maps a cue type to a clip name. Most types pick a random variant from the matching
     * musicplayer.json array, set counts become Audio-Number-<n>, and REP picks the singular word
     * only when the reps value is exactly "1". Unknown types give an empty name. For example,
     * CURRENT_SET with mCurrentSet 2 gives Audio-Number-2.
     */
    private String getSoundFileName(String type) {
        String soundString = null;

        if (type.equalsIgnoreCase(WORKOUT_BEGIN)) {
            soundString = getDataSounValues("Intro");
        } else if (type.equalsIgnoreCase(WORKOUT_BEGIN_NEXT)) {
            soundString = getDataSounValues("IntroAgain");
        } else if (type.equalsIgnoreCase(WORKOUT_SET)) {
            soundString = String.format("Audio-SetWords-set");
        } else if (type.equalsIgnoreCase(WORKOUT_CURRENT_SET)) {
            soundString = getNumericSoundFileName(mCurrentSet);
        } else if (type.equalsIgnoreCase(WORKOUT_SOUND_OF)) {
            soundString = getDataSounValues("Of");
        } else if (type.equalsIgnoreCase(WORKOUT_SOUND_SET_MAX)) {
            soundString = getNumericSoundFileName(Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets()));
        } else if (type.equalsIgnoreCase(WORKOUT_GET_READY)) {
            soundString = getDataSounValues("Ready");
        } else if (type.equalsIgnoreCase(WORKOUT_SOUND_SET_END)) {
            soundString = getDataSounValues("DoneSet");
        } else if (type.equalsIgnoreCase(WORKOUT_SOUND_SET_ONE)) {
            soundString = String.format("Audio-SetWords-just one set");
        } else if (type.equalsIgnoreCase(WORKOUT_SOUND_REST_FOR)) {
            soundString = getDataSounValues("Rest");
        } else if (type.equalsIgnoreCase(WORKOUT_SOUND_GET_READY_NEXT_SET)) {
            soundString = getDataSounValues("RestEnd");
        } else if (type.equalsIgnoreCase(WORKOUT_FINISH)) {
            soundString = getDataSounValues("Finish");
        } else if (type.equalsIgnoreCase(PREPARE_NEXT_EXERCISE)) {
            soundString = getDataSounValues("PREPARE_NEXT_EXERCISE");
        } else if (type.equalsIgnoreCase(WORKOUT_SOUND_AND)) {
            soundString = getDataSounValues("AND");
        } else if (type.equalsIgnoreCase(WORKOUT_REP)) {
            if (mDataProgramWorkoutExercise.getExerciseReps().equalsIgnoreCase("1")) {
                soundString = AUDIO_REPS_REP;
            } else {
                soundString = AUDIO_REPS_REPS;
            }

        } else {
            soundString = "";
        }
        return soundString;
    }

    private String getNumericSoundFileName(Integer num) {
        return String.format(WORKOUT_AUDIO_NUMBER, num);
    }

    /**
     * Returns a random entry of the array under key type, since nextInt(length) gives 0 to length
     * - 1. A missing key is logged and yields an empty name. An empty array makes nextInt throw
     * IllegalArgumentException, which is not caught here.
     */
    private String getDataSounValues(String type) {
        String sound = "";
        try {
            JSONArray data = mDataSound.getJSONArray(type);
            Random random = new Random();
            int min = 0;
            int max = data.length();
            int r = random.nextInt(max - min) + min;
            sound = data.getString(r);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException : ", e);
        }
        return sound;
    }

    /**
     * First step of loading exercise index for both workout kinds. It resets per-exercise flags
     * and counters, sets the transport buttons, the next-exercise label and the progress bar, and
     * returns the exercise's length in seconds when it is timed, otherwise 0. Callers check
     * whether index is inside the list themselves; outside it, only the flags and buttons change.
     */
    int workoutPlayerLoadExercise(int index) {
        showSetScreen();
        mLblNextUp.setVisibility(View.GONE);
        mVideoView.pause();
        mVideoWasPlaying = false;
        mIsDurationBased = false;
        mRepsCount = 1;
        mDurationRepCount = 1;
        // Starts the workout clock here if no preview has started it.
        if (mWorkoutTimerCount < 1) {
            mWorkoutTimerCount++;
            mWorkoutTimer = new Timer();
            mWorkoutTimer.scheduleAtFixedRate(workouttimer, 0, DELAY);
        }
        int durationSecs = 0;

        // Index 0 is tested first, so in a one-exercise workout back is disabled and forward stays
        // enabled.
        if (index == 0) {
            mBtnRevind.setEnabled(false);
            mBtnForward.setEnabled(true);
        } else if (index == mDataProgramWorkoutExercises.size() - 1) {
            mBtnRevind.setEnabled(true);
            mBtnForward.setEnabled(false);
        } else {
            mBtnRevind.setEnabled(true);
            mBtnForward.setEnabled(true);
        }

        try {
            if (mDataProgramWorkoutExercises.size() > index) {
                mRestView.setAlpha(1);
                //Mute Button
                mBtnMute.setAlpha(1f);
                stopTimers();
                mForeGroundPlayer.stopPlayBack();
                mDataProgramWorkoutExercise = mDataProgramWorkoutExercises.get(index);
                mCurrentExerciseIndex = index;

                // An empty reps value becomes "1", so the parsing in getExerciseReps and the
                // last-character test below always have a character to read.
                if (mDataProgramWorkoutExercise.getExerciseReps().length() < 1) {
                    mDataProgramWorkoutExercise.setExerciseReps("1");
                }
                String exerciseNameTemp = mDataProgramWorkoutExercise.getExerciseName();
                mLblExerciseName.setVisibility(View.GONE);
                mLblExerciseName.setText(exerciseNameTemp);
                mLblExerciseName2.setText(exerciseNameTemp);

                mLblcurrentExercise.setText(getString(R.string.current_exercise));

                // A reps value whose last character is s, such as "45s", marks a timed exercise
                // lasting that many seconds.
                if (mDataProgramWorkoutExercise.getExerciseReps().substring(mDataProgramWorkoutExercise.getExerciseReps().length() - 1, mDataProgramWorkoutExercise.getExerciseReps().length()).equalsIgnoreCase("s")) {
                    mIsDurationBased = true;
                    durationSecs = getExerciseReps();
                }

                mHasNextExerciseInWorkout = false;
                if (mDataProgramWorkoutExercises.size() > index + 1) {
                    WorkoutExercises exercise = this.mDataProgramWorkoutExercises.get(index + 1);
                    if (exercise != null) {
                        mLblNextExerciseValue.setText(exercise.getExerciseName().replace("(", "\n("));
                        mHasNextExerciseInWorkout = true;
                    } else {
                        mLblNextExerciseValue.setText("");
                    }
                } else {
                    mLblNextExerciseValue.setText(getString(R.string.none));
                }

                // The first pass of this loop removes every child, which makes the child count 0
                // and ends the loop.
                for (int i = 0; i < mProgressView.getChildCount(); i++) {
                    mProgressView.removeAllViews();
                }
                // Bar width is the view's width in dp divided by the number of exercises, with 1
                // dp of each taken by a white divider. For example, 300 dp and 5 exercises give
                // 60, drawn as 59 dp bars with 1 dp dividers. Bars up to and including the current
                // index are blue, later ones gray.
                int w1 = mProgressView.getWidth();
                int h = mProgressView.getHeight();
                float xx = 0;
                int barSize = (int) ((WorkoutPlansManager.getInstance().pxToDp(w1)) / this.mDataProgramWorkoutExercises.size());
                for (int i = 0; i < mDataProgramWorkoutExercises.size(); i++) {
                    View ivbar = new View(this);
                    ivbar.setLayoutParams(new ViewGroup.LayoutParams(WorkoutPlansManager.getInstance().convertToPixels(barSize - 1), WorkoutPlansManager.getInstance().convertToPixels(h)));
                    if (i < mCurrentExerciseIndex || i == mCurrentExerciseIndex) {
                        ivbar.setBackgroundColor(ContextCompat.getColor(this, R.color.bluebar));
                    } else
                        ivbar.setBackgroundColor(Color.GRAY);

                    ivbar.setId(100 + i);
                    mProgressView.addView(ivbar);
                    if (i == mDataProgramWorkoutExercises.size() - 1) {
                        ivbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    } else {
                        xx = xx + barSize - 1;
                        View ivbar1 = new View(this);
                        ivbar1.setLayoutParams(new ViewGroup.LayoutParams(WorkoutPlansManager.getInstance().convertToPixels(1), WorkoutPlansManager.getInstance().convertToPixels(mProgressView.getHeight())));
                        ivbar1.setBackgroundColor(Color.WHITE);
                        mProgressView.addView(ivbar1);
                        xx = xx + 1;
                    }


                }
            }
        } catch (Exception e) {

        }
        return durationSecs;
    }

    /**
     * Loads exercise index and builds its movie: an optional start clip, the loop clip once per
     * rep or enough loops to fill a timed exercise, and an optional end clip. The movie's audio is
     * the get-ready cue, 10 s of silence and exercise tips. The markers collected in endTime reach
     * timeObserver when the video is prepared. The method also picks the next exercise's
     * description and lengthens this exercise's rest to fit it. An index past the list plays the
     * finish cue and stops all timers.
     */
    @SuppressLint("NewApi")
    void loadExerciseAtIndex(int index) {

        if (mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout.fitnessTest.length() > 0) {
            loadFTExerciseAtIndex(index);
        } else {

            int durationSecs = workoutPlayerLoadExercise(index);
            double current;
            if (mDataProgramWorkoutExercises.size() > index) {
                mCurrentSet = 1;
                mRepsCount = 1;
                mDurationRepCount = 1;
                // Seconds left for loop clips once the start and end clips are taken out of a
                // timed exercise's length. For rep-based exercises durationSecs is 0 and the value
                // is not used.
                float seduation = 0;
                List<Track> audioTracks = new LinkedList<Track>();
                List<Track> videoTracks = new LinkedList<Track>();
                String startVideoPath = "";

                String vnameStart = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_START);
                if (vnameStart != null && vnameStart.length() > 0) {
                    startVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameStart);
                    Track track = getVideoTrack(startVideoPath);
                    double videoTime = getTrackTime(track);
                    seduation += videoTime;
                }

                String loopVideoPath = "";
                String vnameLoop = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_LOOP);
                double loopduration = 0;
                if (vnameLoop != null && vnameLoop.length() > 0) {
                    loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameLoop);
                    Track track = getVideoTrack(loopVideoPath);
                    loopduration = getTrackTime(track);
                }

                String endVideoPath = "";
                String vnameEnd = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_END);
                if (vnameEnd != null && vnameEnd.length() > 0) {
                    endVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameEnd);
                    Track track = getVideoTrack(endVideoPath);
                    double videoTime = getTrackTime(track);
                    seduation += videoTime;
                }
                // For example, a "30s" exercise with a 2 s start clip and a 3 s end clip leaves 25
                // s for loops.
                seduation = durationSecs - seduation;

                ArrayList<VideoData> endTime = new ArrayList<VideoData>();

              /* Insert Get Ready Sound */
                String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_GET_READY),MP4_FORMAT);
                Track clipAudioTrack = getAudioTrack(soundFilePath);
                audioTracks.add(clipAudioTrack);

          /* Insert Start Video */

                if (startVideoPath.length() > 0) {
                    // With a start clip, the start marker falls where that clip ends and the loops
                    // begin there. Without one, current starts at 1, so the first loop marker
                    // fires 1 s into the movie.
                    Track clipVideoTrack = getVideoTrack(startVideoPath);
                    current = getTrackTime(clipVideoTrack);
                    endTime.add(new VideoData("start", current));
                    videoTracks.add(clipVideoTrack);
                } else {
                    current = 1;
                }

                int max;
                int reps;
                if (mIsDurationBased) {
                    // A timed exercise gets as many loops as fill the remaining time, rounded. For
                    // example, 25 s with a 5 s loop gives round(25 / 5) = 5 loops.
                    reps = (int) Math.round((seduation) / loopduration);
                } else {
                    reps = getExerciseReps();
                }

                max = 0;
                for (int i = 4; i >= 1; i--) {
                    soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_TIP, mDataProgramWorkoutExercise.getExerciseName(), i),MP4_FORMAT);
                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                        max = i;
                        break;
                    }
                }

                // For rep counting the end clip plays the last rep, so one loop fewer is queued.
                // For example, 10 reps with an end clip give 9 loops, and the start of the end
                // clip carries the loop10 marker.
                if (!mIsDurationBased && endVideoPath.length() > 0) {
                    reps -= 1;
                }

                if (loopVideoPath.length() > 0) {
                    Track clipVideoTrack = getVideoTrack(loopVideoPath);

                    for (int i = 1; i <= reps; i++) {
                        videoTracks.add(clipVideoTrack);
                        // Each loop's marker sits at the loop's start, so a rep is counted as it
                        // begins. With a 2 s start clip and a 4 s loop, the markers run start@2,
                        // loop1@2, loop2@6, loop3@10.
                        endTime.add(new VideoData(String.format(LOOP_D, i), current));
                        current += getTrackTime(clipVideoTrack);
                    }
                }

                if (endVideoPath.length() > 0) {
                    endTime.add(new VideoData(String.format(LOOP_D, reps + 1), current));

                    Track clipVideoTrack = getVideoTrack(endVideoPath);
                    current += getTrackTime(clipVideoTrack);
                    videoTracks.add(clipVideoTrack);
                    endTime.add(new VideoData("end", current));
                }

                // After the get-ready cue comes a silent stretch matching that clip's format, with
                // 10_000 passed as its length in milliseconds, so the tips start 10 s after it.
                audioTracks.add(new SilenceTrackImpl(clipAudioTrack, 10_000));

                int randomNumber;

                if (max > 0) {

                    Random random = new Random();
                    randomNumber = random.nextInt(max) + 1;

                    soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_TIP1, mDataProgramWorkoutExercise.getExerciseName(), max, randomNumber),MP4_FORMAT);

                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                        clipAudioTrack = getAudioTrack(soundFilePath);
                        audioTracks.add(clipAudioTrack);
                    }

                    // Moves to a neighbouring variant for the second tip. With max 4, 1 becomes 2,
                    // 2 becomes 3, 3 becomes 2 and 4 becomes 3. With max 1 it gives 0, and the
                    // clip is added only if that file exists.
                    if ((randomNumber + 1) < max) {
                        randomNumber += 1;
                    } else {
                        randomNumber -= 1;
                    }

                    // Only exercises with more than 12 reps or loops get a second tip, placed
                    // after another 10 s of silence.
                    if (reps > 12) {
                        soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_TIP1, mDataProgramWorkoutExercise.getExerciseName(), max, randomNumber),MP4_FORMAT);

                        if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                            clipAudioTrack = getAudioTrack(soundFilePath);
                            audioTracks.add(new SilenceTrackImpl(clipAudioTrack, 10_000));
                            audioTracks.add(clipAudioTrack);
                        }
                    }
                }

                if (audioTracks != null && videoTracks != null) {
                    loadExerciseVideo(audioTracks, videoTracks);
                }


                mVideoView.seekTo(VIDEOSEEK_POSITION);
                // When the new movie is prepared, its markers are armed. Polling only begins when
                // playGetReady posts the runnable after the spoken set and rep cues.
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        timeObserver(endTime);
                    }
                });

                mDescriptionPath = "";
                // While this exercise runs, the next exercise's description is chosen, so that the
                // rest preview can speak it and the rest can be lengthened to fit it.
                if (index < mDataProgramWorkoutExercises.size() - 1) {
                    WorkoutExercises cellData = this.mDataProgramWorkoutExercises.get(index + 1);
                    String exName = cellData.getExerciseName().trim();

                    max = 0;
                    for (int i = 2; i >= 1; i--) {
                        soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES, exName, i),MP4_FORMAT);
                        if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                            max = i;
                            break;
                        }
                    }

                    if (max > 0) {

                        Random random = new Random();
                        randomNumber = random.nextInt(max) + 1;

                        mDescriptionPath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES1, exName, max, randomNumber),MP4_FORMAT);

                        if (WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                            clipAudioTrack = getAudioTrack(mDescriptionPath);
                            double secs = getTrackTime(clipAudioTrack);

                            //If the Description is Longer Than Rests
                            String rests = mDataProgramWorkoutExercise.getExerciseRests();
                            // Rest is measured in seconds, with minutes multiplied by 60: "30s"
                            // gives 30 and "2min" gives 120. When the rest is shorter than the
                            // clip plus 5 s, it becomes nextCeil(secs, 5) seconds. For example, a
                            // 10s rest and an 8 s clip give 10 < 13, so the rest is set to "15s".
                            if (Integer.parseInt(rests.replace("s", "").replace(MINUTE, "")) * (rests.endsWith(MINUTE) ? 60 : 1) < (5) + secs) {
                                secs = nextCeil(secs, 5);
                                mDataProgramWorkoutExercise.setExerciseRests(String.format("%.0fs", secs));
                            }
                        } else {
                            mDescriptionPath = "";
                        }
                    }
                }
            } else {
                // Past the last exercise: the finish cue's end saves the workout through the
                // mKEndWorkout stage, and every timer, the clock included, is stopped here.
                this.playEndWorkout();
                this.stopTimers();
                if (this.mWorkoutTimer != null) {
                    this.mWorkoutTimer.cancel();
                    this.mWorkoutTimer = null;
                }
            }
        }
    }

    /**
     * Returns the number left after removing every s and min from the reps value: "45s" gives 45
     * and "12" gives 12. A value that is still not an integer after that throws
     * NumberFormatException.
     */
    private Integer getExerciseReps(){
        String exerciseReps = mDataProgramWorkoutExercise.getExerciseReps().replace("s", "").replace(MINUTE, "");
        return Integer.parseInt(exerciseReps);
    }


    /**
     * Like loadMovie, but with video first and a completion listener that ends the set: when the
     * whole movie finishes, playSetEnd(true) runs. It then starts the begin cue that heads the cue
     * chain. The video itself is started later by playGetReady.
     */
    private void loadExerciseVideo(List<Track> audioTracks, List<Track> videoTracks) {
        Movie result = new Movie();
        IsoFile out;
        try {
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));

            out = new DefaultMp4Builder().build(result);

            FileChannel fc = new RandomAccessFile(String.format(videoPath), "rw").getChannel();
            fc.position(0);
            out.getBox(fc);
            fc.truncate(fc.position());
            fc.close();

            Uri uri = Uri.parse(videoPath);
            mVideoView.setVideoURI(uri);

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    WorkoutPlayerActivity.this.playSetEnd(true);
                }
            });
            playBeginExercise();

        } catch (IOException e) {
            Log.e(TAG, "IOException :", e);
        }
    }

    /**
     * A timed marker in the spliced movie. event names it (start, loopN or end), and time is its
     * position in seconds from the start of the movie.
     */
    class VideoData {
        public String event = "";
        public Double time = 0.0;

        public VideoData(String event, Double time) {
            this.event = event;
            this.time = time;
        }
    }

    /**
     * Builds the marker-polling runnable for a list of markers. Each 100 ms poll fires at most one
     * marker, always the earliest remaining, so the list must be in time order. The runnable runs
     * on the UI thread through View.postDelayed, so runOnUiThread executes its body at once.
     */
    void timeObserver(ArrayList<VideoData> end) {
        //This will get current count and pass it into a set of times to trigger a callback with any data that fires.
        mMarkers = end;
        // The runnable removes markers from this copy as they fire, so mMarkers stays whole for
        // the next set's rearming.
        final ArrayList<VideoData> paramData = new ArrayList<VideoData>(end);

        mTimeObserver = new Runnable() {
            @Override
            public void run() {
                final ArrayList<VideoData> data = paramData;

                int current = mVideoView.getCurrentPosition();
                try {
                    if (data.size() > 0) {
                        final VideoData dx = data.get(0);
                        if (dx.time * 1000 <= current) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mIsDurationBased) {
                                        // For rep-based exercises a marker's name briefly fills
                                        // the count label, and for loop markers playRepsCount at
                                        // once replaces it with n/N. Start and end markers leave
                                        // the label alone. Timed exercises use that label for
                                        // their duration countdown, so markers only get consumed.
                                        if (!dx.event.contains(VIDEO_END) && !dx.event.contains(VIDEO_START)) {
                                            mLblCountDown.setText(dx.event);
                                        }
                                    }
                                    if (dx.event.contains(VIDEO_LOOP) && !mIsDurationBased) {
                                        playRepsCount();
                                    }
                                }
                            });
                            //remove the top item.
                            data.remove(0);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG,"Exception - timeObserver ",e);
                }

                // Polling stops when the markers run out or the workout is paused. startPressed
                // and playGetReady post it again.
                if (data.size() > 0 && !mIsPaused) {
                    mVideoView.postDelayed(mTimeObserver, 100);
                }
            }
        };
    }

    /**
     * Plays the finish cue, whose end calls save(true) through mKEndWorkout. While paused no clip
     * is started, so this call does not lead to that save.
     */
    void playEndWorkout() {
        mCurrentStage = mKEndWorkout;
        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_FINISH),MP4_FORMAT);
        try {
            if (!mIsPaused) {
                mForeGroundPlayer.playFile(soundFilePath);
            }
        } catch (Exception e) {
            Log.e(TAG,"Exception - playEndWorkout",e);
        }
    }

    /**
     * Opening cue of each exercise: the first-exercise intro when the index is below 1 (which
     * includes the preview's -1) and the intro-again variant afterwards. Its end moves on to
     * playExerciseName.
     */
    void playBeginExercise() {
        mCurrentStage = mKBegin;
        String soundFilePath;
        if (mCurrentExerciseIndex < 1) {
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_BEGIN),MP4_FORMAT);
        } else {
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_BEGIN_NEXT),MP4_FORMAT);
        }
        try {
            if (!mIsPaused) {
                mForeGroundPlayer.playFile(soundFilePath);
                mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
            }
        } catch (IOException e) {
            Log.e(TAG,"IOException - playBeginExercise",e);
        }
    }

    /**
     * Ends a workout. It saves the fit-test logs once, logs the workout through ProgramEngine
     * unless mIsTry is set (ignoring both the success and the failure callback), and always goes
     * on to the completion screen through postWorkoutLog.
     */
    void save(boolean logWorkoutToServer) {
        if (mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout.fitnessTest.length() > 0) {
            if (!mSaveFitTest) {
                saveFitnessTest();
            }
        }

        if (!mIsTry) {
            if (logWorkoutToServer) {
                ProgramEngine.getInstance().logWorkout(new ProgramEngine.SubscriptionListener() {

                    @Override
                    public void success(boolean bSuccess) {
                    }

                    @Override
                    public void failure(Exception error) {
                    }
                }, this, WorkoutPlansManager.getInstance().getCurrentWorkoutId());
            }
        }

        postWorkoutLog();
    }
    /**
     * Opens the completion screen with the check-in built from this workout's log. If the log is
     * missing or the check-in cannot be built, the error is logged and the player stays open.
     */
    void postWorkoutLog() {
        Database db = new Database();
        try {
           checkIn=  mDataFitnessWorkoutLog.getCheckIn(db);
            CompletionActivity.startActivityForResult(this,checkIn);
        } catch (Exception e) {
            Log.e(TAG, "Exception - postWorkoutLog ", e);
        }
        // finish is called in onActivityResult
    }
    /**
     * Acts only on request code 2214 with result data. It attaches the social data returned under
     * CHECKIN_SOCIAL_DATA_KEY to the check-in, sends the check-in to CheckInsSyncService as an
     * INSERT, and closes the player.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2214 && data != null) {
            CheckInSocialDataBundle mCheckInSocialDataBundle = (CheckInSocialDataBundle) data.getExtras().getParcelable("CHECKIN_SOCIAL_DATA_KEY");

            mCheckInSocialDataBundle.addCheckInSocialData(checkIn);
            Intent intent = new Intent(this, CheckInsSyncService.class);
            intent.putExtra("ACTION TYPE", "INSERT");
            intent.putExtra("CHECK IN", checkIn);
            startService(intent);

            //finish of Activity WorkoutPlayerActivity
            finish();
        }
    }

    /**
     * Writes one fit-test log per exercise, taking reps and feedback from the matching entry of
     * mFittestResult when there is one. Reading, creation and update times are the present moment,
     * and the whole batch is submitted once after the loop.
     */
    void saveFitnessTest() {
        Database db = new Database(true);
        for (WorkoutExercises workoutExercise : mDataProgramWorkoutExercises) {

            DataFitnessTestLog log = new DataFitnessTestLog();
            log.uuid = WorkoutPlansManager.getInstance().getUUID();
            log.exerciseId = workoutExercise.getExerciseUuid();
            log.workoutId = mDataProgramWorkout.uuid;
            log.scheduleId = WorkoutPlansManager.getInstance().getScheduleId();
            log.timeZone = DateUtils.getTimeZoneValue(DateUtils.getLocalTimeZoneName());
            try {
                for (int i = 0; i < mFittestResult.size(); i++) {
                    // Every result is checked, so when one exercise has several results the last
                    // one recorded wins. A reps value that fails to parse is logged and leaves the
                    // log's reps and feedback at their defaults.
                    if (mFittestResult != null && mFittestResult.get(i).getExerciseId() == log.exerciseId) {
                        log.reps = Integer.parseInt(mFittestResult.get(i).getReps());
                        log.feedback = mFittestResult.get(i).getFeedback();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "exception inside saveFitnessTest: ", e);
            }
            log.readingOnUtc = DateUtils.resetFromDate(new Date());
            log.updatedOn = new Date();
            log.createdOn = new Date();

            log.readingOn = DateUtils.resetFromDate(new Date());
            log.deletedOn = null;

            db.mDataFitnessTestLogs.add(log);


        }
        db.submitChanges();

        mSaveFitTest = true;
        mFittestResult = null;
    }

    /**
     * Speaks the unit after the rest number: the seconds word for rests ending in s, the minutes
     * word otherwise. Its end only stops the player; the rest carries on through the countdown
     * timer.
     */
    void playRestSeconds() {
        mCurrentStage = mKRestSeconds;
        String soundFilePath;
        if (mDataProgramWorkoutExercise.getExerciseRests().endsWith("s")) {
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_TIME_SECONDS),MP4_FORMAT);

        } else {
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_TIME_MINUTES),MP4_FORMAT);
        }
        try {
            mForeGroundPlayer.playFile(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG,"Exception - playRestSeconds",e);
        }
    }
    /**
     * Starts a rest. It sets mRestCountDown from the rest value, loads the number clip and starts
     * it 500 ms later, fades in the rest screen, and starts the countdown whose end calls
     * incrementSetExercise. A rest ending in s uses its number, for example "45s" gives 45; 3min,
     * 4min and 5min give 180, 240 and 300 s; any other value leaves mRestCountDown as it was.
     */
    @SuppressLint("NewApi")
    void playRestNumber() {
        mCurrentStage = mKRestNumber;
        if (mDataProgramWorkoutExercise.getExerciseRests().endsWith("s")) {
            String val = mDataProgramWorkoutExercise.getExerciseRests().replace("s", "").replace(MINUTE, "");
            mRestCountDown = Integer.parseInt(val);
        } else if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("3min")) {
            mRestCountDown = 180;
        } else if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("4min")) {
            mRestCountDown = 240;
        } else if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("5min")) {
            mRestCountDown = 300;
        }
        String soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_NUMBER, mRestCountDown),MP4_FORMAT);
        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG,"Exception - playRestNumber",e);
        }
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playAfterDuration();
                    }
                });
            }
        }, 500);
        mRestView.setVisibility(View.VISIBLE);
        mRestView.setAlpha(1);
        //Mute Button
        mBtnMute.setAlpha(0f);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        mRestView.startAnimation(fadeIn);
        UpdateTask countdownUpdateMethod = new UpdateTask();
        // A rest timer is created only when none exists. UpdateTask sets the field to null when
        // the count ends, so each rest normally gets a new one.
        if (mRestTimer == null) {
            mRestTimer = new Timer();
            mRestTimer.scheduleAtFixedRate(countdownUpdateMethod, 0, DELAY);
        }
        // Between two sets of one exercise the next up is that exercise again: the rest screen names it
        // in place of the next exercise, which stays for the rest after the last set.
        boolean sameExercise = mCurrentSet < Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets());
        String next = sameExercise ? mDataProgramWorkoutExercise.getExerciseName() : mLblNextExerciseValue.getText().toString();
        mLblExerciseName.setText(String.format(getString(R.string.next_value), next));
        mLblExerciseName2.setText(next);
        mLblcurrentExercise.setText(getString(R.string.next_exercise));
        mLblNextExerciseValue.setVisibility(sameExercise ? View.GONE : View.VISIBLE);
        mLblNextUp.setText(String.format(getString(R.string.next_up), next));
        mLblNextUp.setAlpha(sameExercise ? 1 : 0);
        mLblNextUp.setVisibility(View.VISIBLE);
        // The next exercise's preview is built 2 s after the rest starts, only after the last set:
        // it replaces the exercise's movie, whose end finishes each set.
        if (sameExercise) {
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadExerciseDuringRest(Math.round(mCurrentExerciseIndex) + 1);
                    }
                });
            }
        }, 2000);
    }

    /**
     * Builds the preview shown while resting before exercise number. It is a movie of that
     * exercise's loop clip, repeated once per rep, under the last-exercise line (only when number
     * is the final exercise), the next-exercise line, its name and the description chosen at load.
     * Nothing is built when the exercise has no loop clip in its video JSON.
     */
    void loadExerciseDuringRest(int number) {
        int idx =number;
        mLblCountDown.setText("");
        if (mDataProgramWorkoutExercises.size() > idx) {
            WorkoutExercises dataProgramWorkoutExercise = mDataProgramWorkoutExercises.get(idx);

            String loopVideoPath = "";

            if ((dataProgramWorkoutExercise.getExerciseVideoJson() != null) && (dataProgramWorkoutExercise.getExerciseVideoJson().containsKey(WORKOUT_EXERCISE_VIDEO_LOOP))) {
                try {
                    //get the loop video
                    String vname = (String) dataProgramWorkoutExercise.getExerciseVideoJson().get(WORKOUT_EXERCISE_VIDEO_LOOP);
                    loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vname);

                } catch (Exception e) {
                    Log.e(TAG,"JSONException - loadExerciseDuringRest",e);
                }
            }
            List<Track> audioTracks = new LinkedList<Track>();
            List<Track> videoTracks = new LinkedList<Track>();
            Track clipAudioTrack;
            String soundFilePath;
            // The last exercise is recognised by reference identity with the list's final entry. A
            // random n from 1 to 9 then selects a clip from the last-exercise set of size 10.
            if (dataProgramWorkoutExercise == mDataProgramWorkoutExercises.get(mDataProgramWorkoutExercises.size() - 1)) {
                int max = 10;
                int randomNumber;
                Random random = new Random();
                randomNumber = random.nextInt(9) + 1;
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_LASTEXERCISE, max, randomNumber),MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    clipAudioTrack = getAudioTrack(soundFilePath);
                    audioTracks.add(clipAudioTrack);
                }
            }

            //Audio Our Next Exercise is..
            soundFilePath = getResourceAtPath(WORKOUT_AUDIO_INTRODUCTION_AGAIN,MP4_FORMAT);
            if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                clipAudioTrack = getAudioTrack(soundFilePath);
                audioTracks.add(clipAudioTrack);
            }

            //Audio Exercise Name
            soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_NAME, dataProgramWorkoutExercise.getExerciseName()),MP4_FORMAT);
            if (!WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE),MP4_FORMAT);
            }
            clipAudioTrack = getAudioTrack(soundFilePath);
            audioTracks.add(clipAudioTrack);
            if (mDescriptionPath.length() > 0 && WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                clipAudioTrack = getAudioTrack(mDescriptionPath);
                audioTracks.add(clipAudioTrack);
            }

            if (loopVideoPath.length() > 0) {
                Track clipVideoTrack = getVideoTrack(loopVideoPath);
                // s and min are both stripped here, so "30s" queues 30 loops and "2min" queues 2.
                for (int i = 1; i <= Integer.parseInt(dataProgramWorkoutExercise.getExerciseReps().replace("s", "").replace(MINUTE, "")); i++) {
                    videoTracks.add(clipVideoTrack);
                }

                Movie result = new Movie();
                try {
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                    IsoFile out = new DefaultMp4Builder().build(result);
                    FileChannel fc = new RandomAccessFile(String.format(videoPath), "rw").getChannel();
                    fc.position(0);
                    out.getBox(fc);
                    fc.truncate(fc.position());
                    fc.close();

                } catch (IOException e) {
                    Log.e(TAG,"IOException -  loadExerciseDuringRest",e);
                }

                Uri uri = Uri.parse(videoPath);
                // The completion listener is cleared before the preview replaces the exercise
                // movie, so the preview's end cannot run playSetEnd and log a set that did not
                // happen.
                mVideoView.setOnCompletionListener(null);
                mVideoView.setVideoURI(uri);
                mVideoView.start();
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                mLblNextUp.setAlpha(1);
                                mLblNextUp.setVisibility(View.VISIBLE);
                                mLblNextUp.setText(String.format(getString(R.string.next_up), mLblNextExerciseValue.getText().toString().replace("\n(", "(")));
                                mLblNextUp.setTextColor(ContextCompat.getColor(WorkoutPlayerActivity.this, R.color.white));
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideNextUp();
                                    }
                                }, 3000);
                            }
                        });
                    }
                }, 3000);
            }
        }
    }

    /**
     * Ends a set. It loads the done-set clip, starts it 1 s later or keeps it paused, and saves
     * the set when logRep is true. Through mKSetEnd, the clip's end leads to the feedback panel
     * for timed fit-test exercises, to the next set or exercise when the rest is 0s, and to the
     * rest otherwise.
     */
    void playSetEnd(boolean logRep) {
        mCurrentStage = mKSetEnd;
        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_SET_END),MP4_FORMAT);
        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG,"Exception - playSetEnd",e);
        }
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playAfterDuration();
                    }
                });
            }
        }, 1000);

        if (logRep) {
            saveRep();
        }
    }

    /**
     * Stores one fitness-tracker entry for the current exercise in the local database, linked to
     * this workout's log.
     */
    void saveRep() {
        Database db = new Database(true);
        DataFitnessSearchExercises ex = new DataFitnessSearchExercises(db, mDataProgramWorkoutExercise.getExerciseUuid());

        // Parameter details are regenerated from the database only when the exercise already has a
        // list; the loop below walks that list.
        if (ex.paramDetails != null) {
            ex.generateParamDetails(db);
        }

        // values joins, in the exercise's parameter order and separated by |, -1 for a weight
        // parameter and the reps for a reps parameter. For example, parameters weight then reps
        // with reps "12" give "-1|12". In a fit test the reps come from the spinner and are left
        // out when none was chosen.
        String values;
        ArrayList<String> val = new ArrayList<String>();
        for (DataParamDetail pd : ex.paramDetails) {
            if (pd.paramName.equalsIgnoreCase("weight")) {
                val.add("-1");
            }
            if (pd.paramName.equalsIgnoreCase(REPS)) {
                if (mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout.fitnessTest.length() > 0) {
                    if (mRepsItem != null) {
                        val.add(String.format(String.format("%d", Integer.parseInt(mRepsItem))));
                    }
                } else {
                    val.add(mDataProgramWorkoutExercise.getExerciseReps());
                }
            }
        }
        values = TextUtils.join("|", val);
        DataLogFitnessTracker dataLog = new DataLogFitnessTracker();
        dataLog.uuid = WorkoutPlansManager.getInstance().getUUID();
        dataLog.userId = Long.parseLong("1");
        dataLog.setTimeZoneMap(DateUtils.getTimeZoneValue(DateUtils.getLocalTimeZoneName()));
        dataLog.createdOn = DateUtils.convertToUTC(new Date(), this);
        dataLog.dirty = true;
        dataLog.exerciseId = mDataProgramWorkoutExercise.getExerciseUuid();
        dataLog.readingOn = DateUtils.getNELogDate(this);
        dataLog.values = values;
        dataLog.updatedOn = DateUtils.convertToUTC(new Date(), this);
        if (mIsTry) {
            dataLog.notes = FREEPLAY_PROGRAM;
        } else {
            dataLog.notes = TRAINING_PROGRAM;
        }

        dataLog.readingOnUtc = DateUtils.resetFromDate(dataLog.readingOn);
        dataLog.readingOnDate = DateUtils.getFormattedDateString(dataLog.readingOn, "MMM dd, yyyy", dataLog.getTimeZoneMap());

        // Links the entry to the workout log opened in onCreate, so a null log here throws.
        dataLog.workoutLogUuid = mDataFitnessWorkoutLog.uuid;
        db.mDataLogFitnessTrackers.add(dataLog);
        db.submitChanges();
    }

    /**
     * Speaks the exercise name, or the Bodyweight Shuffle name clip when no name clip exists. Its
     * end resets the set and rep steps and starts the set announcement.
     */
    void playExerciseName() {
        mCurrentStage = mKExerciseName;
        String prefix = "Audio-ExerciseName";
        String soundFilePath = getResourceAtPath(String.format("%s-%s", prefix, mDataProgramWorkoutExercise.getExerciseName()),MP4_FORMAT);
        if (!WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
            soundFilePath = getResourceAtPath(WORKOUT_AUDIO_BODYWEIGHT_SHUFFLE,MP4_FORMAT);
        }
        try {
            mForeGroundPlayer.playFile(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG,"Exception - playExerciseName",e);
        }
    }

    /**
     * Set announcement, one clip per call, with each clip's end calling here again through mKSet.
     * For example, set 2 of 3 speaks set, 2, of, 3. A single-set exercise speaks only the one-set
     * clip. The last clip sets mKSetMaxEnd, whose end goes on to the rep words or to playGetReady.
     */
    void playInitalizeSet() {
        mCurrentStage = mKSet;
        String soundFilePath = "";
        if (Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets()) > 1) {
            if (mSetCount == 0) {
                soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SET),MP4_FORMAT);
                mSetCount++;
            } else if (mSetCount == 1) {
                soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_CURRENT_SET),MP4_FORMAT);
                mSetCount++;
            } else if (mSetCount == 2) {
                soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_OF),MP4_FORMAT);
                mSetCount++;
            } else if (mSetCount == 3) {
                soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_SET_MAX),MP4_FORMAT);
                mSetCount = 0;
                mCurrentStage = mKSetMaxEnd;
            }
        } else {
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_SET_ONE),MP4_FORMAT);
            mSetCount = 0;
            mCurrentStage = mKSetMaxEnd;
        }
        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG,"Exception",e);
        }
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playAfterDuration();
                    }
                });
            }
        }, postDelayedTime);
    }

    /**
     * Deferred start used after each changeTrack. If the user paused during the delay, the clip
     * stays paused so that startPressed can resume it.
     */
    void playAfterDuration(){
        if (mIsPaused) {
            mForeGroundPlayer.pausePlayBack();
        } else {
            mForeGroundPlayer.resumePlayBack();
        }
    }
    /**
     * Reached once the set and rep announcements have ended. It starts the exercise movie, rearms
     * and posts the marker poll, and for timed exercises starts the on-screen duration countdown.
     */
    void playGetReady() {
        mVideoView.start();
        // Every set plays the exercise's movie again, with all its markers.
        timeObserver(mMarkers);
        mVideoView.postDelayed(mTimeObserver, 100);
        if (mIsDurationBased) {
            playDurationCount();
        }
    }

    /**
     * Counts the exercise's seconds down on the count label, starting from 00:45 for "45s". An
     * existing mDurationTimer is reused, otherwise a new one is created.
     */
    void playDurationCount() {
        mDurationTimerCount = getExerciseReps();

        MyTask countDownDuration = new MyTask();

        if (mDurationTimer == null) {
            mDurationTimer = new Timer();
        }
        mDurationTimer.scheduleAtFixedRate(countDownDuration, 0, DELAY);
    }

    /**
     * Rep announcement in two clips: first the number of reps, then rep or reps, so 12 reps speak
     * 12 then reps. The first clip sets mKRep so its end calls here again; the second sets
     * mKRepMaxEnd so its end starts the movie through playGetReady.
     */
    void playInitalizeRep() {
        String soundFilePath = "";
        if (mRepCount == 0) {
            soundFilePath = getResourceAtPath(getNumericSoundFileName(getExerciseReps()),MP4_FORMAT);
            mCurrentStage = mKRep;
            mRepCount++;
        } else if (mRepCount == 1) {
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_REP),MP4_FORMAT);
            mRepCount = 0;
            mCurrentStage = mKRepMaxEnd;
        } else if (mRepCount == 2) {
            mRepCount = 0;
            mCurrentStage = mKRepMaxEnd;
        }
        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG,"Exception - playInitalizeRep",e);
        }
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playAfterDuration();
                    }
                });
            }
        }, postDelayedTime);
    }

    /**
     * After the last set of an exercise, moves on to the next exercise; an index past the end
     * finishes the workout. Otherwise it counts the new set and announces it. For example, sets
     * "3" with mCurrentSet 3 loads the next exercise.
     */
    void incrementSetExercise() {
        if (mCurrentSet == Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets())) {
            mCurrentExerciseIndex += 1;
            loadExerciseAtIndex(Math.round(mCurrentExerciseIndex));
        } else {
            this.mCurrentSet += 1;
            playNextSet();
        }
    }
    /** The set's screen, for a new exercise and for each next set: time and mute shown, the rest screen gone. */
    private void showSetScreen() {
        mLblTime.setVisibility(View.VISIBLE);
        //Mute Button
        mBtnMute.setVisibility(View.VISIBLE);
        mBtnMute.setAlpha(1f);
        mRestView.setVisibility(View.GONE);
    }

    /**
     * Starts the next set of the same exercise. The get-ready clip's end, through mKNextSet, runs
     * the set announcement again, which ends in playGetReady replaying the movie.
     */
    void playNextSet() {
        showSetScreen();
        mLblcurrentExercise.setText(getString(R.string.current_exercise));
        mCurrentStage = mKNextSet;
        String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_GET_READY_NEXT_SET),MP4_FORMAT);
        try {
            mForeGroundPlayer.changeTrack(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
            // Loaded only, like the other cues; without this the next set is never announced.
            playAfterDuration();
        } catch (Exception e) {
            Log.e(TAG,"Exception - playNextSet",e);
        }
    }

    /**
     * After a set: the last set of the last exercise goes straight to incrementSetExercise and so
     * to the finish. Any other set advances the music track and starts the rest with the rest-for
     * clip, whose end begins the rest number and countdown.
     */
    void playRest() {
        mLblTime.setVisibility(View.GONE);
        //Mute Button
        mBtnMute.setVisibility(View.GONE);
        mBtnMute.setAlpha(0f);
        String soundFilePath;
        if (mCurrentSet == Integer.parseInt(mDataProgramWorkoutExercise.getExerciseSets()) && !this.mHasNextExerciseInWorkout) {
            incrementSetExercise();
        } else {
            // ipodNextPressed also starts the begin cue. mCurrentStage set just below replaces its
            // stage, so the end of the rest-for clip is what moves the chain on.
            ipodNextPressed();
            mLblRestText.setVisibility(View.VISIBLE);
            mCurrentStage = mKRestStart;
            soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_SOUND_REST_FOR),MP4_FORMAT);
            Log.i(TAG,"soundFilePath inside playrest: " + soundFilePath );
            try {
                mForeGroundPlayer.playFile(soundFilePath);
                mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
            } catch (Exception e) {
                Log.e(TAG,"Exception - playRest",e);
            }
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playAfterDuration();
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Moves built-in music to the next track, wrapping after 8, and restarts the current
     * exercise's begin cue.
     */
    void ipodNextPressed() {
        mBackgroundMusicIndex = incrementCounter(mBackgroundMusicIndex, 8, 0);
        mBackGroundPlayer.stopPlayBack();
        loadPlayer(mBackgroundMusicIndex);
        playBeginExercise();

    }
    /**
     * Counts one rep aloud at foreground volume 0.1 and shows n/N. After N it wraps to 1 for the
     * next set; for example, with N = 10 the tenth call shows 10/10 and resets mRepsCount to 1.
     * The mKRepsCount stage's end does nothing, so counting is driven only by loop markers.
     */
    void playRepsCount() {
        mCurrentStage = mKRepsCount;

        String soundFilePath = getResourceAtPath(getNumericSoundFileName(mRepsCount),MP4_FORMAT);
        try {
            mForeGroundPlayer.setVolume(0.1f, 0.1f);
            mForeGroundPlayer.playFile(soundFilePath);
            mForeGroundPlayer.setOnMediaCompletionListener(audioPlayerDidFinishPlaying);
        } catch (Exception e) {
            Log.e(TAG,"Exception - playRepsCount  ",e);
        }
        mLblCountDown.setText(String.format("%d/%d", mRepsCount, getExerciseReps()));
        if (mRepsCount != getExerciseReps()) {
            mRepsCount++;
        } else {
            mRepsCount = 1;
        }
    }

    /**
     * Fit-test counterpart of loadExerciseAtIndex. Here each loop marker sits at the end of its
     * loop, the end clip does not replace a loop, a final marker named from R.string.end is always
     * added, and an exercise tip is followed by one of the repetition encouragement clips. With a
     * 2 s start clip, a 4 s loop and 3 reps, the markers are start@2, loop1@6, loop2@10, loop3@14.
     * The rest lengthening for the next exercise's description works as in the regular path.
     */
    @SuppressLint("NewApi")
    void loadFTExerciseAtIndex(int index) {
        int durationSecs = workoutPlayerLoadExercise(index);
        if (mDataProgramWorkoutExercises.size() > index) {
            float seduation = 0;
            mCurrentSet = 1;
            mRepsCount = 1;
            mDurationRepCount = 1;
            List<Track> audioTracks = new LinkedList<Track>();
            List<Track> videoTracks = new LinkedList<Track>();
            String startVideoPath = "";

            String vnameStart = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_START);
            if (vnameStart != null && vnameStart.length() > 0) {
                startVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameStart);
                Track track = getVideoTrack(startVideoPath);
                double videoTime = getTrackTime(track);
                seduation += videoTime;
            }

            double loopduration = 0;
            String loopVideoPath = "";
            String vnameLoop = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_LOOP);
            if (vnameLoop != null && vnameLoop.length() > 0) {
                loopVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameLoop);
                Track track = getVideoTrack(loopVideoPath);
                loopduration = getTrackTime(track);
            }

            String endVideoPath = "";
            String vnameEnd = mDataProgramWorkoutExercise.getExerciseVideoValue(WORKOUT_EXERCISE_VIDEO_END);
            if (vnameEnd != null && vnameEnd.length() > 0) {
                endVideoPath = String.format(STRING_MP4_FORMAT, WorkoutPlanCache.getProgramVideoPath(), vnameEnd);
                Track track = getVideoTrack(endVideoPath);
                double videoTime = getTrackTime(track);
                seduation += videoTime;
            }
            seduation = durationSecs - seduation;

            ArrayList<VideoData> endTime = new ArrayList<VideoData>();

            /* Insert Get Ready Sound */
            String soundFilePath = getResourceAtPath(getSoundFileName(WORKOUT_GET_READY),MP4_FORMAT);
            Track clipAudioTrack = getAudioTrack(soundFilePath);
            audioTracks.add(clipAudioTrack);

            Track clipVideoTrack;
            double current;
            if (startVideoPath.length() > 0) {
                clipVideoTrack = getVideoTrack(startVideoPath);
                current = getTrackTime(clipVideoTrack);
                endTime.add(new VideoData(VIDEO_START, current));
                videoTracks.add(clipVideoTrack);
            } else {
                // Without a start clip, current begins at one loop length, and no video clip is
                // queued for that span.
                clipVideoTrack = getVideoTrack(loopVideoPath);
                current = getTrackTime(clipVideoTrack);
            }

            int reps;
            if (mIsDurationBased) {
                reps = (int) Math.round((seduation) / loopduration);
            } else {
                reps = getExerciseReps();
            }

            int max = 0;
            for (int i = 4; i >= 1; i--) {
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_TIP, mDataProgramWorkoutExercise.getExerciseName(), i),MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    max = i;
                    break;
                }
            }

            if (max > 0) {
                Random random = new Random();
                int randomNumber = random.nextInt(max) + 1;

                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_TIP1, mDataProgramWorkoutExercise.getExerciseName(), max, randomNumber),MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    clipAudioTrack = getAudioTrack(soundFilePath);
                    audioTracks.add(clipAudioTrack);
                }

                // pick one of the repetition encouragement clips
                max = 30;
                // A random n from 1 to 29 selects a clip from the repetition encouragement set of
                // size 30. This clip is added only when a tip set exists, inside this branch.
                randomNumber = random.nextInt(29) + 1;
                soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_REPETITION_ENCOURAGEMENT, max, randomNumber),MP4_FORMAT);
                if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                    clipAudioTrack = getAudioTrack(soundFilePath);
                    audioTracks.add(clipAudioTrack);
                }
            }

            if (loopVideoPath.length() > 0) {
                clipVideoTrack = getVideoTrack(loopVideoPath);
                for (int i = 1; i <= reps; i++) {
                    videoTracks.add(clipVideoTrack);
                    current += getTrackTime(clipVideoTrack);
                    endTime.add(new VideoData(String.format(LOOP_D, i), current));
                }
            }

            if (endVideoPath.length() > 0) {
                clipVideoTrack = getVideoTrack(endVideoPath);
                current += getTrackTime(clipVideoTrack);
                videoTracks.add(clipVideoTrack);
            }
            // The final marker is added whatever clips exist, at the end of the last queued clip.
            endTime.add(new VideoData(getString(R.string.end), current));

            Random random = new Random();
            if (audioTracks != null && videoTracks != null) {
                loadExerciseVideo(audioTracks, videoTracks);
            }

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    timeObserver(endTime);
                }
            });
            playBeginExercise();

            mDescriptionPath = "";
            // Picks the next exercise's description and lengthens this exercise's rest, reusing
            // the Random created above.
            if (index < mDataProgramWorkoutExercises.size() - 1) {
                String exName = mDataProgramWorkoutExercises.get(index + 1).getExerciseName().trim();
                int max1 = 0;
                for (int i = 2; i >= 1; i--) {
                    soundFilePath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES, exName, i),MP4_FORMAT);
                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(soundFilePath)) {
                        max1 = i;
                        break;
                    }
                }

                if (max1 > 0) {
                    int randomNumber = random.nextInt(max1) + 1;
                    mDescriptionPath = getResourceAtPath(String.format(WORKOUT_AUDIO_EXERCISE_DES1, exName, max1, randomNumber),MP4_FORMAT);

                    if (WorkoutPlansManager.getInstance().fileExistsAtPath(mDescriptionPath)) {
                        clipAudioTrack = getAudioTrack(mDescriptionPath);
                        double secs1 = getTrackTime(clipAudioTrack);

                        //If the Description is Longer Than Rests
                        String rests = mDataProgramWorkoutExercise.getExerciseRests();
                        if (Integer.parseInt(rests.replace("s", "").replace(MINUTE, "")) * (rests.endsWith(MINUTE) ? 60 : 1) < (5) + secs1) {
                            secs1 = nextCeil(secs1, 5);
                            mDataProgramWorkoutExercise.setExerciseRests(String.format("%.0fs", secs1));
                        }
                    } else {
                        mDescriptionPath = "";
                    }
                }
            }
        } else {
            this.playEndWorkout();
            this.stopTimers();
            if (this.mWorkoutTimer != null) {
                this.mWorkoutTimer.cancel();
                this.mWorkoutTimer = null;
            }
        }
    }

    /**
     * Workout clock scheduled by initialize. Each unpaused tick adds a second and shows mm:ss in
     * both time labels; for example, 125 shows as 02:05.
     */
    TimerTask workoutTimerTask = new TimerTask() {
        public void run() {
            if (!mIsPaused) {
                mWorkoutTimerCount++;
                final int minutes = (int) Math.floor(mWorkoutTimerCount / 60);
                final int seconds = mWorkoutTimerCount - (minutes * 60);
                runOnUiThread(new Runnable() {
                    public void run() {
                        mLblTime.setText(String.format("%02d:%02d", minutes, seconds));
                        mLblTime2.setText(mLblTime.getText());
                    }

                });
            }
        }
    };

    // Counts down the get-ready time, then loads the first exercise.
    TimerTask countDownReady = new TimerTask() {
        public void run() {
            if (!mIsPaused) {
                // At 0 the timer and this task are cancelled and loading the first exercise is
                // posted; this tick still shows 00:00. For example, mReadyCount 10 shows 00:10 at
                // once and loads the exercise on the eleventh tick, 10 s later.
                if (mReadyCount <= 0) {
                    mCountTimer.cancel();
                    countDownReady.cancel();
                    countDownReady = null;
                    mReadyCount = 0;
                    mCountTimer = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadExerciseAtIndex(0);
                        }
                    });
                }
                final int minutes = (int) Math.floor(mReadyCount / 60);
                final int seconds = mReadyCount - (minutes * 60);
                final String txt = String.format("%02d:%02d", minutes, seconds);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRestLabel.setText(txt);
                    }
                });
                mReadyCount = mReadyCount - 1;
            }
        }
    };

    /**
     * Duration countdown for timed exercises, shown on the count label. At 0 it cancels
     * mDurationTimer and sets the field to null, so the next playDurationCount creates a new
     * timer.
     */
    private class MyTask extends TimerTask {
        @Override
        public void run() {
            if (!mIsPaused) {
                if (mDurationTimerCount <= 0) {
                    Timer durationTimer = mDurationTimer;
                    if (durationTimer != null) {
                        durationTimer.cancel();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLblCountDown.setText(DEFAULT_TIMER);
                        }
                    });
                    mDurationTimerCount = 0;
                    mDurationTimer = null;
                }
                final int minutes = (int) Math.floor(mDurationTimerCount / 60);
                final int seconds = mDurationTimerCount - (minutes * 60);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLblCountDown.setText(String.format("%02d:%02d", minutes, seconds));
                    }
                });
                mDurationTimerCount--;
            }
        }
    }
    /**
     * The same clock as workoutTimerTask, as its own TimerTask, scheduled by initializeFitnessTest
     * and workoutPlayerLoadExercise. The mWorkoutTimerCount guard lets only the first of the two
     * clocks start.
     */
    TimerTask workouttimer = new TimerTask() {
        public void run() {
            if (!mIsPaused) {
                mWorkoutTimerCount++;
                final int minutes = (int) Math.floor(mWorkoutTimerCount / 60);
                final int seconds = mWorkoutTimerCount - (minutes * 60);
                runOnUiThread(new Runnable() {
                    public void run() {
                        mLblTime.setText(String.format("%02d:%02d", minutes, seconds));
                        mLblTime2.setText(mLblTime.getText());
                    }
                });
            }
        }
    };

    /**
     * Rest countdown on the rest label. A rest of 30 shows 00:30 down to 00:00, and on the next
     * tick, with the count below 0, the rest timer is cancelled and incrementSetExercise is
     * posted. The decrement runs in the posted UI runnable, so each tick reads the value the UI
     * thread last stored.
     */
    private class UpdateTask extends TimerTask {
        @Override
        public void run() {
            if (!mIsPaused) {
                if (mRestCountDown < 0) {
                    mRestTimer.cancel();
                    mRestTimer = null;
                    mRestCountDown = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            incrementSetExercise();
                        }
                    });
                }
                final int minutes = (int) Math.floor(mRestCountDown / 60);
                final int seconds = mRestCountDown - (minutes * 60);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRestLabel.setText(String.format("%02d:%02d", minutes, seconds));
                        mRestCountDown--;
                    }
                });
            }
        }
    }
    /**
     * Cue sequencer: when a foreground clip ends, the stage it set picks the next step. The main
     * path is begin, exercise name, the set words, then for rep-based exercises the rep words, and
     * finally playGetReady starts the movie; timed exercises go from mKSetMaxEnd straight to
     * playGetReady. After a set, mKSetEnd leads to feedback, rest or the next set. A rest runs
     * rest-for, then the number, then the unit.
     */
    MediaPlayer.OnCompletionListener audioPlayerDidFinishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            switch (mCurrentStage) {
                case mKNextExercise:
                    playBeginExercise();
                    break;
                case mKBegin:
                    playExerciseName();
                    break;
                case mKExerciseName:
                    // Resets both step counters, so the set and rep announcements start from their
                    // first clip for the new exercise.
                    mSetCount = 0;
                    mRepCount = 0;
                    playInitalizeSet();
                    break;
                case mKSet:
                    playInitalizeSet();
                    break;
                case mKSetMaxEnd:
                    if (mIsDurationBased) {
                        playGetReady();
                    } else {
                        mRepCount = 0;
                        playInitalizeRep();
                    }
                    break;
                case mKGetReady:
                    if (!mIsDurationBased) {
                        mLblCountDown.setText(String.format("%d/%d", mRepsCount, getExerciseReps()));
                    }
                    break;
                case mKRepsCount:
                    break;
                case mKRepsCountEnd:
                    playSetEnd(true);
                    break;

                case mKAnd:
                    mRepsCount = 1;
                    mVideoView.start();
                    mVideoView.postDelayed(mTimeObserver, 100);
                    break;
                case mKSetEnd:
                    // Timed fit-test exercises stop here for the reps and effort spinners, with
                    // the timer label, mute button and count label hidden. continuePressed resumes
                    // from there.
                    if (mIsDurationBased && mDataProgramWorkout.fitnessTest != null && mDataProgramWorkout.fitnessTest.length() > 0) {
                        mViewFeedback.setVisibility(View.VISIBLE);
                        mLblTime.setVisibility(View.GONE);
                        //Mute Button
                        mBtnMute.setVisibility(View.GONE);
                        mBtnMute.setAlpha(0f);
                        mLblCountDown.setVisibility(View.GONE);
                    } else {
                        // A rest of exactly 0s, in any case, skips the rest cues and moves
                        // straight to the next set or exercise.
                        if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("0s")) {
                            incrementSetExercise();
                        } else {
                            playRest();
                        }
                    }
                    break;
                case mKRepMaxEnd:
                    playGetReady();
                    break;
                case mKRep:
                    playInitalizeRep();
                    break;
                case mKRestStart:
                    playRestNumber();
                    break;
                case mKRestNumber:
                    playRestSeconds();
                    break;
                case mKRestSeconds:
                    mForeGroundPlayer.stopPlayBack();
                    break;
                case mKNextSet:
                    playInitalizeSet();
                    break;
                case mKEndWorkout:
                    WorkoutPlayerActivity.this.save(true);
                    break;
                case mKDurationRepCount:
                    mForeGroundPlayer.stopPlayBack();
                    break;
                case mKDurationRepCountLast:
                    mForeGroundPlayer.stopPlayBack();
                    // Once mDurationRepCount has passed the exercise's reps, the rep timer is
                    // cancelled and the set ends with its log saved.
                    if (mDurationRepCount > getExerciseReps()) {
                        if (mDurationRepTimer != null) {
                            mDurationRepTimer.cancel();
                            mDurationRepTimer = null;
                        }
                        playSetEnd(true);
                    }
                    break;

                default:
                    break;
            }

        }
    };

    void addToFitnessResult(Integer exerciseId, String reps, String feedback) {
        mFittestResult.add(new FittestResultModel(exerciseId, reps, feedback));
    }

    /**
     * Continue on the fit-test feedback panel. It saves the set with the spinner's reps, records
     * reps and effort for saveFitnessTest, restores the workout screen, then rests or moves on as
     * the mKSetEnd stage would have done.
     */
    void continuePressed() {
        saveRep();
        addToFitnessResult(mDataProgramWorkoutExercise.getExerciseUuid(), mRepsItem, mRepsharditem);

        mViewFeedback.setVisibility(View.GONE);
        mMainView.setEnabled(true);
        mLblTime.setVisibility(View.VISIBLE);
        //Mute Button
        mBtnMute.setVisibility(View.VISIBLE);
        mBtnMute.setAlpha(1f);
        mLblCountDown.setVisibility(View.VISIBLE);

        if (mDataProgramWorkoutExercise.getExerciseRests().equalsIgnoreCase("0s")) {
            incrementSetExercise();
        } else {
            playRest();
        }
    }

    /**
     * Video position in milliseconds saved by onPause. onResume seeks back to it when it is above
     * 0.
     */
    private int lastVideoPosition = 0;
    private String newPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The single output file that every spliced movie overwrites:
     * training_programs/videos/workout_output.mp4 under external storage.
     */
    private String videoPath = newPath + File.separator + "training_programs/videos" + File.separator + "workout_output.mp4";

    /**
     * Remembers the video position, stops built-in music, pauses everything through pausePressed,
     * and gives the ringer back its normal mode if this screen silenced it. onResume seeks back
     * and silences the ringer again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            lastVideoPosition = mVideoView.getCurrentPosition();
        }

        unloadPlayer();
        pausePressed();
        if (mIsMute) {
            applyRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Stops the per-exercise timers and the workout clock. Each java.util.Timer owns a thread that
     * would otherwise keep ticking after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        stopTimers();
        if (mWorkoutTimer != null) {
            mWorkoutTimer.cancel();
            mWorkoutTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Opens the music panel. Unless Other is selected, built-in music is selected and its track
     * reloaded; with Other selected, the background player pauses. The Built-in and Other buttons
     * switch panels and resume or pause the background player, and their listeners are set again
     * each time the panel opens.
     */
    void musicViewActionBar() {
        final RelativeLayout musicLayout = (RelativeLayout) findViewById(R.id.musiclayout);
        final RelativeLayout otherMusicLayout = (RelativeLayout) findViewById(R.id.otherMusiclayout);

        if (mBtnOther.isSelected()) {
            mBackGroundPlayer.pausePlayBack();
        } else {
            mBtnBuiltIn.setSelected(true);
            mBtnBuiltIn.setTextColor(ContextCompat.getColor(this, R.color.blue));
            mBtnOther.setTextColor(ContextCompat.getColor(this, R.color.white));
            loadPlayer(mBackgroundMusicIndex);
        }

        mBtnBuiltIn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mBackGroundPlayer.resumePlayBack();
                if (!mBtnBuiltIn.isSelected()) {
                    mBtnBuiltIn.setTextColor(ContextCompat.getColor(WorkoutPlayerActivity.this, R.color.blue));
                    mBtnOther.setTextColor(ContextCompat.getColor(WorkoutPlayerActivity.this, R.color.white));
                    musicLayout.setVisibility(View.VISIBLE);
                    otherMusicLayout.setVisibility(View.GONE);
                    mBtnBuiltIn.setSelected(true);
                    mBtnOther.setSelected(false);
                }
            }
        });

        mBtnOther.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mBackGroundPlayer.pausePlayBack();
                if (!mBtnOther.isSelected()) {
                    mBtnBuiltIn.setTextColor(ContextCompat.getColor(WorkoutPlayerActivity.this, R.color.white));
                    mBtnOther.setTextColor(ContextCompat.getColor(WorkoutPlayerActivity.this, R.color.blue));
                    musicLayout.setVisibility(View.GONE);
                    otherMusicLayout.setVisibility(View.VISIBLE);
                    mBtnOther.setSelected(true);
                    mBtnBuiltIn.setSelected(false);
                }
            }
        });
    }

    /**
     * Quit confirmation. Yes goes to the completion screen through postWorkoutLog, without the
     * fit-test save or the ProgramEngine log that save performs; no just closes the dialog.
     */
    void showDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.quit_workout).setCancelable(false).setPositiveButton(getString(R.string.action_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                postWorkoutLog();
            }
        }).setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The back key asks the same quit question instead of closing the player directly.
     */
    @Override
    public void onBackPressed() {
        showDialog();
    }
}
