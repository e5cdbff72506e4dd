/*
 * Turns one check-in, passed as a parcelable argument, into a dialog showing its values as
 * pretty-printed JSON, titled with its type and subtype.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Developer view of a check-in: all its stored values as indented JSON.
 */
public class DevCheckinInfoDialogFragment extends DialogFragment {

    private static final String CHECK_IN_KEY = "CHECK_IN_KEY";

    public static DevCheckinInfoDialogFragment newInstance(ICheckIn checkIn) {
        DevCheckinInfoDialogFragment fragment = new DevCheckinInfoDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(CHECK_IN_KEY, checkIn);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ICheckIn checkIn = getArguments().getParcelable(CHECK_IN_KEY);
        // LinkedHashMap keeps insertion order, so primary values come first, then secondary. A key
        // present in both takes the secondary value but keeps its primary position.
        Map<String, Object> values = new LinkedHashMap<>();
        values.putAll(checkIn.getPrimaryValues());
        values.putAll(checkIn.getSecondaryValues());
        String text;
        try {
            text = ObjectMapperProvider.getSharedJsonInstance().writerWithDefaultPrettyPrinter().writeValueAsString(values);
        } catch (JsonProcessingException e) {
            // If serialisation fails, the map's toString is used so the dialog still opens.
            text = String.valueOf(values);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(checkIn.getType() + (checkIn.getSubtype() != null ? "/" + checkIn.getSubtype() : ""))
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
