/*
 * Computes a whole-year age from a birth year, zero-based month (as Calendar.MONTH uses) and day,
 * measured against the device's current date. It throws IllegalArgumentException when the birth
 * date lies after today.
 */
package com.tellalio.android.common.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AgeCalculator {
	public static int getAge(int bornYear, int bornMonth, int bornDayOfMonth) {
		Calendar today = new GregorianCalendar();
		int todayYear = today.get(Calendar.YEAR);
		int todayMonth = today.get(Calendar.MONTH);
		int todayDayOfMonth = today.get(Calendar.DATE);
		Calendar born = new GregorianCalendar();
		born.set(bornYear, bornMonth, bornDayOfMonth);
		int age = todayYear - born.get(Calendar.YEAR);
		// Subtracts one while this year's birthday is still ahead. For example, with the same
		// month, today's day 10 and birth day 15, the result is the year difference minus one.
		if (todayMonth < born.get(Calendar.MONTH)
				|| ((todayMonth == born.get(Calendar.MONTH)) && (todayDayOfMonth < born
						.get(Calendar.DATE)))) {
			--age;
		}
		if (age < 0) {
			throw new IllegalArgumentException("Age < 0");
		}
		return age;
	}
}
