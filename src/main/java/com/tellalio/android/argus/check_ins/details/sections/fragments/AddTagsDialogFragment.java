/*
 * Builds a tag picker dialog from its arguments and hands the chosen server tags back to the
 * target fragment. newInstance stores the preselected server tags, the offered TagElements and an
 * optional title resource. onCreateDialog reads them back and adds one check box per offered tag,
 * then one for each preselected tag not on offer, then a single-line field for a custom tag. On OK
 * it collects the server tags of the checked boxes plus the trimmed custom text and passes them to
 * getSelectedTagIds, but only if the target fragment implements the callback interface.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tellalio.android.argus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick the tags of a check-in and type a custom one; the chosen server tags go to
 * the target fragment, a {@link ReturnValueFromAddTagsDialogFragment}.
 */
public class AddTagsDialogFragment extends DialogFragment {

    /**
     * The first three are argument keys. CUSTOM_TAG is a server tag value instead: a TagElement
     * carrying it gets no box and only supplies the hint of the custom text field.
     */
    private static final String SELECTED_KEY = "SELECTED_KEY";
    private static final String TAGS_KEY = "TAGS_KEY";
    private static final String TEXT_ID_KEY = "TEXT_ID_KEY";
    private static final String CUSTOM_TAG = "CUSTOM_TAG";

    public interface ReturnValueFromAddTagsDialogFragment {
        void getSelectedTagIds(List<String> serverTags);

        String getType();

        String getSubtype();
    }

    public static AddTagsDialogFragment newInstance(ArrayList<String> selectedServerTags, ArrayList<TagElement> tags, int textId) {
        AddTagsDialogFragment fragment = new AddTagsDialogFragment();
        Bundle arguments = new Bundle();
        // Null lists are replaced by empty ones, so onCreateDialog can iterate both without null
        // checks.
        arguments.putStringArrayList(SELECTED_KEY, selectedServerTags != null ? selectedServerTags : new ArrayList<String>());
        arguments.putSerializable(TAGS_KEY, tags != null ? tags : new ArrayList<TagElement>());
        // Zero means no title resource was given, and the dialog then falls back to the default
        // title.
        arguments.putInt(TEXT_ID_KEY, textId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> selected = getArguments().getStringArrayList(SELECTED_KEY);
        // The cast is unchecked because the list comes back as a plain Serializable; newInstance
        // is the place in this file that puts it.
        ArrayList<TagElement> tags = (ArrayList<TagElement>) getArguments().getSerializable(TAGS_KEY);
        int textId = getArguments().getInt(TEXT_ID_KEY);
        // This is the default hint. It is replaced by the caption of a CUSTOM_TAG element if the
        // offered tags contain one.
        String customCaption = getString(R.string.custom_tag);

        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.outer_margin_checkins);
        list.setPadding(padding, padding, padding, 0);
        final ArrayList<CheckBox> boxes = new ArrayList<>();
        // Collects the server tags that already got a box, so the next loop adds only preselected
        // tags missing from the offered list.
        ArrayList<String> offered = new ArrayList<>();
        for (TagElement tag : tags) {
            if (CUSTOM_TAG.equals(tag.getServerTag())) {
                customCaption = tag.getCaption();
            } else {
                offered.add(tag.getServerTag());
                boxes.add(addBox(list, tag.getCaption(), tag.getServerTag(), selected.contains(tag.getServerTag())));
            }
        }
        // Example: selected [a, x] with offered tags a and b gives box a (checked), box b
        // (unchecked), then box x (checked, captioned with its raw server tag). Preselected tags
        // therefore survive unless the user unticks them.
        for (String serverTag : selected) {
            if (!offered.contains(serverTag)) {
                boxes.add(addBox(list, serverTag, serverTag, true));
            }
        }
        final EditText custom = new EditText(getActivity());
        custom.setHint(customCaption);
        custom.setSingleLine();
        list.addView(custom);
        // The ScrollView keeps a long list of boxes and the text field reachable on small screens.
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(list);

        return new AlertDialog.Builder(getActivity())
                .setTitle(textId != 0 ? getString(textId) : getString(R.string.details_choose_tags))
                .setView(scrollView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> chosen = new ArrayList<>();
                        for (CheckBox box : boxes) {
                            if (box.isChecked()) {
                                // The view tag set in addBox holds the server tag, so the returned
                                // values are server tags, not captions.
                                chosen.add((String) box.getTag());
                            }
                        }
                        String customTag = custom.getText().toString().trim();
                        // Blank input adds nothing, and a custom tag equal to an already checked
                        // server tag is not added twice.
                        if (!customTag.isEmpty() && !chosen.contains(customTag)) {
                            chosen.add(customTag);
                        }
                        Fragment target = getTargetFragment();
                        // If the target fragment is missing or lacks the interface, the choice is
                        // dropped without notice.
                        if (target instanceof ReturnValueFromAddTagsDialogFragment) {
                            ((ReturnValueFromAddTagsDialogFragment) target).getSelectedTagIds(chosen);
                        }
                    }
                })
                .create();
    }

    /**
     * Appends one box to the list and stores the server tag as its view tag, which the OK handler
     * reads back.
     */
    private CheckBox addBox(LinearLayout list, String caption, String serverTag, boolean checked) {
        CheckBox box = new CheckBox(getActivity());
        box.setText(caption);
        box.setTag(serverTag);
        box.setChecked(checked);
        list.addView(box);
        return box;
    }
}
