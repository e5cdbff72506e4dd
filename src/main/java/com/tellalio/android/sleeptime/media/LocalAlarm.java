/*
 * Pairs a display title with a raw resource id for each bundled alarm sound. getAll builds the
 * full set in a fixed order.
 */
package com.tellalio.android.sleeptime.media;

import android.content.Context;

import com.tellalio.android.sleeptime.R;

import java.util.ArrayList;

public class LocalAlarm {	
	private String title;
	/**
	 * Resource id from R.raw for the sound that goes with title.
	 */
	private int res;
	
	public LocalAlarm(String title, int res) {
		this.title = title;
		this.res = res;
	}
	
	public int getResId() {
		return res;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Builds a new list on every call, so a caller can change its copy without affecting later
	 * calls. The 19 entries keep the order they are added below, so a position in the list stays
	 * stable as long as this order does.
	 */
	public static final ArrayList<LocalAlarm> getAll(Context context) {
		ArrayList<LocalAlarm> alarms = new ArrayList<LocalAlarm>();
		alarms.add(new LocalAlarm("Alarm", R.raw.alarm));
		alarms.add(new LocalAlarm("Birdy", R.raw.birdy));		
		alarms.add(new LocalAlarm("Chiming Door Bell", R.raw.chiming_door_bell));
		
		
		alarms.add(new LocalAlarm("Crazy Dream", R.raw.crazy_dream));
		alarms.add(new LocalAlarm("Crickets Calling", R.raw.crickets_calling));
		alarms.add(new LocalAlarm("Departure", R.raw.departure));
		
		alarms.add(new LocalAlarm("Digital Alarm Clock", R.raw.digital_alarm_clock));
		alarms.add(new LocalAlarm("Dream Theme", R.raw.dream_theme));
		alarms.add(new LocalAlarm("Electric", R.raw.electric));
		
		alarms.add(new LocalAlarm("Electric 2", R.raw.electric_2));
		alarms.add(new LocalAlarm("Free Fight", R.raw.free_flight));	
		alarms.add(new LocalAlarm("Harp", R.raw.harp));
		
		alarms.add(new LocalAlarm("Krypton", R.raw.krypton));
		alarms.add(new LocalAlarm("Morning Birds", R.raw.morning_birds));	
		alarms.add(new LocalAlarm("Morning Dew", R.raw.morning_dew));
		
		alarms.add(new LocalAlarm("Positive", R.raw.positive));
		alarms.add(new LocalAlarm("Sceptrum", R.raw.sceptrum));
		alarms.add(new LocalAlarm("Sonar", R.raw.sonar));
		alarms.add(new LocalAlarm("Water", R.raw.water));
		
		
		return alarms;
	}
}
