/*
 * Lets the user set a wake-up time on a Clock view and start a sleep session from it. The clock
 * reports each change through onTimeChanged, which refreshes the alarm time, sleep-time text and
 * AM/PM labels. The start button runs StartSleepSessionRunnable either directly or through the
 * interstitial ad controller. That runnable turns the chosen time into the next matching instant
 * within twelve hours and passes it to a weakly held listener, normally the host activity.
 * onCreate builds the ad controller and requests the user profile, whose wake phase reaches the
 * clock through onRetrieved. onCreateView wires the views, and the resume and pause callbacks
 * start, save and stop the clock.
 */
package com.tellalio.android.sleeptime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tellalio.android.argus.GoPremiumPresenter;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.main_menu.InterstitialAdController;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.view.Clock;
import com.tellalio.android.sleeptime.info.SleepTimeInfoActivity;
import com.tellalio.android.sleeptime.settings.SleepTimeSettingsActivity;
import com.facebook.widget.LikeView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class FragmentClock extends OptionsFragment implements UserProfileRetriever.UserRetrieveListener {
    private static final String LOG_TAG="FragmentClock";
    /**
     * Listener for the FragmentClock start click action
     */
    public interface OnFragmentClockStartClickListener{
        /**
         * Receives the fragment and the wake-up instant in epoch milliseconds, as computed by
         * executeOnStartClick.
         */
        public void onFragmentClockStartClick(FragmentClock fragmentClock, long nativeWakeUpTime);
    }

    private Clock clock;
    private Button start;
    private TextView alarmTime     , alarmTimePm;
    private TextView clockalarmTimeDesc, clockwakeupDesc     , clockwakeTime;
    private TextView clockHours;
    private View root;

    /**
     * If this fragment is hosted by an activity that implements
     * OnFragmentClockStartClickListener,it is set here as listener
     */
    private WeakReference<OnFragmentClockStartClickListener> mOnFragmentClockStartClickListener;
    /**
     * Created in onCreate; onStartClick asks it on every click whether an ad is due.
     */
    private InterstitialAdController          mInterstitialAdController;
    private LikeView                                         likeView;
    private GoPremiumPresenter                goPremiumPresenter;

    /**
     * Called when user's profile data is retrieved
     */
	@Override
	public void onRetrieved(UserProfile userProfile) {
        // Falls back to a wake phase of 30 when there is no profile or it holds no phase. Before
        // onCreateView there is no clock yet; the clock then reads the profile itself.
        if (clock != null) {
            clock.setWakeDiff(userProfile == null ? 30 : userProfile.getWakeUpPhase() == null ? 30 : userProfile.getWakeUpPhase(30));
        }
	}


    /**
     * Only val and ampmOrig are used; ampmOrig 0 selects the AM text and any other value the PM
     * text, both in white.
     */
    private Clock.OnTimeChanged onTimeChanged = new Clock.OnTimeChanged(){
        public void timeChanged(int h, int min, int ampmOrig, String val){
        alarmTime.setText(val);
        clockwakeTime.setText(clock.getSleepTimeString(false));

			//update am/pm indicator
			if (ampmOrig == 0) {
				alarmTimePm.setTextColor(Color.WHITE);
				alarmTimePm.setText(getString(R.string.sleep_time_text_AM));
			} else {
				alarmTimePm.setTextColor(Color.WHITE);
				alarmTimePm.setText(getString(R.string.sleep_time_text_PM));
			}
        }
    };

    /**
     * Each click builds a fresh runnable. When an ad is due, the runnable is handed to the
     * controller instead of being run here.
     */
    private View.OnClickListener onStartClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            StartSleepSessionRunnable startSleepSessionRunnable = new StartSleepSessionRunnable();

            if (mInterstitialAdController.shouldShowInterstitial()) {
                mInterstitialAdController.showInterstitialAnd(startSleepSessionRunnable);
            }
            else {
                startSleepSessionRunnable.run();
            }

        }
    };

    private void executeOnStartClick() {
        Log.i(LOG_TAG,"onStartClick");
        // wakeUp[0] is set as Calendar.HOUR, the 12-hour field, under today's AM_PM, and wakeUp[1]
        // as the minute.
        int[] wakeUp = clock.getWakeUpTime();

            /*
             * Calculate the nearest time to wakeup
             * First we create nowCal for current time and wakeupCal for wake up time on same "day"
             * If the alarm time is smaller than the current time we just increase the AM/PM indicator
             */
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(System.currentTimeMillis());
        Calendar wakeupCal = Calendar.getInstance();
        wakeupCal.setTimeInMillis(System.currentTimeMillis());

        wakeupCal.set(Calendar.AM_PM,  nowCal.get(Calendar.AM_PM));
        wakeupCal.set(Calendar.HOUR ,  wakeUp[0]);
        wakeupCal.set(Calendar.MINUTE, wakeUp[1]);
        wakeupCal.set(Calendar.SECOND, 0);
        wakeupCal.set(Calendar.MILLISECOND, 1);

        // Rolls forward by half a day when the time has already passed. At 11:40 PM a 7:00 wake-up
        // first becomes 7:00 PM today, which is earlier, so it moves to 7:00 AM tomorrow. At 2:00
        // PM a 3:00 wake-up stays at 3:00 PM today.
        if(wakeupCal.getTimeInMillis()<nowCal.getTimeInMillis()) {
            wakeupCal.add(Calendar.AM_PM, 1);
            Log.i(LOG_TAG, " am/pm roll");
        }
        long nativeWakeUpTime = wakeupCal.getTimeInMillis();
        // send wake up time timestamp to the listener
        if (mOnFragmentClockStartClickListener != null) {
            OnFragmentClockStartClickListener listener = mOnFragmentClockStartClickListener.get();
            if (listener != null) {
                listener.onFragmentClockStartClick(this, nativeWakeUpTime);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // goPremiumPresenter and clock are created during onCreateView, which the fragment
        // lifecycle runs before onResume.
        goPremiumPresenter.onResume();
        Log.i(LOG_TAG, "onResume");
        clock.startClock();
    }

    @Override
    public void onPause() {
        goPremiumPresenter.onPause();
        super.onPause();
        Log.i(LOG_TAG, "onPause");
        // The clock's state is saved on every pause before its updates are stopped.
        clock.saveState();
        clock.stopClock();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Re-reads the wake-up time each time the fragment starts, including on return from the
        // info or settings screen opened here.
        initialRefreshOfAlarmTime();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host that implements the listener interface is registered automatically;
        // otherwise the listener must be set through setOnFragmentClockStartClickListener.
        if (activity instanceof OnFragmentClockStartClickListener){
            setOnFragmentClockStartClickListener((OnFragmentClockStartClickListener) activity);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        // The profile arrives later through onRetrieved, possibly before the clock view exists.
        userProfileRetriever.retrieveCurrentProfile();
        int showDelay = getResources().getInteger(R.integer.interstitial_show_delay_in_minutes);
        mInterstitialAdController = new InterstitialAdController(getActivity(),
                R.string.ad_interstitial_id_st, "SLEEP_TIME_INTERSTITIAL_PREFERENCE", showDelay);
    }

    public void setOnFragmentClockStartClickListener(OnFragmentClockStartClickListener listener){
        // Held weakly, so a listener with no other strong reference can be collected and is then
        // skipped in executeOnStartClick.
        mOnFragmentClockStartClickListener = new WeakReference<OnFragmentClockStartClickListener>(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_clock, container, false);
        Log.i(LOG_TAG, "onCreateView");
        // initViews looks up every child in root, so root must be inflated first.
        initViews(inflater.getContext());
        return root;
    }

    private void initViews(final Context context)
    {
        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(context);
        clock = (Clock)                        root.findViewById(R.id.f_clock_clock);
        start = (Button)                       root.findViewById(R.id.action_alarmclock_start);
        alarmTime = (TextView)                 root.findViewById(R.id.text_view_clock_alarmTime);
        alarmTimePm = (TextView)               root.findViewById(R.id.text_view_clock_pm);
        clockalarmTimeDesc = (TextView)        root.findViewById(R.id.text_view_clock_alarmTimeDescription);
        clockwakeupDesc = (TextView)           root.findViewById(R.id.text_view_clock_wakeupDescription);
        clockwakeTime = (TextView)             root.findViewById(R.id.text_view_clock_wakeTime);
        // Fills the sleep-time text once before any time-change callback arrives.
        clockwakeTime.setText(clock.getSleepTimeString(false));
        clockHours = (TextView)                root.findViewById(R.id.text_view_clock_hours);
        clock.setOnTimeChangedListener(onTimeChanged);
        start.setOnClickListener(onStartClick);

        ImageButton ibInfo = (ImageButton)root.findViewById(R.id.image_button_info);
        // The info and settings buttons may be absent from the layout; each is tinted white and
        // wired only when found.
        if(ibInfo != null) {
            Drawable iconInfoSmall = tintDrawableHelper.getControlDrawable(Integer.valueOf(Color.WHITE), Integer.valueOf(Color.WHITE), null, R.drawable.icon_info_small);
            ibInfo.setImageDrawable(iconInfoSmall);
            ibInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FragmentClock.this.getActivity(), SleepTimeInfoActivity.class);
                    startActivity(intent);
                }
            });
        }

        ImageButton ibSettings = (ImageButton)root.findViewById(R.id.image_button_settings);
        if(ibSettings != null) {
            Drawable iconSettingsSmall = tintDrawableHelper.getControlDrawable(Integer.valueOf(Color.WHITE), Integer.valueOf(Color.WHITE), null, R.drawable.icon_settings_small);
            ibSettings.setImageDrawable(iconSettingsSmall);
            ibSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FragmentClock.this.getActivity(), SleepTimeSettingsActivity.class);
                    startActivity(intent);
                }
            });
        }

        View go_premium_icon = root.findViewById(R.id.image_go_premium);
        goPremiumPresenter = new GoPremiumPresenter(getActivity(), go_premium_icon);



        // Fills the alarm labels as soon as the views exist, without waiting for the next onStart.
        initialRefreshOfAlarmTime();

        alarmTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every touch is consumed: a press shows the clock's start indicator, and a
                // release or cancel hides it.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    clock.toggleStartIndicator(true);
                    return true;
                }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    clock.toggleStartIndicator(false);
                    return true;
                }
                return true;
            }
        });

        LikeView likeView = (LikeView) root.findViewById(R.id.facebook_like_view);

        if (likeView != null) {
            likeView.setObjectId("https://www.facebook.com/ExamplePage");
        }
    }

    private void initialRefreshOfAlarmTime()
    {
        // Makes no changes until initViews has found the clock and both labels.
        if(clock != null && alarmTime != null && alarmTimePm != null)
        {
            alarmTime.setText(clock.getWakeUpTimeString());

            // In 24-hour mode the AM/PM label is made INVISIBLE, which keeps its space. Otherwise
            // element 2 of the AM/PM array selects AM when it is 0 and PM for any other value.
            if (!android.text.format.DateFormat.is24HourFormat(getActivity())) {
                int[] alarmHHMM = clock.getWakeUpTimeAMPM();
                alarmTimePm.setVisibility(View.VISIBLE);
                if (alarmHHMM[2] == 0) {
                    alarmTimePm.setText("AM");
                    alarmTimePm.setTextColor(Color.WHITE);
                } else {
                    alarmTimePm.setText("PM");
                    alarmTimePm.setTextColor(Color.WHITE);
                }
            }else{
                alarmTimePm.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runnable holding the start logic, so it can also run after an interstitial ad
     */
    private class StartSleepSessionRunnable implements Runnable {
        @Override
        public void run() {
            executeOnStartClick();
        }
    }
}
