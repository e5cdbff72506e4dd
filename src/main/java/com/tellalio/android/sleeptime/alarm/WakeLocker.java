/*
 * Keeps two power wake locks for the app: a full one that turns the screen on when taken and a
 * partial one that keeps only the CPU running. get hands out one shared instance and builds both
 * locks on its first call. acquire and release work on the full lock, and acquirePartial and
 * releasePartial work on the partial one. acquireGlobal and releaseGlobal leave these locks alone
 * and only post broadcasts through the alarm service.
 */
package com.tellalio.android.sleeptime.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.tellalio.android.sleeptime.util.Log;

public class WakeLocker {
	
	public final static String GLOBAL_RELEASE_INTENT = "com.tellalio.android.sleeptime.WAKE_LOCK_RELEASE";
	public final static String GLOBAL_ACQUIRE_INTENT = "com.tellalio.android.sleeptime.WAKE_LOCK_ACQUIRE";
	
	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock wakeLockPartial;
	private static WakeLocker wakeLocker;
	
	/**
	 * Only the first call's context builds the locks, and later contexts are ignored.
	 */
	public static final WakeLocker get(Context ctx){
		if(wakeLocker == null){
			Log.d("WakeLocker", "new instance created " + Thread.currentThread().getId() + " " +  Thread.currentThread().getThreadGroup() + " " + android.os.Process.myPid());
			wakeLocker = new WakeLocker(ctx);
		}
		return wakeLocker;
	}
	
	public WakeLocker(final Context ctx){
		init(ctx);
	}
	
	/**
	 * Each lock is created only while it is still null, so calling init again keeps the existing
	 * locks.
	 */
	private void init(Context ctx){

		if(wakeLock == null){
			wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE )).newWakeLock(
					PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE,
					"SleepTime");
			Log.e("WakeLocker", "init");
		}
		
		if(wakeLockPartial == null){
			wakeLockPartial = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK,
					"SleepTime partial");
			Log.e("WakeLocker", "init partial");
		}
	}
	
	public void acquire(){
		if(wakeLock != null){
			// This takes the lock without checking isHeld. Wake locks count references by default,
			// so two acquires need two releases.
			wakeLock.acquire();
			Log.d("WakeLocker", "acquired");
		}else{
			Log.d("WakeLocker", "wakeLock == null @ acquire");
		}
	}
	
	public void release(){
		
		if(wakeLock != null){
			// The held check keeps release from throwing an under-locked error when nothing holds
			// the lock.
			if(isHeld()){
				wakeLock.release();
				Log.d("WakeLocker", "released");
			}else{
				Log.d("WakeLocker", "WakeLock not held");
			}
		}else{
			Log.d("WakeLocker", "wakeLock == null @ release");
		}
	}
	
	public boolean isHeld(){
		boolean held;
		
		if(wakeLock != null){
			held = wakeLock.isHeld();
		}else{
			Log.d("WakeLocker", "wakeLock == null @ isHeld");
			held = false;
		}
		
		return held;
	}
	
	public void acquirePartial(){
		
		if(wakeLockPartial != null){
			// Unlike acquire, this takes the partial lock at most once, so a single releasePartial
			// frees it.
			if(!wakeLockPartial.isHeld()){
				wakeLockPartial.acquire();
				Log.d("WakeLocker", "Partial acquired");
			}else{
				Log.d("WakeLocker", "Partial already held");
			}
		}else{
			Log.d("WakeLocker", "wakeLockPartial == null @ acquirePartial");
		}
	}
	
	public void releasePartial(){
		
		if(wakeLockPartial != null){
			if(wakeLockPartial.isHeld()){
				wakeLockPartial.release();
				Log.d("WakeLocker", "Partial released");
			}else{
				Log.d("WakeLocker", "Partial not held");
			}
		}else{
			Log.d("WakeLocker", "wakeLockPartial == null @ releasePartial");
		}
	}
	
	public static void releaseGlobal(Context context){
		
		Intent releaseIntent = new Intent(GLOBAL_RELEASE_INTENT);
		// A trigger time of 0 is already past, so the alarm service delivers the broadcast at
		// once. FLAG_CANCEL_CURRENT replaces any pending broadcast that uses this request code.
		PendingIntent releaseIntentPending = PendingIntent.getBroadcast(context, 5733901, releaseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.set( AlarmManager.RTC_WAKEUP , 0, releaseIntentPending);
	}
	
	public static void acquireGlobal(Context context){
		
		Intent releaseIntent = new Intent(GLOBAL_ACQUIRE_INTENT);
		// This works the same way as releaseGlobal but uses its own request code, so the two
		// pending broadcasts never replace each other.
		PendingIntent releaseIntentPending = PendingIntent.getBroadcast(context, 5733902, releaseIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.set( AlarmManager.RTC_WAKEUP , 0, releaseIntentPending);
	}
}
