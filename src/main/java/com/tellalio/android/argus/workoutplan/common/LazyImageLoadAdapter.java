/*
 * Turns a list of workouts into list rows built in code, each with an image, the workout name and
 * a line for duration and calories. getView builds a row once and rebinds recycled rows, finding
 * their views by child position. Images load through PicassoHttps from a URL built from the
 * workout's workout value. Row taps go to the listener given to setAdpaterListerner.
 */
package com.tellalio.android.argus.workoutplan.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Workout list rows (image loaded lazily, name, duration and calories).
 */
public class LazyImageLoadAdapter extends BaseAdapter {

    /**
     * %s is filled with DataProgramWorkout.workout to form the image address.
     */
    private static final String IMAGE_URL = "http://images.example/workout_programs/program-backgrounds/%s.jpg";

    /** Receives taps on a row. */
    public interface AdpaterListerner {
        void onItemClick(int position, DataProgramWorkout program);
    }

    private final Activity mActivity;
    private final ArrayList<DataProgramWorkout> mWorkouts;
    private AdpaterListerner mListener;

    public LazyImageLoadAdapter(Activity activity, ArrayList<DataProgramWorkout> workouts, String mode) {
        mActivity = activity;
        // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
        mWorkouts = workouts != null ? workouts : new ArrayList<DataProgramWorkout>();
    }

    public void setAdpaterListerner(AdpaterListerner listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mWorkouts.size();
    }

    @Override
    public DataProgramWorkout getItem(int position) {
        return mWorkouts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is always a row made by this method, so the cast holds. The lookups below
        // depend on this layout: image at index 0, then the text column with the name first and
        // the details second.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int pad = dp(8);
            row = new LinearLayout(mActivity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            ImageView image = new ImageView(mActivity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(image, new LinearLayout.LayoutParams(dp(64), dp(64)));
            LinearLayout texts = new LinearLayout(mActivity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            texts.addView(new TextView(mActivity));
            texts.addView(new TextView(mActivity));
            row.addView(texts);
        }
        final DataProgramWorkout workout = getItem(position);
        ImageView image = (ImageView) row.getChildAt(0);
        // The details line uses Locale.US digits and shows a missing duration as 0; for example,
        // 30 and 250 give "30 mins, 250 cal".
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        ((TextView) texts.getChildAt(0)).setText(workout.workoutName);
        ((TextView) texts.getChildAt(1)).setText(String.format(Locale.US, "%d mins, %d cal",
                workout.workoutDuration == null ? 0 : workout.workoutDuration, workout.calories));
        // A recycled row may still hold a request or picture from its previous workout. Without a
        // workout value the request is cancelled and the image cleared, so the old picture does
        // not show.
        if (workout.workout != null) {
            PicassoHttps.getInstance().load(String.format(IMAGE_URL, workout.workout)).fit().centerCrop().into(image);
        } else {
            PicassoHttps.getInstance().cancelRequest(image);
            image.setImageDrawable(null);
        }
        // The listener is replaced on every bind so that a recycled row reports its current
        // position and workout. mListener is read at tap time, so it may be set after binding.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(position, workout);
                }
            }
        });
        return row;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.0, dp(64) gives 128.
     */
    private int dp(int value) {
        return Math.round(value * mActivity.getResources().getDisplayMetrics().density);
    }
}
