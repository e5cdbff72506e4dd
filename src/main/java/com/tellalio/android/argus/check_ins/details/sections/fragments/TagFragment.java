/*
 * Shows the tags of the oldest check-in as chips in a flow layout and lets the owner of that
 * check-in edit them in AddTagsDialogFragment. fillData writes colour and text resource ids into a
 * bundle, and onCreate reads them back to set up the TagPresenter and load the predefined tags for
 * the check-in's type from TagListFactory. onCreateView and onViewCreated build and colour the
 * views, then call refresh to draw the chips. A tap opens the dialog with the current tags, and
 * its answer comes back through getSelectedTagIds, which sends an updated CheckIn to mListener.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.TagPresenter;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class TagFragment extends CheckinDetailFragment implements AddTagsDialogFragment.ReturnValueFromAddTagsDialogFragment {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = TagFragment.class.getSimpleName();

    /**
     * Request code given to setTargetFragment in open, so the dialog's result is tied to this
     * fragment.
     */
    public static final int DIALOG_FRAGMENT = 123214444;

    public static final String TAG = TagFragment.class.getSimpleName();

    /**
     * These keys are written by fillData and read in onCreate; each holds a resource id, not a
     * resolved colour or string.
     */
    public static final String OVAL_DRAWABLE_COLOR_ID = "OVAL_DRAWABLE_COLOR_ID";

    public static final String LEFT_ICON_COLOR_ID = "LEFT_ICON_COLOR_ID";

    public static final String TAG_TEXT_COLOR_ID = "TAG_TEXT_COLOR_ID";

    public static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";

    public static final String TEXT_ID = "TEXT_ID_KEY";

    private FlowLayout flowLayout;
    private TextView addTags;
    /**
     * Null when TagListFactory has no list for the check-in's type; findInInputListOrNull then
     * matches nothing, and every server tag becomes a user custom tag.
     */
    @Nullable
    private ArrayList<TagElement> mArrayTagList;
    private TagPresenter tagPresenter;
    private View root;

    /**
     * String resource id handed to AddTagsDialogFragment.newInstance; it has no default and reads
     * as 0 when the key is absent.
     */
    private int textInformationId;
    private int leftIconColorId;

    private int dividerColorId;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TagFragment() {
    }

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // A saved-state bundle replaces the arguments only when it holds TEXT_ID, so the color keys
        // must be in it too. Any key missing from it falls back to white.
        if (null != savedInstanceState && savedInstanceState.containsKey(TEXT_ID)) {
            args = savedInstanceState;
        }
        // getOldestCheckIn is dereferenced here without a null check, so a check-in must already
        // be available when the fragment is created.
        mArrayTagList = TagListFactory.getInstance().getTagsByType(getOldestCheckIn().getType());

        textInformationId = args.getInt(TEXT_ID);
        leftIconColorId = args.getInt(LEFT_ICON_COLOR_ID, R.color.white);

        dividerColorId = args.getInt(DIVIDER_COLOR_ID, R.color.white);
        int primaryElementColorId = args.getInt(OVAL_DRAWABLE_COLOR_ID, R.color.white);
        int tagTextColorId = args.getInt(TAG_TEXT_COLOR_ID, R.color.white);
        // Only the oval and text colour ids are resolved here; leftIconColorId and dividerColorId
        // stay ids until onCreateView and onViewCreated resolve them.
        int tagOvalAndIconColor = ContextCompat.getColor(getActivity(), primaryElementColorId);
        int tagTextColor = ContextCompat.getColor(getActivity(), tagTextColorId);
        tagPresenter = new TagPresenter(getActivity());
        tagPresenter.setTagTextColor(tagTextColor);
        tagPresenter.setTagOvalAndIconColor(tagOvalAndIconColor);
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // shouldShowFragment returns true in this class, so visibility depends only on whether a
        // check-in exists.
        if (shouldShowFragment() && getOldestCheckIn() != null) {
            root.setVisibility(View.VISIBLE);
            if (getOldestCheckIn().getTags() == null || getOldestCheckIn().getTags().isEmpty()) {
                addTags.setVisibility(View.VISIBLE);
            } else {
                addTags.setVisibility(View.GONE);
            }
            // Example: heartrate tags ["Tired", "Beach"] give the factory's own "Tired" element,
            // while "Beach" matches nothing and becomes a new selected element with "Beach" as
            // both caption and server tag.
            ArrayList<TagElement> tagElements = new ArrayList<>();
            if (getOldestCheckIn().getTags() != null) {
                for (String serverTag : getOldestCheckIn().getTags()) {
                    TagElement tagElement = findInInputListOrNull(serverTag);
                    if (tagElement == null) { // not in input list, so it is a custom tag of the user
                        tagElement = new TagElement(serverTag, "USER_CUSTOM_TAG", serverTag, true);
                        tagElement.setSelected(true);
                    }
                    tagElements.add(tagElement);
                }
            }
            // Matched elements are the shared instances from the factory list; only elements
            // created in this loop are marked selected.
            tagPresenter.updateTagsInViewGroup(flowLayout, tagElements);
        } else {
            root.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_tag, container, false);
        // getView() is still null inside onCreateView, so getBackgroundColor cannot paint this
        // view itself and the colour is applied here.
        root.setBackgroundColor(getBackgroundColor());
        flowLayout = (FlowLayout) root.findViewById(R.id.fragment_tag_gridview);
        addTags = (TextView) root.findViewById(R.id.fragment_tag_add_tags);
        addTags.setTextColor(ContextCompat.getColor(getActivity(), leftIconColorId));
        CenteredCustomFontView icon = (CenteredCustomFontView) root.findViewById(R.id.fragment_tag_icon);
        icon.setTextColor(ContextCompat.getColor(getActivity(), leftIconColorId));
        icon.setText(ArgusIconMap.getInstance().get("USER_CUSTOM_TAG"));

        // The whole section and the "add tags" prompt share one listener, so a tap anywhere opens
        // the dialog.
        root.setOnClickListener(openDialog);
        addTags.setOnClickListener(openDialog);
        return root;
    }

    @SuppressWarnings("unused")
    @Override
    public int getBackgroundColor() {
        int color = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());
        if (getOldestCheckIn() != null) {
            // Example: a "status" check-in gets a white background even when the colours are not
            // inverted.
            if (DetailsBackgroundColorResolver.shouldColorsBeInverted(getActivityDefinition()) || "activity".equals(getOldestCheckIn().getType()) || "status".equals(getOldestCheckIn().getType())) {
                color = Color.WHITE;
            }
            // onCreateView paints the new view; a later call paints the view when it already exists.
            View view = getView();
            if (view != null) {
                view.setBackgroundColor(color);
            }
        }
        return color;
    }

    /**
     * Linear search by exact server tag equality; it returns the element held in the factory list,
     * not a copy.
     */
    @Nullable
    private TagElement findInInputListOrNull(String serverTag) {
        if (mArrayTagList != null) {
            for (TagElement tagElement : mArrayTagList) {
                if (tagElement.getServerTag().equals(serverTag)) {
                    return tagElement;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.fragment_tag_divider).setBackgroundColor(getResources().getColor(dividerColorId));
        // refresh uses root, addTags and flowLayout, so it can only run once onCreateView has set
        // them.
        refresh(getCheckIns());
    }


    /**
     * Tags of check-ins that CheckInFragmentsDescriptor.isCurrentUser rejects cannot be edited; a
     * tap then does nothing.
     */
    View.OnClickListener openDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (CheckInFragmentsDescriptor.isCurrentUser(getOldestCheckIn())) {
                open();
            }
        }
    };

    private void open() {
        // The dialog gets a fresh list holding the current tags, not the check-in's own tag list.
        ArrayList<String> tagFromUser = new ArrayList<>();
        if ((getOldestCheckIn() != null) && (getOldestCheckIn().getTags() != null)) {
            tagFromUser.addAll(getOldestCheckIn().getTags());
        }
        AddTagsDialogFragment addTagsDialogFragment = AddTagsDialogFragment.newInstance(tagFromUser,
                mArrayTagList, textInformationId);
        addTagsDialogFragment.setTargetFragment(this, DIALOG_FRAGMENT);
        addTagsDialogFragment.show(getFragmentManager(), AddTagsDialogFragment.class.getSimpleName());
    }


    /**
     * Callback from AddTagsDialogFragment. It builds a new CheckIn from the oldest check-in's
     * primary and secondary values, raises its version by one, replaces its tags with the chosen
     * server tags and hands it to mListener.
     */
    @Override
    public void getSelectedTagIds(List<String> serverTags) {
        // If the check-in doesn't exist.
        if (null == getOldestCheckIn()) {
            return;
        }

        // Copy properties from checkin.
        CheckIn checkIn = new CheckIn(getOldestCheckIn().getPrimaryValues(),
                getOldestCheckIn().getSecondaryValues());
        checkIn.setVersion(checkIn.getVersion() + 1);
        checkIn.setTags(serverTags);

        // With no listener attached, the edited check-in is dropped.
        if (mListener != null) {
            mListener.onUpdateCheckIn(checkIn);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public String getType() {
        // Falls back to an empty string when no check-in is loaded; getSubtype does the same.
        return getOldestCheckIn() != null ? getOldestCheckIn().getType() : "";
    }

    @SuppressWarnings("unused")
    @Override
    public String getSubtype() {
        return getOldestCheckIn() != null ? getOldestCheckIn().getSubtype() : "";
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }


    @Override
    public void fillData(@NonNull Bundle bundle, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        // The keys written here must match those onCreate reads, or those colours fall back to
        // white.
        super.fillData(bundle, detailDescriptor);
        bundle.putInt(OVAL_DRAWABLE_COLOR_ID, detailDescriptor.getOvalAndTagColorId());
        bundle.putInt(LEFT_ICON_COLOR_ID, detailDescriptor.getLeftIconColorId());
        bundle.putInt(DIVIDER_COLOR_ID, detailDescriptor.getDividerColorId());
        bundle.putInt(TEXT_ID, detailDescriptor.getTagDialogTextId());
        bundle.putInt(TAG_TEXT_COLOR_ID, detailDescriptor.getTagTextColorId());

    }

    @Override
    public Editability getEditability() {
        return Editability.INLINE_OR_COMPLETION;
    }
}
