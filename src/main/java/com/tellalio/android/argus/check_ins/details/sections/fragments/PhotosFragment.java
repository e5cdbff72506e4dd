/*
 * Shows the oldest check-in's photo in a rounded image view with a shadow, on a white background,
 * and starts the Picasso load as soon as the view is created.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.RoundedImageViewWithShadow;

import java.util.List;

public class PhotosFragment extends CheckinDetailFragment {
    public static final String TAG = "PhotosFragment";

    private RoundedImageViewWithShadow imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photos, container, false);
        imageView = (RoundedImageViewWithShadow) root.findViewById(R.id.fragment_note_with_photo_image);
        // refresh needs imageView to be assigned, so it is called only after the lookup above.
        root.setBackgroundColor(getBackgroundColor());
        refresh(getCheckIns());
        return root;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(getCheckIns());
        String photoUri = APIObjectUtils.getPhotoUri(checkIn);
        // fit() defers the load until the view has been measured, then crops the photo from the
        // centre to fill it.
        PicassoHttps.getInstance().load(photoUri)
                .centerCrop()
                .fit()
                .into(imageView);
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        ICheckIn checkIn = getOldestCheckIn();
        // TextUtils.isEmpty covers both a null and an empty URI, so the fragment appears only when
        // there is a URI to load.
        return checkIn != null && !TextUtils.isEmpty(APIObjectUtils.getPhotoUri(checkIn));
    }
}
