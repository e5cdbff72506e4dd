/*
 * Builds a report request for one App and one time span from a user profile and sends it
 * asynchronously through the shared API instance. The span is fixed at construction, so one
 * requester can issue a new-report request and an archive retrieval for the same App and span. The
 * two public methods differ only in the mode they pass to the shared request step, and results
 * reach the caller only through the listener.
 */
package com.tellalio.android.argus.reports;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.ReportRequest;
import com.tellalio.android.argus.api.request.ReportRequestBuilder;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import java.util.Date;
import java.util.List;

import junit.framework.Assert;

/**
 * Allows request a report, either new or from archived ones, for a given App and a given time range.
 */
public final class ReportRequester {

	private final App whichApp;
	private final TimeSpanRange spanRange;

	/**
	 * Converts the month into a time span via DateUtils.forMonth and delegates, so both
	 * constructors end in the same assertions.
	 */
	public ReportRequester(@NonNull final App whichApp, @NonNull final MonthAndYear monthAndYear) {
		this(whichApp, DateUtils.forMonth(monthAndYear));
	}

	public ReportRequester(@NonNull final App whichApp,
						   @NonNull final TimeSpanRange calculateRangeOfReportToRequestFrom) {
		super();
		Assert.assertNotNull("whichApp", whichApp);
		Assert.assertNotNull("spanRange", calculateRangeOfReportToRequestFrom);

		this.whichApp = whichApp;
		this.spanRange = calculateRangeOfReportToRequestFrom;
	}

	public void requestNewReport(@NonNull final UserProfile userProfile,
								 @NonNull final API.OnAPIAsyncResponse<List<ReportData>> listener) {
		request(userProfile, listener, ReportRequestBuilder.Mode.REQUEST);
	}

	public void retrieveArchivedReports(@NonNull final UserProfile userProfile,
								 @NonNull final API.OnAPIAsyncResponse<List<ReportData>> listener) {
		request(userProfile, listener, ReportRequestBuilder.Mode.RETRIEVE);
	}

	/**
	 * The from and to timestamps come from the span fixed at construction, while name, email and
	 * gender are read from the profile at call time.
	 */
	private void request(@NonNull final UserProfile userProfile,
						 @NonNull final API.OnAPIAsyncResponse<List<ReportData>> listener,
						 @NonNull final ReportRequestBuilder.Mode mode) {
		Assert.assertNotNull("userProfile", userProfile);
		Assert.assertNotNull("listener", listener);
		Assert.assertNotNull("mode", mode);

		final String name = userProfile.getName();
		final String email = userProfile.getEmail();
		final Date birthday = userProfile.getBirthday();
		final Gender gender = userProfile.getGender();

		final ReportRequestBuilder builder = new ReportRequestBuilder()
				.setApp(whichApp)
				.setMode(mode)
				.setFrom(spanRange.getFromTimestamp())
				.setTo(spanRange.getToTimestamp())
				.setName(name)
				.setEmail(email)
				.setGender(gender);

		// Birthday is the only optional field: it is set on the builder only when the profile has
		// one, while the other values are passed as read.
		if (birthday != null) {
			builder.setBirthday(birthday);
		}

		final ReportRequest request = builder.build();
		API.getInstance().asyncCallRequest(request, listener);
	}

}
