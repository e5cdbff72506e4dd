package com.tellalio.android.sleeptime.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateFormat;

import com.tellalio.android.sleeptime.accelerometer.AccelerometerDataProvider;
import com.tellalio.android.sleeptime.fragments.FragmentSettings;
import com.tellalio.android.sleeptime.media.AudioBrowser;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.util.Formatter;
import com.tellalio.android.sleeptime.util.Log;

import java.util.Calendar;

/**
 * Singleton that schedules the wake-up alarm and wake-up phase broadcasts through AlarmManager.
 * Its static members play the alarm sound with a rising volume and vibration.
 */
public class SleepAlarmManager {
	
	private static SleepAlarmManager instance;
	
	private AlarmManager alarmManager;
	
	/**
	 * Created when the class loads, so it binds to that thread's Looper; the class must first load
	 * on a Looper thread, and the ramp and vibration runnables run there.
	 */
	private static Handler volumeManagerHandler = new Handler();
	
	private static int originalStreamVolume = 0;
	
	/**
	 * True from a ring's saving of the volume until a stop puts it back.
	 */
	private static boolean volumeSaved;
	
	/**
	 * -1 means no snooze is active.
	 */
	private long snoozeEnd = -1;
	
	/**
	 * When the alarm first rang this night; -1 until it rings.
	 */
	private long alarmRing = -1;
	
	public final static String PREF_LATEST_ALARM_TIME = "latestAlarmTime";
	
	public final static String PREF_WAKE_UP_PHASE_START = "wakeUpPhaseStartPref";
	
	/**
	 * Private intent for waking up the user
	 */
	private Intent alarmIntent;
	
	private Intent wakeUpPhaseIntent;
	
	private PendingIntent senderIntent;
	
	private PendingIntent wakeUpPhasePending;
	
	public static SleepAlarmManager get(Context context){
		if(instance == null){
			instance = new SleepAlarmManager(context);
		}
		return instance;
	}
	
	private SleepAlarmManager(Context context){
		alarmManager = (AlarmManager)  
        context. getSystemService(Context. ALARM_SERVICE );
		// Named receivers: from targetSdk 26 on an implicit broadcast does not reach a receiver
		// declared in the manifest.
		alarmIntent = new Intent("com.tellalio.android.sleeptime.WAKEUP").setClass(context, AlarmReceiver.class);
		wakeUpPhaseIntent = new Intent("com.tellalio.android.sleeptime.WAKE_UP_PERIOD_STARTED").setClass(context, WakeUpPeriodReceiver.class);
	}
	
	/**
	 * hh is taken as a 12-hour value (Calendar.HOUR) in the current AM/PM half. A time already
	 * past moves 12 hours ahead: at 9 PM, hh=7 gives 7:00 AM the next morning.
	 */
	public void scheldule(int hh, int mm, int wakeUpPeriodMin, Context context){
		
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTimeInMillis(System.currentTimeMillis());
		
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTimeInMillis(System.currentTimeMillis());
			
		calendar.set(Calendar.AM_PM, currentCalendar.get(Calendar.AM_PM));
		
		calendar.set(Calendar.HOUR , hh);
			
		calendar.set(Calendar.MINUTE , mm);
			
		calendar.set(Calendar.SECOND, 1);
			
		calendar.set(Calendar.MILLISECOND, 1);
			
		if(calendar.getTimeInMillis() < currentCalendar.getTimeInMillis()){
			calendar.add(Calendar.AM_PM, 1);
			Log.i("AlarmManager", "am/pm roll");
		}
				
		// The fixed request code with FLAG_CANCEL_CURRENT replaces any earlier alarm intent, so
		// only one wake-up alarm is ever pending.
		senderIntent = PendingIntent.getBroadcast(context,
				54325430,
				alarmIntent,
		        PendingIntent.FLAG_CANCEL_CURRENT);
		
		alarmManager.cancel(senderIntent);
		
		alarmManager.set( AlarmManager.RTC_WAKEUP , calendar.getTimeInMillis(), senderIntent);
		
		
		if(!PrefManager.isInitialized())
		{
			PrefManager.init(context);
		}
		
		//save the latest alarm time for monitoring after restart
		PrefManager.putLong(PREF_LATEST_ALARM_TIME, calendar.getTimeInMillis());
		
		/**
		* Calculate the wake up period start
		*/
		if(wakeUpPeriodMin != -1)
		{
			// Long multiplication, e.g. 30 min gives 1,800,000 ms before the alarm.
			long wakeUpPhaseStart = calendar.getTimeInMillis() - wakeUpPeriodMin * 60000L;
			
			/**
			 * Make sure wake up phase start is in the future
			 */
			if(wakeUpPhaseStart <= System.currentTimeMillis())
			{
				Log.d("SleepAlarmManager", "wakeUpPhaseStart should not be in the past - seting the phase to 10min");
				
				// Falls back to 10 minutes; if that start is also within 30 s of now, -1 is stored
				// and no phase broadcast is set.
				wakeUpPhaseStart = calendar.getTimeInMillis() - 
						10 * 60000L;
				
				/**
				 * Even the default 10min cycle was in the past 
				 * there is no time to monitor it, cancel it
				 */
				if(wakeUpPhaseStart <= 30000 + System.currentTimeMillis())
				{
					Log.d("SleepAlarmManager", "there is not enough time to monitor wake up phase (10min cycle was in the past)");
					
					wakeUpPhaseStart = -1;
				}
			}
			
			PrefManager.putLong(PREF_WAKE_UP_PHASE_START, wakeUpPhaseStart);
			
			schelduleWakeUpPeriod(wakeUpPhaseStart, context);
		}
		
	    Log.e("SleepAlarmManager" , "Alarm set for: "+DateFormat.format("MMM dd, yyyy h:mmaa", calendar ));
		
	}
	
	/**
	 * Schedules the wake up period broadcast, unless time is -1
	 * @param time
	 * @param context
	 */
	private void schelduleWakeUpPeriod(long time, Context context)
	{
		if(time != -1)
		{
			Log.d("SleepAlarmManager", "Scheduling the wake up phase notification");
			
			wakeUpPhasePending = PendingIntent
					.getBroadcast(context,
							 WakeUpPeriodReceiver.REQUEST_CODE,
							 wakeUpPhaseIntent,
					         PendingIntent.FLAG_CANCEL_CURRENT);
			
			alarmManager.cancel(wakeUpPhasePending);
			
			alarmManager.set( AlarmManager.RTC_WAKEUP , time, wakeUpPhasePending);
			
			Log.d("SleepAlarmManager" , "Wake up period start set for: "
					+DateFormat.format("MMMM dd, yyyy h:mmaa", time ));
		}
		else
		{
			Log.d("SleepAlarmManager", "Not scheduling the wake up phase notification");
		}
	}
	
	
	
	/**
	 * Cancel the latest alarm
	 */
	public void cancel(Context context){
		Log.d("SleepAlarmManager", "Trying to cancel the latest alarm");
		try{
			alarmManager.cancel(senderIntent);
			Log.d("SleepAlarmManager", "> Alarm cancelled");
		}catch(Exception e){
		}
		
		try{
			alarmManager.cancel(wakeUpPhasePending);
			Log.d("SleepAlarmManager", "> Wake up phase alarm cancelled");
		}catch(Exception e){
		}

		try{
			senderIntent.cancel();
			Log.d("SleepAlarmManager", "> Sender intent cancelled");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(!PrefManager.isInitialized())
		{
			PrefManager.init(context);
		}
		
		PrefManager.putLong(PREF_LATEST_ALARM_TIME, -1);
		
		snoozeEnd = -1;
		alarmRing = -1;
	}
	
	/**
	 * True while the older clock (fragments.FragmentClock) records a night; its wake-up rings here.
	 */
	public static boolean isRecording() {
		AccelerometerDataProvider provider = AccelerometerDataProvider.get(null);
		return provider != null && provider.isRunning();
	}
	
	/**
	 * Rings the wake-up with the settings' sound, volume and vibration, noting the first ring.
	 */
	public void ring(Context context) {
		if (alarmRing == -1) {
			alarmRing = System.currentTimeMillis();
		}
		play(context);
	}
	
	/**
	 * Minutes a snooze lasts as the settings say: the snooze duration, less 2 for each snooze so far
	 * when the type is automatic; 0 when snooze is off or used up.
	 */
	public static int getSnoozeMinutes() {
		if (!PrefManager.getBoolean(FragmentSettings.PREF_SNOOZE, true)) {
			return 0;
		}
		int minutes = PrefManager.getInt(FragmentSettings.PREF_SNOOZE_DURATION, FragmentSettings.SNOOZE_DEFAULT);
		if (PrefManager.getInt(FragmentSettings.PREF_SNOOZE_TYPE, FragmentSettings.SNOOZE_AUTO) == FragmentSettings.SNOOZE_AUTO) {
			minutes -= 2 * PrefManager.getInt("snooze_count", 0);
		}
		return Math.max(minutes, 0);
	}
	
	/**
	 * Snoozes the ringing alarm for getSnoozeMinutes() and counts the snooze; false when there is none.
	 */
	public boolean snooze(Context context) {
		int minutes = getSnoozeMinutes();
		if (minutes > 0) {
			PrefManager.putInt("snooze_count", PrefManager.getInt("snooze_count", 0) + 1);
			snooze(minutes, context);
		}
		return minutes > 0;
	}
	
	/**
	 * Adds to the night screen's result what FragmentClock stores with the night: the snooze count
	 * and, once the alarm rang, when it first rang and now as the rise time.
	 */
	public Intent putNightResult(Intent result) {
		result.putExtra("snooze_count", PrefManager.getInt("snooze_count", 0));
		if (alarmRing != -1) {
			result.putExtra("alarm_ring", alarmRing).putExtra("rise_time", System.currentTimeMillis());
		}
		return result;
	}
	
	/**
	 * Snooze for provided durationMinutes
	 * @param durationMinutes
	 */
	public void snooze(int durationMinutes, Context context){
		Log.i("AlarmManager", "Snooze duration: " + durationMinutes);
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTimeInMillis(System.currentTimeMillis());
				
		long alarmTime = PrefManager.getLong(PREF_LATEST_ALARM_TIME, -1);
		
		// If the stored alarm is still ahead, snooze re-arms that alarm time instead of now plus
		// the duration.
		if(alarmTime > System.currentTimeMillis() && alarmTime !=  -1)
		{
			currentCalendar.setTimeInMillis(alarmTime);	
		}
		else
		{
			// roll() never carries into the next field, so the hour is advanced by hand. For
			// example, 10:55 plus 10 gives 11:05. This is correct only for durations under 60
			// minutes.
			if( (currentCalendar.get(Calendar.MINUTE) + durationMinutes) >= 60){
				Log.i("AlarmManager", "roll hour");
				currentCalendar.roll(Calendar.HOUR_OF_DAY, 1);
			}
			currentCalendar.roll( Calendar.MINUTE , durationMinutes);
		}
		
		// Only used for the countdown text; it does not depend on the time that gets scheduled.
		snoozeEnd = System.currentTimeMillis() + durationMinutes * 60 * 1000;
		
		// The 12-hour value is reapplied in the current AM/PM half, and -1 leaves the wake-up
		// phase as it is.
		scheldule(currentCalendar.get(Calendar.HOUR), currentCalendar.get(Calendar.MINUTE),
		          -1, context );
		stop(context);
		
	}
	
	long remainingSnoozeTime =  0;
	public String getSnoozeRemaining(){
		
		// This is negative once the snooze has passed, and large when no snooze was set (-1).
		remainingSnoozeTime = snoozeEnd  -  System.currentTimeMillis();
		
		String format = Formatter.format(remainingSnoozeTime, 128);
		
		if(remainingSnoozeTime < 1*60*1000){
			
			format = Formatter.format(remainingSnoozeTime, 256);
		}
		
		return format;
	}
	
	/**
	 * Restart monitoring 
	 * @param context
	 * @return the restored alarm time, or -1 if there is none in the future
	 */
	public long restart(Context context)
	{
		if(!PrefManager.isInitialized())
		{
			PrefManager.init(context);;
		}
		
		long lastAlarm = PrefManager.getLong(PREF_LATEST_ALARM_TIME, -1);
		long wakeUpPeriodStartTime = PrefManager.getLong(PREF_WAKE_UP_PHASE_START, 0);
		
		if(lastAlarm > System.currentTimeMillis())
		{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(lastAlarm);
			
			// A 07:00 alarm with a 06:30 phase start gives 30. A value under 10 becomes 0, the
			// settings' 0 min phase, whose broadcast comes at the alarm time itself.
			int wakeUpPeriodMin = (int) ((lastAlarm - wakeUpPeriodStartTime)/60000f);
			
			//min duration of the wake up period is 10min
			if(wakeUpPeriodMin < 10)
			{
				wakeUpPeriodMin = 0;
			}
			
			scheldule(cal.get(Calendar.HOUR), 
					  cal.get(Calendar.MINUTE),
					  wakeUpPeriodMin,
					  context);
		}
		else
		{
			lastAlarm = -1;
		}
		
		return lastAlarm;
	}
	
	static MediaPlayer player;
	
	static float vibratorDuration = 200;
	
	static float vibratorDelay = 1000 * 10;
	
	/**
	 * Raises the music stream one step every 4 s while it is below the preference percentage of
	 * the maximum; 15 steps at 60% gives a cap of 9.
	 */
	private static Runnable increaseVol = new Runnable(){

		@Override
		public void run() {
			int volPrefs = PrefManager.getInt("pref_alarm_vol", 100);
			int max = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * (volPrefs / 100f));
			
			int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			if(cur < max){
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
				volumeManagerHandler.postDelayed(increaseVol, 1000 * 4); 
			}
		}
	};
	

	
	
	private static boolean vibratorEnabled = false;
	
	/**
	 * Pulses repeat until vibratorEnabled is cleared. The gap shrinks 20% while it is at least 2 s
	 * (10000, 8000, 6400 ms), and the pulse grows 10% while it is at most 500 ms (200, 220, 242
	 * ms).
	 */
	private static Runnable vibrate = new Runnable(){

		@Override
		public void run() {
			
			if(vibratorEnabled){
				
				vibrator.vibrate((int)vibratorDuration);
				volumeManagerHandler.postDelayed(vibrate, (int)vibratorDelay); 
				
				if(vibratorDelay >= 1000 * 2){
					vibratorDelay *= 0.8f;
				}
				
				if(vibratorDuration <= 500){
					vibratorDuration *= 1.1f;
				}
				
				Log.d("SleepAlarmManager", "duration: %s", vibratorDuration);
				Log.d("SleepAlarmManager", "delay:    %s", vibratorDelay);
			}
		}
	};
	
	public static void play(Context context){
		Log.e("AlarmManager", "play");
		// A paused player does not count as playing, so a new player is created.
		if(player == null || !player.isPlaying()){
			
			if(!PrefManager.isInitialized()){
				PrefManager.init(context);
			}
			
			// The volume is zeroed before playback starts, so the sound begins silent and then
			// ramps up.
			manageVolume(false, context);
			
			if(player != null){
				player.release();
			}
			player = new MediaPlayer();
			
			int build = PrefManager.getInt("pref_audio_res", -1);
			
			AudioBrowser.play(build, player, context, true);
			
			// Each new alarm starts from the initial vibration pattern.
			vibratorDuration = 200;
			vibratorDelay = 1000 * 10;
			
		}
	}
	
	public static void stop(Context context){
		
		Log.e("AlarmManager", "stop");
		if(player != null && player.isPlaying()){
			player.stop();
		}
		
		// Restores the volume a ring saved and stops vibration, even when nothing is playing.
		manageVolume(true, context);
	}
	
	public static void pause(){
		Log.e("AlarmManager", "pause");
		if(player != null && player.isPlaying()){
			player.pause();
		}
	}
	
	public static void resume(){
		Log.e("AlarmManager", "resume");
		if(player != null && !player.isPlaying()){
			player.start();
		}
	}
	
	public static boolean isPlaying(){
		
		Log.e("AlarmManager", "isPlaying");
		
		return player != null ? player.isPlaying() : false;
	}
	
	private static AudioManager audioManager;
	private static Vibrator vibrator;

	/**
	 * Starts the volume ramp and vibration, or restores the volume and stops vibrating
	 * @param reset
	 */
	private static void manageVolume(boolean reset, Context context){
		
		if(audioManager == null){
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		
		if(vibrator == null){
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		
		if(!PrefManager.isInitialized()){
			PrefManager.init(context);
		}
		
		if(!reset){
			// Saved before zeroing so that stop can put it back.
			if(!volumeSaved){
				originalStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				volumeSaved = true;
			}
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			volumeManagerHandler.removeCallbacks(increaseVol);
			volumeManagerHandler.post(increaseVol);
			
			boolean vibrateVal = PrefManager.getBoolean("pref_alarm_vibration", true);
			
			if(vibrateVal){
				vibratorEnabled = true;
				volumeManagerHandler.post(vibrate);
			}
			
		}else{
			// Only a ring (play) saves a volume to put back, once; a stop with no ring since leaves it be.
			if(volumeSaved){
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalStreamVolume, 0);
				volumeSaved = false;
			}
			volumeManagerHandler.removeCallbacks(increaseVol);
			vibratorEnabled = false;
		}
	}
	
}
