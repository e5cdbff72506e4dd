/*
 * Settings screen fragment that shows stored alarm, snooze, wake-up phase and misc options, lets
 * the user change them, and saves them again. onCreateView inflates the layout, onActivityCreated
 * binds widgets and listeners, onResume copies preferences into the widgets, and onPause writes
 * the widgets back and logs analytics events. Checkbox callbacks keep the wake-phase group and the
 * snooze-type pair to one selection each, tracked in selectedPhase and selectedSnoozeType. Phase
 * and snooze duration are saved from fields; every other setting is saved from widget state.
 * Buttons launch sharing, rating, log sending, the intro reset and an audio picker dialog.
 */
package com.tellalio.android.sleeptime.fragments;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.accelerometer.AccelerometerListener;
import com.tellalio.android.sleeptime.media.AudioBrowser;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.util.Log;
import com.tellalio.android.sleeptime.view.CustomCheckBox;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * This instance is the click, seek bar and switch listener for widgets bound in initViews; its
 * MediaPlayer seek callback only logs.
 */
public class FragmentSettings extends SherlockFragment implements View.OnClickListener, MediaPlayer.OnSeekCompleteListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	private static final String LOG_TAG = "FragmentSettings";
	
	/**
	 * Timed analytics event started in onResume and ended in onPause; the other names tag single
	 * user actions.
	 */
	private static final String FLURRY_EVENT = "SettingsView";
	private static final String FLURRY_SETTINGS_UPDATED = "SettingsView_SettingsStored";
	private static final String FLRRY_EVENT_WAKE_UP_PHASE = "SettingsView_WakeUpPhase";
	private static final String FLURRY_EVENT_INVITE = "SettingsView_InviteAFriend";
	private static final String FLURRY_EVENT_RINGTONE = "SettingsView_Ringtone";
	private static final String FLURRY_EVENT_RATE = "SettingsView_Rate";
	private static final String FLURRY_EVENT_SNOOZE = "SettingsView_Snooze";
	private static final String FLURRY_EVENT_VIBRATION = "SettingsView_Vibration";
	private static final String FLURRY_EVENT_SNOOZE_AUTO = "SettingsView_SnoozeAuto";
	private static final String FLURRY_EVENT_SNOOZE_MANUAL = "SettingsView_SnoozeManual";
	
	/**
	 * Most of these keys are read in init and written in store through PrefManager.
	 */
	public static final String PREF_ALARM_STOP = "pref_alarm_stop";
	public static final String PREF_ALARM_VOLUME = "pref_alarm_vol";
	public static final String PREF_VIBRATION = "pref_alarm_vibration";
	public static final String PREF_SNOOZE = "pref_alarm_snooze";
	public static final String PREF_SNOOZE_TYPE = "pref_alarm_snooze_type";
	public static final String PREF_SNOOZE_DURATION = "pref_alarm_snooze_duration";
	public static final String PREF_WAKE_PHASE = "pref_alarm_phase";
	public static final String PREF_MISC_RECORD = "pref_misc_record_new";
	public static final String PREF_KEEP_SCREEN_ON = "pref_alarm_keep_screen_on";
	public static final String PREF_MISC_LOG2FILE = "pref_misc_log2file";
	public static final String PREF_MISC_LOG2LCAT = "pref_misc_log2logcat";
	public static final String PREF_MISC_SHOW_STATS = "pref_misc_showstats";
	
	public static final int ALARM_STOP_SIMPLE = 1;
	public static final int ALARM_STOP_HOLD = 2;
	
	/**
	 * SNOOZE_AUTO and SNOOZE_MANUAL are the values stored under PREF_SNOOZE_TYPE. SNOOZE_DEFAULT
	 * is the duration in minutes when none is stored, and SNOOZE_MAX caps updateSnoozeTime, whose
	 * floor is 1.
	 */
	public static final int SNOOZE_AUTO = 1;
	public static final int SNOOZE_MANUAL = 2;
	public static final int SNOOZE_DEFAULT = 10;
	private static final int SNOOZE_MAX = 30;
	
	/**
	 * Equals WAKE_PHASE_30, so the 30 box is selected when no phase is stored.
	 */
	public static final int WAKE_PHASE_DEFAULT = 30;
	
	/**
	 * Each value maps to one checkbox in setPhaseCheckboxState; any other value falls to the 30
	 * box.
	 */
	public static final int WAKE_PHASE_0 = 0;
	public static final int WAKE_PHASE_10 = 10;
	public static final int WAKE_PHASE_20 = 20;
	public static final int WAKE_PHASE_30 = 30;
	

	
	/**
	 * Widget fields stay null until initViews runs in onActivityCreated. init, store and the click
	 * handlers rely on that order.
	 */
	private RelativeLayout alarmMusicSection;
	private TextView alarmMusicSelected;
	private ImageButton alarmVolumeLeft;
	private ImageButton alarmVolumeRight;
	private ImageButton snoozeIncrease;
	private ImageButton snoozeDecrease;
	private SeekBar alarmVolume;
	private Switch vibration;
	private Switch snooze;
	private Switch record;
	private Switch keepScreenOn;
	private Switch log2file;
	private Switch log2logcat;
	private Switch showStatistics;
	private CustomCheckBox snoozeAuto;
	private CustomCheckBox snoozeManual;
	private CustomCheckBox wakeUpPhase0;
	private CustomCheckBox wakeUpPhase10;
	private CustomCheckBox wakeUpPhase20;
	private CustomCheckBox wakeUpPhase30;
	private Button inviteFriend;
	private Button rate;
	private Button sendLogs;
	private Button showIntro;
	private TextView version;
	private LinearLayout snoozeHolder;
	private LinearLayout advanced;
	
	/**
	 * Picks the handler by which box changed. It fires on both checking and unchecking, so tapping
	 * a box that is already selected also reaches manageWakePhases or manageSnoozeType, which then
	 * re-check it.
	 */
	private CustomCheckBox.OnCheckedChangeListener customOnCheckChangeListener = new CustomCheckBox.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChangeListener(CustomCheckBox view, boolean isChecked) {

			Map<String, String> phaseVal = new HashMap<String, String>();
			
			if(view.equals(wakeUpPhase0)) {
			
				manageWakePhases(WAKE_PHASE_0);
				// The phase analytics map uses the event name as its key and the phase number as
				// its value.
				phaseVal.put(FLRRY_EVENT_WAKE_UP_PHASE, String.valueOf(WAKE_PHASE_0));
				FlurryAgent.logEvent(FLRRY_EVENT_WAKE_UP_PHASE, phaseVal);
			}
			else if(view.equals(wakeUpPhase10)) {
			
				manageWakePhases(WAKE_PHASE_10);
				phaseVal.put(FLRRY_EVENT_WAKE_UP_PHASE, String.valueOf(WAKE_PHASE_10));
				FlurryAgent.logEvent(FLRRY_EVENT_WAKE_UP_PHASE, phaseVal);
			}
			else if(view.equals(wakeUpPhase20)) {
			
				manageWakePhases(WAKE_PHASE_20);
				phaseVal.put(FLRRY_EVENT_WAKE_UP_PHASE, String.valueOf(WAKE_PHASE_20));
				FlurryAgent.logEvent(FLRRY_EVENT_WAKE_UP_PHASE, phaseVal);
			}
			else if(view.equals(wakeUpPhase30)) {
			
				manageWakePhases(WAKE_PHASE_30);
				phaseVal.put(FLRRY_EVENT_WAKE_UP_PHASE, String.valueOf(WAKE_PHASE_30));
				FlurryAgent.logEvent(FLRRY_EVENT_WAKE_UP_PHASE, phaseVal);
			}
			else if(view.equals(snoozeAuto)) {
				
				FlurryAgent.logEvent(FLURRY_EVENT_SNOOZE_AUTO);
				manageSnoozeType(SNOOZE_AUTO);
			}
			else if(view.equals(snoozeManual)) {
				
				FlurryAgent.logEvent(FLURRY_EVENT_SNOOZE_MANUAL);
				manageSnoozeType(SNOOZE_MANUAL);
			}
		}
	};
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    /**
     * Binding waits until here because findViewById goes through getView(), which returns null
     * until onCreateView has returned the inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	
    	initViews();
    }
    
    @Override
    public void onStart() {
   
    	super.onStart();
    }
    
    /**
     * Widgets reload from preferences every time the screen resumes, so changes made elsewhere
     * appear here.
     */
    @Override
    public void onResume() {
    	
    	super.onResume();
    	
    	init();
    	FlurryAgent.logEvent( FLURRY_EVENT, true);
    }
    
    /**
     * Settings are saved on every pause. There is no separate save button.
     */
    @Override
    public void onPause() {
    	
    	super.onPause();
    	FlurryAgent.endTimedEvent( FLURRY_EVENT);
    	
    	store();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Log.d(LOG_TAG, "onCreateView");
    	
    	return inflater.inflate(R.layout.settings_fragment, container, false);
    }
    
    private void initViews() {
    	
		alarmMusicSection = (RelativeLayout) findViewById(R.id.settings_music_section);
		alarmMusicSelected = (TextView) findViewById(R.id.settings_musicSelected);
		alarmVolumeLeft = (ImageButton) findViewById(R.id.settings_volume_leftBtn);
		alarmVolumeRight = (ImageButton) findViewById(R.id.settings_volume_rightBtn);
		alarmVolume = (SeekBar) findViewById(R.id.settings_volume);
		vibration = ((Switch) findViewById(R.id.settings_vibration_switch));
		snooze = ((Switch) findViewById(R.id.settings_snooze_switch));
		snoozeHolder = (LinearLayout) findViewById(R.id.setting_section_snooze_holder);
		snoozeAuto = ((CustomCheckBox) findViewById(R.id.settings_snooze_auto));
		snoozeManual = ((CustomCheckBox) findViewById(R.id.settings_snooze_manual));
		snoozeIncrease = (ImageButton) findViewById(R.id.settings_snooze_increase);
		snoozeDecrease = (ImageButton) findViewById(R.id.settings_snooze_decrease);
		wakeUpPhase0 = (CustomCheckBox) findViewById(R.id.settings_wake_phase_0);
		wakeUpPhase10 = (CustomCheckBox) findViewById(R.id.settings_wake_phase_10);
		wakeUpPhase20 = (CustomCheckBox) findViewById(R.id.settings_wake_phase_20);
		wakeUpPhase30 = (CustomCheckBox) findViewById(R.id.settings_wake_phase_30);
		keepScreenOn = (Switch) findViewById(R.id.settings_keep_screen_on_switch);
		inviteFriend = (Button)findViewById(R.id.settings_inviteFriend);
		rate = (Button) findViewById(R.id.settings_rate);
		sendLogs = (Button) findViewById(R.id.settings_sendLogs);
		advanced = (LinearLayout) findViewById(R.id.settings_advanced);
		record = (Switch) findViewById(R.id.settings_record_switch);
		showIntro = (Button) findViewById(R.id.settings_intro);
		log2file = (Switch) findViewById(R.id.settings_logtofile_switch);
		log2logcat = (Switch) findViewById(R.id.settings_logtologcat_switch);
		showStatistics = (Switch) findViewById(R.id.settings_statistics_switch);
		version = (TextView) findViewById(R.id.settings_version);
		
		// Switches report to this fragment and the custom checkboxes to
		// customOnCheckChangeListener. log2file, log2logcat and showStatistics get no listener;
		// store reads their state directly.
		alarmMusicSection.setOnClickListener(this);
		alarmVolumeLeft.setOnClickListener(this);
		alarmVolumeRight.setOnClickListener(this);
		alarmVolume.setOnSeekBarChangeListener(this);
		vibration.setOnCheckedChangeListener(this);
		keepScreenOn.setOnCheckedChangeListener(this);
		snooze.setOnCheckedChangeListener(this);
		snoozeAuto.setOnCheckedChangeListener(customOnCheckChangeListener);
		snoozeManual.setOnCheckedChangeListener(customOnCheckChangeListener);
		snoozeIncrease.setOnClickListener(this);
		snoozeDecrease.setOnClickListener(this);
		wakeUpPhase0.setOnCheckedChangeListener(customOnCheckChangeListener);
		wakeUpPhase10.setOnCheckedChangeListener(customOnCheckChangeListener);
		wakeUpPhase20.setOnCheckedChangeListener(customOnCheckChangeListener);
		wakeUpPhase30.setOnCheckedChangeListener(customOnCheckChangeListener);
		inviteFriend.setOnClickListener(this);
		rate.setOnClickListener(this);
		sendLogs.setOnClickListener(this);
		record.setOnCheckedChangeListener(this);
		showIntro.setOnClickListener(this);
		version.setOnClickListener(this);
    }
    
    /**
     * Valid only after onCreateView, since getView() is null before then.
     */
    private View findViewById(int id) {
    	
    	return getView().findViewById(id);
    }
    
	private void init() {
		
		// PrefManager is set up lazily, so this screen works even if nothing else has initialized
		// it.
		if (!PrefManager.isInitialized()) {
			PrefManager.init(getActivity());
		}
		
		// The label falls back to "Alarm" here, while the audio browser callback falls back to an
		// empty string.
		alarmMusicSelected.setText(PrefManager.getString("pref_audio_title", "Alarm"));
		
		int stream = PrefManager.getInt(PREF_ALARM_VOLUME, 100);
		
		alarmVolume.setProgress(stream);
		
		vibration.setChecked(PrefManager.getBoolean(PREF_VIBRATION, true));
		
		snooze.setChecked(PrefManager.getBoolean(PREF_SNOOZE, true));
		// Shows or hides the snooze options to match the stored switch state, since setChecked
		// alone does not lay them out.
		manageSnooze(snooze.isChecked());
		
		int snoozeType = PrefManager.getInt(PREF_SNOOZE_TYPE, SNOOZE_AUTO);
		
		// A stored type other than 1 or 2 leaves both boxes unchecked. store then saves it as
		// auto, because only a checked manual box yields manual.
		snoozeAuto.setChecked(snoozeType == SNOOZE_AUTO);
		snoozeManual.setChecked(snoozeType == SNOOZE_MANUAL);
		
		// A stored duration is shown as is; only updateSnoozeTime limits the range to 1 to 30.
		this.setManualSnoozeTime(PrefManager.getInt(PREF_SNOOZE_DURATION, SNOOZE_DEFAULT));
		
		int wakePhase = PrefManager.getInt(PREF_WAKE_PHASE, WAKE_PHASE_DEFAULT);
		
		// On the first call selectedPhase is -1, so the phase counts as changed. The default
		// branch unchecks the 30 box, then the stored phase's box is checked. Example: stored 10
		// unchecks 30, checks 10 and sets selectedPhase to 10.
		manageWakePhases(wakePhase);
		
		this.keepScreenOn.setChecked(PrefManager.getBoolean(PREF_KEEP_SCREEN_ON, false));
		
		record.setChecked(PrefManager.getBoolean(PREF_MISC_RECORD, false));
		log2file.setChecked(PrefManager.getBoolean(PREF_MISC_LOG2FILE, true));
		log2logcat.setChecked(PrefManager.getBoolean(PREF_MISC_LOG2LCAT, true));
		showStatistics.setChecked(PrefManager.getBoolean(PREF_MISC_SHOW_STATS, false));
		
		// If the package lookup throws, the version text keeps its layout value.
		try {
			
			this.version.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName);

			
		} catch (Exception e) {
		}
	}
    
    private void store() {
		
		if (!PrefManager.isInitialized()) {
			PrefManager.init(getActivity());
		}
		
		PrefManager.putInt(PREF_ALARM_VOLUME, alarmVolume.getProgress());
		
		PrefManager.putBoolean(PREF_VIBRATION, vibration.isChecked());
		
		PrefManager.putBoolean(PREF_SNOOZE, snooze.isChecked());
		
		// The type comes from the manual box alone; any other state saves as auto.
		PrefManager.putInt(PREF_SNOOZE_TYPE, snoozeManual.isChecked() ? SNOOZE_MANUAL : SNOOZE_AUTO);
		// Phase and duration come from fields kept by the handlers, not from the widgets.
		PrefManager.putInt(PREF_SNOOZE_DURATION, this.snoozeTime);
		
		PrefManager.putInt(PREF_WAKE_PHASE, selectedPhase);
		
		PrefManager.putBoolean(PREF_KEEP_SCREEN_ON, this.keepScreenOn.isChecked());
		
		PrefManager.putBoolean(PREF_MISC_RECORD, record.isChecked());
		PrefManager.putBoolean(PREF_MISC_LOG2FILE, log2file.isChecked());
		PrefManager.putBoolean(PREF_MISC_LOG2LCAT, log2logcat.isChecked());
		PrefManager.putBoolean(PREF_MISC_SHOW_STATS, showStatistics.isChecked());
		
		// Runs on every pause while recording is off, not only when the switch is turned off.
		if(!record.isChecked()) {
			
			// Delete all recorded data
			AccelerometerListener.clearRecordedData();
		}
		
		Map<String, String> settingsVal = new HashMap<String, String>();
		
		settingsVal.put("AlarmVolume", String.valueOf(alarmVolume.getProgress()));
		settingsVal.put("Vibration", String.valueOf(vibration.isChecked()));
		settingsVal.put("Snooze", String.valueOf(snooze.isChecked()));
		settingsVal.put("SnoozeType", snoozeManual.isChecked() ? "Manual" : "Auto");
		// Duration goes into the analytics map only for manual snooze.
		if(snoozeManual.isChecked()) {
			
			settingsVal.put("SnoozeDuration", String.valueOf(this.snoozeTime));
		}
		settingsVal.put("WakeUpPhase", String.valueOf(selectedPhase));
		
		FlurryAgent.logEvent(FLURRY_SETTINGS_UPDATED, settingsVal);
	}

	/**
	 * Only the snooze and vibration switches react at once; every switch is read again when store
	 * runs.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if(buttonView.equals(snooze)) {
			
			Map<String, String> checkedVal = new HashMap<String, String>();
			
			checkedVal.put("enabled", String.valueOf(isChecked));
			
			FlurryAgent.logEvent(FLURRY_EVENT_SNOOZE, checkedVal);
			manageSnooze(isChecked);
		}
		else if(buttonView.equals(vibration)) {
		
			FlurryAgent.logEvent(FLURRY_EVENT_VIBRATION);
		}
	}

	/**
	 * Volume is not applied while dragging; store reads the final progress on pause.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		Log.i(LOG_TAG, "onProgressChanged");
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.i(LOG_TAG, "onStartTrackingTouch");
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar){
		Log.i(LOG_TAG, "onStopTrackingTouch");
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		
		Log.i(LOG_TAG, "onSeekComplete");
	}

	/**
	 * Counts consecutive taps on the version label.
	 */
	int versionClicks = 0;
	
	@Override
	public void onClick(View v) {
		
		Log.i(LOG_TAG, "onClick");
		
		// Example: five taps in a row give a count of 5, which is above 4, so the advanced section
		// appears and stays visible. A click on any other view routed here resets the count to 0.
		// Switches and custom checkboxes do not pass through onClick, so they do not reset it.
		if(v.equals(version)) {
			
			++versionClicks;
			
			if(versionClicks > 4) {
				
				this.advanced.setVisibility(View.VISIBLE);
			}
		}
		else {
			
			versionClicks = 0;
		}
		
		// The arrow buttons jump the volume bar to 0 or to its maximum, with no steps between.
		if(v.equals(alarmVolumeLeft)) {
			
			this.alarmVolume.setProgress(0);
		}
		else if(v.equals(alarmVolumeRight)) {
			
			this.alarmVolume.setProgress(alarmVolume.getMax());
		}
		else if(v.equals(snoozeIncrease)) {
			
			// Tapping plus or minus selects manual snooze before the duration changes. The box is
			// checked first, as a tap on it would, since manageSnoozeType sets auto from its state.
			snoozeManual.setChecked(true);
			manageSnoozeType(SNOOZE_MANUAL); // Make sure manual is set
			this.updateSnoozeTime(true);
		}
		else if(v.equals(this.snoozeDecrease)) {
			
			snoozeManual.setChecked(true);
			manageSnoozeType(SNOOZE_MANUAL); // Make sure manual is set
			this.updateSnoozeTime(false);
		}
		else if(v.equals(this.alarmMusicSection)) {
			
			this.audioBrowser();
			FlurryAgent.logEvent(FLURRY_EVENT_RINGTONE);
		}
		else if(v.equals(this.inviteFriend)) {
			
			inviteFriends();
			FlurryAgent.logEvent(FLURRY_EVENT_INVITE);
		}
		else if(v.equals(rate)) {
			
			rateApp();
			FlurryAgent.logEvent(FLURRY_EVENT_RATE);
		}
		else if(v.equals(this.sendLogs)) {
			
			sendLogs();
		}
		else if(v.equals(this.showIntro)) {
			
			showIntro();
		}
	}

	// Phase behavior
	
	private int selectedPhase = -1;
	/**
	 * allowUncheck is true only while manageWakePhases unchecks the old box. A call re-entering
	 * during that window takes neither branch's re-check, so the old box stays unchecked.
	 * selectedPhase starts at -1 so the first call always counts as a change.
	 */
	private boolean allowUncheck = false;
	
	/**
	 * Keeps exactly one phase box checked. Example: with 30 selected, tapping 10 unchecks 30,
	 * checks 10 and records 10. Tapping 10 again unchecks it, the phase is unchanged and
	 * allowUncheck is false, so 10 is re-checked.
	 */
	private void manageWakePhases(int newSelected) {
		
		if(this.selectedPhase != newSelected) {
			
			allowUncheck = true;
			setPhaseCheckboxState(this.selectedPhase, false);
			allowUncheck = false;
			setPhaseCheckboxState(newSelected, true);
			selectedPhase = newSelected;
		}
		else if(!allowUncheck) {
			
			setPhaseCheckboxState(this.selectedPhase, true);
		}
	}
	
	/**
	 * The default branch also catches -1 and any unknown phase, so those act on the 30 box.
	 */
	private void setPhaseCheckboxState(int phase, boolean state) {
		
		switch(phase) {
		case WAKE_PHASE_0 :
			this.wakeUpPhase0.setChecked(state);
			break;
		case WAKE_PHASE_10:
			this.wakeUpPhase10.setChecked(state);
			break;
		case WAKE_PHASE_20:
			this.wakeUpPhase20.setChecked(state);
			break;
		case WAKE_PHASE_30:
		default:
			this.wakeUpPhase30.setChecked(state);
			break;
		}
	}
	
	/**
	 * The invite text is an HTML string resource converted to styled text before it is sent.
	 */
	private void inviteFriends() {
		
		Intent mail = new Intent(Intent.ACTION_SEND);
    	mail.setType("text/html");
    	
    	mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_invite_subject));
    	mail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.settings_invite_content)));
    	
    	startActivity(mail);
	}
	
	/**
	 * Opens the app's listing through a market URI, which a store app must handle.
	 */
	private void rateApp() {
		
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.tellalio.android.sleeptime"));
		startActivity(intent);
	}
	
	/**
	 * If getting the log URI or starting the activity throws, the method returns and nothing is
	 * sent.
	 */
	private void sendLogs() {
		
	    Intent mail = new Intent(Intent.ACTION_SEND);
	    mail.setType("plain/text");
	    mail.putExtra(Intent.EXTRA_SUBJECT, "SleepTime logs");
	    mail.putExtra(Intent.EXTRA_TEXT, "attached!");
	    mail.putExtra(Intent.EXTRA_EMAIL,  new String[] { "developer@mail.example" });
		
	    try
	    {
			mail.putExtra(Intent.EXTRA_STREAM, Log.getLogsUri());
			
			startActivity(mail);
	    } catch(Exception e) {
	    	
	    	return;
	    }
	}
	
	/**
	 * Clears the shown flag so the intro runs again after a restart; a toast says so because
	 * nothing changes right away.
	 */
	private void showIntro() {
		
		PrefManager.init(getActivity());
		PrefManager.putBoolean("intro_shown", false);
		
		Toast.makeText(getActivity(), "Intro will be shown next time you restart the application", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The picker runs as a dialog fragment. On confirm the label reloads from the title
	 * preference, which the picker is expected to have written; cancel leaves it unchanged.
	 */
	private void audioBrowser() {
		
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		
		AudioBrowser audioBrowser = new AudioBrowser();
		audioBrowser.setCallback(new AudioBrowser.AudioBrowserCallback() {
			
			@Override
			public void onConfirmClicked() {
				Log.d(LOG_TAG, "onConfirmClicked");
				
	    		alarmMusicSelected.setText(PrefManager.getString("pref_audio_title", ""));
			}
			
			@Override
			public void onCancelClicked() {
				Log.d(LOG_TAG, "onCancelClicked");

			}
		});
        audioBrowser.show(fragmentManager, "fragment_audio_browser");
	}
	
	/**
	 * Hiding the holder and disabling the four snooze controls together stops snooze changes while
	 * snooze is off.
	 */
	private void manageSnooze(boolean enabled) {
		
		if(enabled)	snoozeHolder.setVisibility(View.VISIBLE);
		else snoozeHolder.setVisibility(View.GONE);
		
		snoozeAuto.setEnabled(enabled);
		snoozeManual.setEnabled(enabled);
		snoozeIncrease.setEnabled(enabled);
		snoozeDecrease.setEnabled(enabled);
	}
	
	/**
	 * selectedSnoozeType starts at -1 so the first call always counts as a change.
	 * allowSnoozeTypeUncheck guards re-entrant calls during the update, as allowUncheck does for
	 * phases.
	 */
	private int selectedSnoozeType = -1;
	private boolean allowSnoozeTypeUncheck = false;
	
	/**
	 * On a new type, the other box is set to the opposite of the box for that type. Example:
	 * tapping auto while manual is selected checks auto, so manual becomes unchecked. Tapping the
	 * selected type's box again unchecks it; the else branch restores both boxes to the recorded
	 * type.
	 */
	private void manageSnoozeType(int snoozeType) {
				
		if(selectedSnoozeType != snoozeType) {
			
			allowSnoozeTypeUncheck = true;
			if(snoozeType == SNOOZE_AUTO) snoozeManual.setChecked(!snoozeAuto.isChecked());
			else snoozeAuto.setChecked(!snoozeManual.isChecked());
			allowSnoozeTypeUncheck = false;
			selectedSnoozeType = snoozeType;
		}
		else if(!allowSnoozeTypeUncheck) {
			
			if(selectedSnoozeType == SNOOZE_AUTO) {
				
				snoozeManual.setChecked(false);
				snoozeAuto.setChecked(true);
			}
			else {
			
				snoozeManual.setChecked(true);
				snoozeAuto.setChecked(false);
			}
		}
	}

	/**
	 * Current manual snooze duration in minutes, loaded in init and saved in store.
	 */
	int snoozeTime = SNOOZE_DEFAULT;
	
	/**
	 * Steps the duration by one and keeps it from 1 to 30. Example: at 30, increase stays 30; at
	 * 1, decrease stays 1. The label is refreshed either way.
	 */
	private void updateSnoozeTime(boolean increase) {
		
		if(increase && snoozeTime < SNOOZE_MAX) {
			
			++snoozeTime;
		}
		else if(!increase && snoozeTime > 1) {
			
			--snoozeTime;
		}
		
		setManualSnoozeTime(snoozeTime);
	}
	
	/**
	 * The duration appears as the manual checkbox's own text, for example "10 min".
	 */
	private void setManualSnoozeTime(int time) {
		
		snoozeTime = time;
		snoozeManual.setText(new StringBuilder().append(time).append(" min").toString());
	}
}
