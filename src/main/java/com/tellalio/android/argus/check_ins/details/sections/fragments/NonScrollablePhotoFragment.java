/*
 * Shows the oldest check-in's photo at half the screen height, with a progress bar that appears
 * only if loading takes longer than a second. onCreate creates the main-looper handler,
 * onCreateView builds the views, and onViewCreated calls refresh. refresh starts a Picasso load
 * that reports to this fragment's onSuccess or onError, and both cancel the delayed spinner and
 * hide it. getBackgroundColor fills the image view with the resolved colour.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.squareup.picasso.Callback;

import java.util.List;

public class NonScrollablePhotoFragment extends CheckinDetailFragment implements Callback {
    public static final String TAG = "NonScrollablePhotoFragment";
    private static final int PROGRESSBAR_SHOW_DELAY = 1000;

    private ImageView imageView;
    private ImageViewTarget mImageViewTarget;
    private ProgressBar progressBar;
    private Handler handler;

    @Override
    public boolean isScrollable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before refresh runs from onViewCreated.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_food, container, false);
        imageView = (ImageView) root.findViewById(R.id.fragment_food_imageview);
        progressBar = (ProgressBar) root.findViewById(R.id.fragment_food_progressbar);
        mImageViewTarget = new ImageViewTarget(imageView);
        mImageViewTarget.setCallback(this);

        WindowManager wm = (WindowManager) inflater.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Height is half the screen height, truncated: a 1920-pixel-tall display gives 960 pixels.
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((double) point.y / 2.0)));

        return root;
    }

    @Override
    public int getBackgroundColor(){
        int color = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        if(imageView!=null){
            // Fills the image view with the colour, so the area shows it while no photo is drawn.
            imageView.setImageDrawable(new ColorDrawable(color));
        }
        return color;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh(getCheckIns());
    }

    @Override
    public void onSuccess() {
        if (handler != null) {
            // Removes the pending delayed show so the spinner never appears after the load has
            // finished.
            handler.removeCallbacksAndMessages(null);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Requests a new layout and a redraw on the next animation frame so the new drawable is
        // shown.
        imageView.requestLayout();
        ViewCompat.postInvalidateOnAnimation(imageView);
    }

    @Override
    public void onError() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        imageView.requestLayout();
        ViewCompat.postInvalidateOnAnimation(imageView);
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        ICheckIn checkIn = getOldestCheckIn();
        String photoUri = APIObjectUtils.getPhotoUri(checkIn);
        // Null, empty and whitespace-only URIs are treated alike.
        if (photoUri == null || photoUri.trim().length() == 0) {
            // Nothing to load, so finish as a failed load.
            onError();
            return;
        }
        // The spinner becomes visible only if neither callback has cancelled this runnable within
        // PROGRESSBAR_SHOW_DELAY milliseconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, PROGRESSBAR_SHOW_DELAY);

        // fit() waits until the image view has a size, then scales the photo to it, cropping from
        // the centre. This fragment is passed as the Callback.
        PicassoHttps.getInstance().load(photoUri)
                .centerCrop()
                .fit()
                .into(imageView, this);

    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        ICheckIn checkIn = getOldestCheckIn();
        // Shown whenever the oldest check-in has a "photos" property, even if no usable URI
        // results; refresh then ends through onError.
        return checkIn!=null && checkIn.containsProperty("photos");
    }

    @Override
    public boolean isFabAttached() {
        return true;
    }
}
