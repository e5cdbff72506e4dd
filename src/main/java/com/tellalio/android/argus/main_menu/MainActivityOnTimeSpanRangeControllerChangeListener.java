/*
 * Decides whether the insights time span may change and labels the span views. A switch is allowed
 * only when no controller is selected; otherwise it is refused and, if the insights fragment is on
 * screen, an upgrade dialog offers to open the store page for the package id given to the
 * constructor. That id is the only state, shared by the constructor and the dialog's click
 * handler. Week, month and year views get a lock glyph drawn from an icon font in front of their
 * label, and onChangeTimeSpanRangeController does nothing.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.insights.InsightsStatisticsFragment;
import com.tellalio.android.argus.newsfeed.CustomTypefaceSpan;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.span_range.MonthSpanRangeController;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeControllerChangeListener;
import com.tellalio.android.argus.utils.span_range.TimeSpanRangeController;
import com.tellalio.android.argus.utils.span_range.WeekSpanRangeController;
import com.tellalio.android.argus.utils.span_range.YearSpanRangeController;

import hell.views.Checkable;

public class MainActivityOnTimeSpanRangeControllerChangeListener implements
	    OnTimeSpanRangeControllerChangeListener {

	/**
	 * Set once in the constructor and used to build both the market URI and the web fallback URL.
	 */
	private final String SLEEP_TIME_PLUS_PACKAGE_ID;

	public MainActivityOnTimeSpanRangeControllerChangeListener(String upgradePackageId) {
		SLEEP_TIME_PLUS_PACKAGE_ID = upgradePackageId;
	}

	@Override
	public boolean shouldChangeTimeSpanRangeController(final Activity activity,
	        InsightsStatisticsFragment fragment,
	        @Nullable TimeSpanRangeController selectedTimeSpanRangeController) {

		boolean rv = false;

		if (selectedTimeSpanRangeController == null) {
			rv = true;
		} else {
			// Any non-null controller is refused, whether or not the dialog is shown below.
			rv = false;

			InsightsStatisticsFragment insightsFragment = fragment;
			// All three checks must pass, so a fragment that is hidden, detached or off-screen
			// refuses silently without raising a dialog.
			if (insightsFragment.isVisible()
			        && insightsFragment.isAdded()
			        && insightsFragment.getUserVisibleHint()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				        activity);

				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder
				        .setTitle(R.string.dialog_please_upgrade_title);
				alertDialogBuilder
				        .setMessage(R.string.dialog_please_upgrade_message);
				alertDialogBuilder.setPositiveButton(R.string.action_upgrade,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri
							        .parse("market://details?id="
							                + SLEEP_TIME_PLUS_PACKAGE_ID);
							Intent goToMarket = new Intent(
							        Intent.ACTION_VIEW, uri);
							try {
								activity.startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								// no market app installed, fall back to the store web page
								activity.startActivity(new Intent(
								        Intent.ACTION_VIEW,
								        Uri.parse("http://play.google.com/store/apps/details?id="
								                + SLEEP_TIME_PLUS_PACKAGE_ID)));
							}
						}
					});
				// With a null listener, Cancel only dismisses the dialog and the refusal stands.
				alertDialogBuilder.setNegativeButton(R.string.action_cancel,
				        null);
				alertDialogBuilder.create().show();
			}
		}
		return rv;
	}

	@Override
	public void onChangeTimeSpanRangeController(Activity activity,
	        InsightsStatisticsFragment fragment,
	        @Nullable TimeSpanRangeController selectedTimeSpanRangeController) {
	}

	@Override
	public void setupTimeSpanRangeViewForController(final Activity activity,
	        InsightsStatisticsFragment fragment,
	        @Nullable TimeSpanRangeController selectedTimeSpanRangeController,
	        Checkable view) {

		// baseText stays null for a null or other controller type, and the view is then left
		// unchanged.
		String baseText = null;
		if (selectedTimeSpanRangeController instanceof WeekSpanRangeController) {
			baseText = activity.getString(R.string.insights_span_week);
		} else if (selectedTimeSpanRangeController instanceof MonthSpanRangeController) {
			baseText = activity.getString(R.string.insights_span_month);
		} else if (selectedTimeSpanRangeController instanceof YearSpanRangeController) {
			baseText = activity.getString(R.string.insights_span_year);
		}

		if (view instanceof TextView && baseText != null) {
			// Both spans run over the glyph's full length, so a glyph of more than one char is
			// covered entirely.
			final String lockIcon = ArgusIconMap.getInstance().get("lock");
			CharSequence rv = lockIcon + " " + baseText;
			// Only the glyph range gets this icon font; the label keeps the view's own typeface.
			final Typeface typeFace = TextUtils.loadTypefaceFromAssets(activity,
			        activity.getString(R.string.font_path_argus_set));
			SpannableString spannableString = new SpannableString(rv);
			spannableString.setSpan(
					new CustomTypefaceSpan(typeFace),
					0, lockIcon.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			// draws the lock icon enlarged and aligned to the bottom of the line
			spannableString.setSpan(
			        new ReplacementSpan() {

				        private static final int PADDING_BOTTOM_DP = 1;
				        // The glyph is drawn at 1.4 times the paint's current text size.
				        private static final float TEXT_SIZE_RATIO = 1.4f;
				        private float paddingBottom;
				        // Written by getSize; it holds the glyph width at the enlarged size.
				        private float measuredDoubleSize;

				        @Override
				        public int getSize(Paint paint, CharSequence text,
				                int start, int end,
				                Paint.FontMetricsInt fontMetricsInt) {
					        // The paint is shared with the rest of the line, so its size is
					        // enlarged only to measure and then restored. The reported width is
					        // 80% of the enlarged width, e.g. 20 px becomes 16, and fontMetricsInt
					        // is untouched, so line height follows the normal text.
					        float textSize = paint.getTextSize();
					        paint.setTextSize(textSize * TEXT_SIZE_RATIO);
					        measuredDoubleSize = paint.measureText(text,
					                start, end);
					        paint.setTextSize(textSize);

					        return Math.round(measuredDoubleSize * 0.8f);
				        }

				        @Override
				        public void draw(Canvas canvas,
				                CharSequence text, int start,
				                int end, float x, int top, int y,
				                int bottom, Paint paint) {
					        // Drawing at bottom minus paddingBottom puts the glyph's baseline just
					        // above the line's bottom edge rather than on the text baseline.
					        float textSize = paint.getTextSize();
					        paint.setTextSize(textSize * TEXT_SIZE_RATIO);
					        canvas.drawText(text, start, end, x, bottom
					                - paddingBottom, paint);
					        paint.setTextSize(textSize);
				        }

				        // Must run before draw, or paddingBottom stays 0; at density 2, 1 dp
				        // becomes 2 px.
				        private ReplacementSpan init(Context context) {
					        paddingBottom = PADDING_BOTTOM_DP
					                * context.getResources()
					                        .getDisplayMetrics().density;
					        return this;
				        }
			        }
			                .init(activity),
					0, lockIcon.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			rv = spannableString;

			((TextView) view).getTypeface();
			// A ToggleButton shows textOn or textOff after a state change, so both get the same
			// locked label to keep it from being replaced.
			if (view instanceof ToggleButton) {
				((ToggleButton) view).setTextOn(rv);
				((ToggleButton) view).setTextOff(rv);
			}
			((TextView) view).setText(rv);
		}
	}
}
