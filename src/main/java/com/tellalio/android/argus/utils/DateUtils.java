package com.tellalio.android.argus.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * Static helpers for day counting, offset time zones and hour formatting.
 */
public final class DateUtils {

	private static final String LOG_TAG = "DateUtils";

	/**
	 * Counts days between January 1, 1970 00:00:00 in the given time zone and the timestamp.
	 * 
	 * @param timestampInMilliseconds
	 *            timestamp in milliseconds
	 * @param timeZone
	 *            time zone to count in, device default if null
	 * @return number of days since January 1, 1970 in the given time zone
	 */
	public static long countTimestampInDaysFromTimestampInMilliseconds(
	        final long timestampInMilliseconds,
	        final TimeZone timeZone) {
		DateTimeZone dateTimeZone = timeZone != null ? DateTimeZone.forTimeZone(timeZone) : null;
		return countTimestampInDaysFromTimestampInMilliseconds(timestampInMilliseconds,
		        dateTimeZone);
	}

	/**
	 * Counts days between January 1, 1970 00:00:00 in the given time zone and the timestamp.
	 * 
	 * @param timestampInMilliseconds
	 *            timestamp in milliseconds
	 * @param dateTimeZone
	 *            time zone to count in, device default if null
	 * @return number of days since January 1, 1970 in the given time zone
	 */
	public static long countTimestampInDaysFromTimestampInMilliseconds(
	        final long timestampInMilliseconds,
	        final DateTimeZone dateTimeZone) {
		Calendar calendar;
		DateTimeZone dateTimeZoneFinal;
		if (dateTimeZone != null) {
			// The reference is local midnight of 1 January 1970 in this zone, so days follow that
			// zone's calendar.
			calendar = GregorianCalendar.getInstance(dateTimeZone.toTimeZone(), Locale.getDefault());
			dateTimeZoneFinal = dateTimeZone;
		} else {
			calendar = GregorianCalendar.getInstance(Locale.getDefault());
			dateTimeZoneFinal = DateTimeZone.forTimeZone(calendar.getTimeZone());
		}
		calendar.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		long timestampIn1970 = calendar.getTimeInMillis();
		DateTime dateOf1970 = new DateTime(timestampIn1970, dateTimeZoneFinal);
		DateTime dateTime = new DateTime(timestampInMilliseconds, dateTimeZoneFinal);
		// Counts whole days only. Timestamps before the reference give negative counts.
		return Days.daysBetween(dateOf1970, dateTime).getDays();
	}

	public static DateTimeZone countDateTimeZoneFromOffset(double offsetInHours) {
		// The fractional hour becomes minutes. For example, 5.5 gives 5 hours 30 minutes.
		final int oInHours = (int) offsetInHours;
		final int oInMinutes = oInHours != 0 ? (int) Math.abs((offsetInHours - oInHours) * 60d)
		        : (int) (offsetInHours * 60d);
		DateTimeZone rv;
		try {
			// Offsets Joda rejects throw here, and the device default zone is used instead.
			rv = DateTimeZone.forOffsetHoursMinutes(oInHours, oInMinutes);
		} catch (Throwable e) {
			Log.w(LOG_TAG, "Could not create date time zone object! Falling back to device default...");
			rv = DateTimeZone
			        .forTimeZone(GregorianCalendar.getInstance(Locale.getDefault()).getTimeZone());
		}

		return rv;
	}

	/**
	 * Builds and returns simple date format with pattern HH:mm if the device uses 24-hour format,
	 * hh:mm a otherwise
	 * 
	 * @return simple date format based on patterns shown above
	 */
	public static SimpleDateFormat getSimpleLocaleHourWithTimeZoneFormat(Context context) {
		SimpleDateFormat rv;
		// Follows the device's 12/24-hour setting, not the locale's.
		if (DateFormat.is24HourFormat(context)) {
			rv = new SimpleDateFormat("HH:mm", Locale.getDefault());
		} else {
			rv = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		}
		return rv;
	}
}
