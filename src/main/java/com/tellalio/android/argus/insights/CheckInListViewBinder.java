package com.tellalio.android.argus.insights;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.io.Serializable;

/**
 * Draws the check-ins of one kind in the insights list: the rows, the separator, the empty view
 * and the prompt about check-ins not synchronised yet.
 */
public interface CheckInListViewBinder extends Serializable {

    View createListEmptyView(LayoutInflater inflater, ViewGroup parent);

    /** The row separator, or null for the list's default. */
    Drawable createSeparatorDrawable(Context context);

    CharSequence getUnsyncedItemsText(Context context, int count);

    CheckInViewHolder createView(LayoutInflater inflater, ViewGroup parent);

    void renderView(ICheckIn checkIn, CheckInViewHolder viewHolder);

    /** The views of one row and the list position it shows. */
    class CheckInViewHolder {
        public final View rootView;
        private int mPosition;

        public CheckInViewHolder(View rootView) {
            this.rootView = rootView;
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }
    }
}
