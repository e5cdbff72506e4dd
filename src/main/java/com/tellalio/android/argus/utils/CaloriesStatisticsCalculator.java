package com.tellalio.android.argus.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UserProfile;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Estimates burned calories from a MET value and the user profile. Missing or out-of-range profile
 * values are replaced with defaults.
 */
public class CaloriesStatisticsCalculator implements Parcelable, Serializable {

	public static final double DEFAULT_USER_WEIGHT = 70.0;
	public static final double DEFAULT_USER_HEIGHT = 1.75;
	/**
	 * This is an age as a duration in milliseconds. 786240000000 / (86400000 * 364) = 25 years.
	 */
	public static final long DEFAULT_USER_AGE = 786240000000L;

	private UserProfile mUserProfile;

	public CaloriesStatisticsCalculator(UserProfile userProfile) {
		mUserProfile = userProfile;
	}

	public void setUserProfile(UserProfile userProfile) {
		mUserProfile = userProfile;
	}

	public UserProfile getUserProfile() {
		return mUserProfile;
	}

	/**
	 * Computes value of burned calories
	 *
	 * @param met
	 *            metabolic equivalent, value of the activity that effects burned calories with
	 * @param durationInSeconds
	 *            duration
	 * @return value of burned calories, null if burned calories could not be calculated
	 */
	public Float computeCalories(float met, double durationInSeconds) {
		Float rv = null;

		double weight = mUserProfile != null ? mUserProfile.getWeight(
				DEFAULT_USER_WEIGHT) : DEFAULT_USER_WEIGHT;
		double height = mUserProfile != null ? mUserProfile.getHeight(
				DEFAULT_USER_HEIGHT) : DEFAULT_USER_HEIGHT;
		Gender gender = mUserProfile != null ? mUserProfile.getGender(
				Gender.UNKNOWN) : Gender.UNKNOWN;

		// A zero or negative duration returns null.
		if (durationInSeconds > 0) {

			// basal rate based on the Mifflin-St Jeor equation
			long age = 0;
			Date dob = mUserProfile != null ? mUserProfile.getBirthday() : null;
			if (dob != null) {
				age = System.currentTimeMillis() - dob.getTime();
			}
			// A missing birthday, or one in the future, falls back to the default age.
			if (age <= 0) {
				age = DEFAULT_USER_AGE;
			}

			if (weight < 1) {
				weight = DEFAULT_USER_WEIGHT;
			}

			// Height is in metres. Values outside (0, 3) are replaced.
			if (height <= 0 || height >= 3) {
				height = DEFAULT_USER_HEIGHT;
			}

			double genderFactor = 5.0;

			if (gender != Gender.FEMALE) {
				genderFactor = 5;
			} else {
				genderFactor = -161.0;

			}
			// A year is counted as 364 days here, the same unit DEFAULT_USER_AGE uses.
			double years = 86400000.0 * 364;
			double ageInYears = age / years;
			// kcal per day
			double kcalperday = ((10.0 * weight)) + (6.25 * height * 100.0)
					- (5.0 * ageInYears) + genderFactor;

			// This is the share of a day's basal calories. For example, 3600 s gives kcalperday /
			// 24.
			double cal = kcalperday * durationInSeconds / (60 * 60) / 24;

			double metCorFactor = kcalperday / (60 * 24) / 5 / weight
					* 1000;
			double metCor = met
					* 3.5
					/ metCorFactor;
			// kcalperday cancels out, leaving minutes * met * 3.5 * weight / 200. For example, 30
			// min at MET 8 and 70 kg gives 294 kcal.
			cal = cal * metCor;

			// A zero kcalperday leads to 0/0 above. NaN or infinite results return null.
			if (!Double.isInfinite(cal) && !Double.isNaN(cal)) {
				rv = (float) cal;
			}

		}
		return rv;
	}

	/**
	 * Computes value of burned calories
	 * 
	 * @param met
	 *            metabolic equivalent, value of the activity that effects burned calories with
	 * @param startTimeInMilliseconds
	 *            start time of activity
	 * @param endTimeInMilliseconds
	 *            end time of activity
	 * @return value of burned calories, null if burned calories could not be calculated
	 */
	public Float computeCalories(float met, long startTimeInMilliseconds, long endTimeInMilliseconds) {
		double durationInSeconds = (endTimeInMilliseconds - startTimeInMilliseconds) / 1000.0;
		return computeCalories(met, durationInSeconds);
	}

	/**
	 * Compute basal calories
	 */
	public double computeBasalCalories(double calories, long timeStamp) {
		// mUserProfile must be non-null here, because its time zone is used.
		return computeBasalCalories(calories, timeStamp, mUserProfile.getTimeZone());
	}

	/**
	 * Compute basal calories
	 */
	public double computeBasalCalories(double calories, long timeStamp, TimeZone timeZone) {
		Calendar calendar = GregorianCalendar.getInstance(timeZone, Locale.getDefault());
		calendar.setTimeInMillis(timeStamp);
		// Truncates the timestamp to midnight in the given time zone.
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		calendar.set(GregorianCalendar.MINUTE, 0);
		calendar.set(GregorianCalendar.SECOND, 0);

		// scale by the fraction of the day elapsed since its start
		long millisecondsElapsedSinceStartOfDay = timeStamp - calendar.getTimeInMillis();

		// For example, a timestamp at 12:00 yields half of calories.
		double rtn = calories * (millisecondsElapsedSinceStartOfDay / 86400000.0);

		return rtn;
	}

	// Parcelable

	public static final Parcelable.Creator<CaloriesStatisticsCalculator> CREATOR = new Parcelable.Creator<CaloriesStatisticsCalculator>() {

		@Override
		public CaloriesStatisticsCalculator createFromParcel(Parcel source) {
			return new CaloriesStatisticsCalculator(source);
		}

		@Override
		public CaloriesStatisticsCalculator[] newArray(int size) {
			return new CaloriesStatisticsCalculator[size];
		}
	};

	protected CaloriesStatisticsCalculator(Parcel source) {
		// The profile may be null. It is read with the same nullable encoding that writeToParcel
		// uses.
		mUserProfile = (UserProfile) ParcelHelper.readNullableParcelable(source,
				UserProfile.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelHelper.writeNullable(dest, mUserProfile, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
