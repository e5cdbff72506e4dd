/*
 * Lets the user finish a check-in by editing a CheckInSocialDataBundle with a photo, a privacy
 * choice, tags, tagged friends, a place and a note, and hands the edited bundle to the host
 * activity when the accept button is tapped. onCreate reads the bundle, type and subtype from the
 * arguments or saved state, resolves the detail descriptor and starts fetching the user profile.
 * onCreateView builds each section, and the descriptor decides which of the tag, friends and
 * location sections are shown. Results from the camera, the place picker and the friends screen
 * come back through onActivityResult, and tags come back from the dialog through
 * getSelectedTagIds. Each of these paths writes into the same bundle field, which
 * onSaveInstanceState stores so a recreated instance resumes with the same edits.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Place;
import com.tellalio.android.argus.api.model.Privacy;
import com.tellalio.android.argus.api.model.TaggablePlace;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.sections.LocationPresenter;
import com.tellalio.android.argus.check_ins.details.sections.TagPresenter;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.DetailDescriptorResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.AddTagsDialogFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagElement;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagListFactory;
import com.tellalio.android.argus.check_ins.gps.PickPlaceActivity;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DynamicDistanceFormatter;
import com.tellalio.android.argus.community.FriendsActivity;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.ImageResizer;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.tellalio.android.argus.view.XMLTypefaceToggleButton;

import hell.views.Checkable;
import hell.views.OnCheckedChangeListener;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Fragment hosted by a CompletionActivity, since getTitle casts the host to that class; it also
 * receives chosen tags from AddTagsDialogFragment and the current profile from
 * UserProfileRetriever.
 */
public class CompletionFragment extends Fragment implements
        AddTagsDialogFragment.ReturnValueFromAddTagsDialogFragment, UserProfileRetriever.UserRetrieveListener {
    private static final String CHECKIN_SUBTYPE_KEY = "CHECKIN_SUBTYPE_KEY";
    private static final String CHECKIN_TYPE_KEY = "CHECKIN_TYPE_KEY";
    /**
     * Request code for the camera chooser, compared in onActivityResult against the low 16 bits of
     * the returned code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 5254;
    /**
     * Saved-state key for the pending camera output URI, so a capture started before recreation
     * can still be handled afterwards.
     */
    private static final String STATE_PARAM_TEMPORARY_IMAGE_URI = "TEMPORARY URI";
    private static final String LOG_TAG = CompletionFragment.class.getSimpleName();
    public static final String TAG = LOG_TAG;

    /**
     * Builds photo file names as yyyyMMdd_HHmmss followed by .jpg; Locale.US keeps the digits
     * ASCII whatever the device locale is.
     */
    private static final SimpleDateFormat TIMESTAMP_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Holds every edit made on this screen; it is the object saved in onSaveInstanceState and the
     * one passed to the result listener.
     */
    private CheckInSocialDataBundle mCheckInSocialDataBundle;
    /**
     * File URI the camera app is asked to write to; it is set before the camera starts and cleared
     * once the result is handled or the photo is cleared.
     */
    private Uri photoTakenByUserTemporaryUri;
    private FlowLayout mTagFlowLayout;
    private ViewGroup rootView;
    private ImageView photoTakenByUser;
    private ImageViewTarget userPhotoViewTarget;
    private XMLTypefaceToggleButton privateSettingButton;
    private XMLTypefaceToggleButton publicSettingButton;
    private final DynamicDistanceFormatter dynamicDistanceFormatter =
            new DynamicDistanceFormatter();
    private final DurationFormatter durationFormatter = new DurationFormatter();
    @Nullable private UserProfile mUserProfile;
    @Nullable private String checkInSubType;
    @Nullable private String checkInType;
    private ViewSwitcher mTagViewSwitcher;
    private ViewSwitcher userPhotoAndTakePhotoSwitcher;
    /**
     * Indexes of the caption and the flow layout inside mTagViewSwitcher, looked up in initTagging
     * and used by insertTagViewsIntoLayout.
     */
    private int tagCaptionViewPosition, tagFlowViewPosition;
    private LocationPresenter mLocationPresenter;
    private TextView tagLocationTextView;
    private TextView tagFriendsTextView;
    /**
     * Set only when the attached activity implements the listener interface, and reset to null on
     * detach.
     */
    private CompletionFragmentResultListener completionFragmentResultListener;
    private CheckInFragmentsDescriptor mDetailDescriptor;
    private TagPresenter mTagPresenter;

    /**
     * Shared by the photo preview and the add-photo view; the camera is started only after the
     * picture permission preset is granted, and a denial does nothing.
     */
    private final View.OnClickListener startTakingPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PermissionsHandler
                    .withContextOf(CompletionFragment.this)
                    .tryToObtain(Permissions.Preset.SETTING_PICTURES,
                            new IfGrantedThen() {
                                @Override
                                public void run() {
                                    takePhoto();
                                }
                            },
                            IfNotGrantedThen.DO_NOTHING
                    );

        }
    };

    /**
     * Creates a timestamped file in the public pictures directory and stores its URI in the field
     * before launching, because onActivityResult finds the full-size image only through that
     * field. The camera app writes to the URI given as EXTRA_OUTPUT, so no image data comes back
     * in the result intent.
     */
    private void takePhoto() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File photoTakenByUser = new File(path, TIMESTAMP_DATE_FORMAT.format(new Date()) + ".jpg");
        photoTakenByUserTemporaryUri = Uri.fromFile(photoTakenByUser);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                photoTakenByUserTemporaryUri);

        // Ensure that there's a camera activity to handle the intent
        FragmentActivity activity = getActivity();
        // The chooser starts only when the activity is still alive and at least one app can handle
        // the capture intent; otherwise nothing opens, though the temporary URI has already been
        // set.
        if (ContextUtils.isNotFinishing(activity)
                && takePictureIntent.resolveActivity(activity.getPackageManager())
                != null) {
            Intent chooserIntent = Intent.createChooser(takePictureIntent, getString(R.string.take_photo_with_caption));
            startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Creates the fragment with its type, subtype and bundle in the arguments; the literal social
     * data key here must match the one read in onCreate and written in onSaveInstanceState.
     */
    public static CompletionFragment newInstance(
            CheckInSocialDataBundle checkInSocialDataBundle,
            String type, String subType) {
        final Bundle args = new Bundle();
        final CompletionFragment completionFragment = new CompletionFragment();

        args.putString(CHECKIN_TYPE_KEY, type);
        args.putString(CHECKIN_SUBTYPE_KEY, subType);
        args.putParcelable("CHECKIN_SOCIAL_DATA_KEY", checkInSocialDataBundle);
        completionFragment.setArguments(args);
        return completionFragment;
    }

    /**
     * Reads the state that onCreateView needs, so the bundle and descriptor are ready before any
     * view is built; the profile request started here is answered later in onRetrieved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

        dynamicDistanceFormatter.setIncludeUnits(true);
        dynamicDistanceFormatter.setRelativeUnitsHeight(1f);
        mLocationPresenter = new LocationPresenter(getActivity());

        durationFormatter.setAlwaysFull(true);
        Bundle sourceArgs = getArguments();

        // Saved state replaces the arguments entirely, which works because onSaveInstanceState
        // writes the same keys that newInstance puts in the arguments.
        if(savedInstanceState != null){
            sourceArgs = savedInstanceState;
        }

        mCheckInSocialDataBundle = sourceArgs.getParcelable("CHECKIN_SOCIAL_DATA_KEY");
        // The arguments never hold this key, so on a first start the temporary URI is null.
        photoTakenByUserTemporaryUri = sourceArgs.getParcelable(STATE_PARAM_TEMPORARY_IMAGE_URI);
        checkInSubType = sourceArgs.getString(CHECKIN_SUBTYPE_KEY);
        checkInType = sourceArgs.getString(CHECKIN_TYPE_KEY);
        // The descriptor depends on checkInType and checkInSubType, so it has to be resolved after
        // they are read.
        mDetailDescriptor = getDetailDescriptor();

        mTagPresenter = new TagPresenter(getActivity());
        // Tag colours come from resource ids in the descriptor and are given to the presenter that
        // draws the selected tags.
        int tagTextColor = ContextCompat.getColor(getActivity(), mDetailDescriptor.getTagTextColorId());
        int tagOvalAndTagColor = ContextCompat.getColor(getActivity(), mDetailDescriptor.getOvalAndTagColorId());

        mTagPresenter.setTagTextColor(tagTextColor);
        mTagPresenter.setTagOvalAndIconColor(tagOvalAndTagColor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the interface leaves the listener null, and the
        // accept button then does nothing.
        if(activity instanceof CompletionFragmentResultListener){
            completionFragmentResultListener =
                    (CompletionFragmentResultListener)activity;
        }
    }

    @Override
    public void onDetach() {
        completionFragmentResultListener = null;
        super.onDetach();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK is ignored; a cancelled capture therefore leaves
        // photoTakenByUserTemporaryUri as it was.
        if(resultCode != Activity.RESULT_OK)
            return;

        // Only the low 16 bits are compared, because the support library puts fragment routing
        // data in the upper bits of request codes for activities started from a fragment. For
        // example, 5254 fits in 16 bits and comes back unchanged after masking.
        int fragIdentifier = requestCode & 0xFFFF;
        switch(fragIdentifier) {
            // Code 1 is handled as a picked place and code 1234 as a friends result; these values
            // have to match the request codes those screens are started with.
            case 1:
                handleLocationTagged(data);
                break;
            case REQUEST_IMAGE_CAPTURE:
                handleActivityResultImageCapture();
                break;
            case 1234:
                handleActivityResultFriendFinder(data);
                break;
        }
    }

    /**
     * Accepts only a TaggablePlace under the tagged-location key and ignores any other value; the
     * place is stored as a Place that keeps only its name and location.
     */
    private void handleLocationTagged(final Intent data) {
        Bundle extras = data.getExtras();
        Parcelable retrieveResult = extras.getParcelable("TAGGED_LOCATION_KEY");
        if (retrieveResult instanceof TaggablePlace) {
            final TaggablePlace taggablePlace = (TaggablePlace) retrieveResult;

            final Place place = new Place(taggablePlace.getName(), taggablePlace.getLocation());
            mCheckInSocialDataBundle.setPlace(place);
            mLocationPresenter.setTagText(tagLocationTextView, place.getName());
        }
    }

    /**
     * Shrinks the captured image to fit 640 by 640 into a cache-directory file with the same name,
     * and points the bundle at that copy only if resizing succeeds. If resizing fails, the bundle
     * keeps whatever image URI it had before.
     */
    private void handleActivityResultImageCapture() {
        FragmentActivity activity = getActivity();
        if (ContextUtils.isNotFinishing(activity) && photoTakenByUserTemporaryUri != null) {
            // The Uri is turned into a java.net.URI to build the File, which relies on the file:
            // scheme that Uri.fromFile produced in takePhoto.
            File capturedImage = new File(URI.create(photoTakenByUserTemporaryUri.toString()));
            File internalImageCacheUri = new File(activity.getCacheDir(), capturedImage.getName());
            ImageResizer resizer = new ImageResizer();
            boolean success = resizer.resizeBitmapFile(
                    capturedImage,
                    internalImageCacheUri,
                    640,
                    640,
                    ImageResizer.ScaleType.RESIZE_AND_FIT,
                    false,
                    true);

            if (success) {
                mCheckInSocialDataBundle.setImageUri(Uri.fromFile(internalImageCacheUri));
            }

            // Cleared so that a later result cannot process the same capture again.
            photoTakenByUserTemporaryUri = null;

            // Delete the original photo when the profile says not to save photos to the gallery
            boolean doNotSaveAndProfileAvailable = mUserProfile != null &&
                            !mUserProfile.isSavePhotosToGalleryEnabled(false);

            // The original is deleted only when the profile has loaded and gallery saving is off;
            // while the profile is still null the photo stays in the gallery.
            if(doNotSaveAndProfileAvailable) {
                capturedImage.delete();
            }

            // Shows the resized copy, or the previous image if resizing failed.
            setupImageViewFromImageUri();
        }
    }

    /**
     * A missing list leaves the tagged users already in the bundle untouched; a non-null list,
     * even an empty one, replaces them and resets the label.
     */
    private void handleActivityResultFriendFinder(Intent data) {
        ArrayList<UserPointer> taggedUser = data.getExtras().getParcelableArrayList("TAGGED_USERS_KEY");
        if (taggedUser != null) {
            mCheckInSocialDataBundle.setTaggedUsers(taggedUser);
            tagFriendsTextView.setText(getFriendsTagText(taggedUser));
        }
    }

    /**
     * Builds the friends label from a shared prefix and a bold part. One user gives the prefix
     * plus that user's bold name; three users give the prefix plus the multiple-friends format
     * filled with 3 in bold; a null or empty list falls back to the plain caption.
     */
    private CharSequence getFriendsTagText(@Nullable ArrayList<UserPointer> taggedUsers) {
        CharSequence taggedFriendsText;
        if (taggedUsers != null && !taggedUsers.isEmpty()) {
            if (taggedUsers.size() == 1) { // Was a single person
                CharSequence taggedFriend = TextUtils.bold(taggedUsers.get(0).getPointerName());
                taggedFriendsText = android.text.TextUtils.concat(
                        getString(R.string.completion_fragment_with),
                        taggedFriend
                );
            } else { // Was a group
                CharSequence taggedFriendWithFriends = TextUtils.bold(
                        String.format(getString(R.string.completion_fragment_multiple_friends_format),
                                taggedUsers.size())
                );
                taggedFriendsText = android.text.TextUtils.concat(
                        getString(R.string.completion_fragment_with),
                        taggedFriendWithFriends
                );
            }
        } else { // No friends tagged
            taggedFriendsText = getString(R.string.tag_friends_caption);
        }
        return taggedFriendsText;
    }

    /**
     * Inflates the layout, picks colours from the activity definition and sets up each section;
     * the init calls come after the view lookups because they read rootView and the fields found
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.completion_activity_layout, container, false);
        photoTakenByUser = (ImageView) rootView.findViewById(R.id.completion_fragment_update_photo);
        privateSettingButton = (XMLTypefaceToggleButton) rootView.findViewById(R.id.completion_fragment_private_settings_private);
        publicSettingButton = (XMLTypefaceToggleButton) rootView.findViewById(R.id.completion_fragment_private_settings_public);
        userPhotoAndTakePhotoSwitcher = (ViewSwitcher) rootView.findViewById(R.id.completion_activity_viewswitcher);

        // Child 0 is the take-photo state; setupImageViewFromImageUri switches to child 1 once an
        // image exists.
        userPhotoAndTakePhotoSwitcher.setDisplayedChild(0);

        userPhotoViewTarget = new ImageViewTarget(photoTakenByUser);
        photoTakenByUser.setOnClickListener(startTakingPhoto);

        ActivityDefinition activityDefinition = getActivityDefinition();
        int toolbarColor = DetailsBackgroundColorResolver.getToolbarColor(activityDefinition);
        int statusBarColor = DetailsBackgroundColorResolver.getStatusBarColorForLollipop(activityDefinition);
        // A bright toolbar colour is replaced by the definition's icon colour, and the status bar
        // is made 20 percent darker than that replacement.
        if (ColorUtils.isBrightColor(toolbarColor)) {
            toolbarColor = activityDefinition.getIconColor();
            statusBarColor = ColorUtils.darkerColor(toolbarColor, 0.2f);
        }

        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper(container.getContext());
        initAddPhoto();
        initAcceptButton();
        initClearButton();
        initToolbar(toolbarColor);
        initPrivateButtons(tintDrawableHelper, toolbarColor);
        initTagging();
        initTagFriends();
        initLocationTagging();

        // Restores the preview when the bundle already holds an image, for example after
        // recreation.
        setupImageViewFromImageUri();

        ColorUtils.setStatusBarColor(getActivity(), statusBarColor);

        return rootView;
    }

    /**
     * Uses the "AZAggSportCheckIn" descriptor when no activity definition matches the type and
     * subtype, and otherwise the one named by the definition's details layout.
     */
    @NonNull
    private CheckInFragmentsDescriptor getDetailDescriptor() {
        ActivityDefinition activityDefinition = getActivityDefinition();

        CheckInFragmentsDescriptor detailDescriptor = DetailDescriptorResolver.getInstance().get("AZAggSportCheckIn");
        if (activityDefinition != null) {
            detailDescriptor = DetailDescriptorResolver.getInstance().get(activityDefinition.getDetailsLayout());
        }

        return detailDescriptor;
    }

    /**
     * Keeps the public and private toggles mutually exclusive: each listener unchecks the other
     * toggle and writes the matching privacy value into the bundle.
     */
    private void initPrivateButtons(TintDrawableHelper tintDrawableHelper, @ColorInt int toolbarColor) {
        rootView.findViewById(R.id.completion_fragment_buttons).setBackgroundColor(toolbarColor);
        ColorStateList colorStateList = tintDrawableHelper.getDefaultColorStateList(
                toolbarColor,
                ContextCompat.getColor(getActivity(), R.color.default_toolbar_font_color),
                toolbarColor
        );

        // Any stored privacy value other than PRIVATE shows the public toggle as checked.
        boolean isPrivate =
                mCheckInSocialDataBundle.getPrivacy() == Privacy.PRIVATE.getIntValue();

        // The initial states are set before the listeners are attached, so loading the screen
        // writes nothing back into the bundle.
        privateSettingButton.setChecked(isPrivate);
        publicSettingButton.setChecked(!isPrivate);
        publicSettingButton.setTextColor(colorStateList);
        privateSettingButton.setTextColor(colorStateList);

        publicSettingButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChange(Checkable view, boolean isChecked) {
                privateSettingButton.setChecked(!isChecked);
                int privacyValue = isChecked ? Privacy.PUBLIC.getIntValue() : Privacy.PRIVATE.getIntValue();
                mCheckInSocialDataBundle.setPrivacy(privacyValue);
            }
        });

        privateSettingButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChange(Checkable view, boolean isChecked) {
                publicSettingButton.setChecked(!isChecked);
                int privacyValue = isChecked ? Privacy.PRIVATE.getIntValue() : Privacy.PUBLIC.getIntValue();
                mCheckInSocialDataBundle.setPrivacy(privacyValue);
            }
        });
    }

    private void initAddPhoto() {
        final View addPhoto = rootView.findViewById(R.id.completion_fragment_add_photo);
        addPhoto.setOnClickListener(startTakingPhoto);
    }

    /**
     * May return null when no definition matches the type and subtype pair.
     */
    @Nullable
    private ActivityDefinition getActivityDefinition() {
        return ActivityDefinitionsProvider.getInstance()
                .getActivityForType(checkInType, checkInSubType);
    }

    /**
     * Starts from the activity title in lowercase with its first letter capitalised, or from an
     * empty string when there is no definition. When the check-in exists and both the distance and
     * duration formatters return text, it appends a space, the bold distance, the infix string and
     * the bold duration.
     */
    private CharSequence getTitle(){
        CompletionActivity activity = (CompletionActivity) getActivity();
        ICheckIn checkIn = activity.getCheckIn();
        ActivityDefinition activityDefinition = getActivityDefinition();
        String title = activityDefinition != null ? activityDefinition.getTitle() : "";
        CharSequence actionTitle = TextUtils.capitalise(title.toLowerCase());

        if(checkIn != null) {
            // The distance units follow the profile, so the result depends on onRetrieved having
            // stored mUserProfile first.
            final UnitsType unitsType = mUserProfile != null ? mUserProfile.getUnitsOrDefault() :
                    UnitsType.DEFAULT;
            dynamicDistanceFormatter.setUnitsType(unitsType);

            CharSequence duration = durationFormatter.format(checkIn.getActiveDuration());
            CharSequence length = dynamicDistanceFormatter.format(checkIn.getDistance());

            if(duration != null && length != null) {
                actionTitle = android.text.TextUtils.concat(actionTitle, " ",
                        TextUtils.bold(length), getString(R.string.completion_activity_title_infix),
                        TextUtils.bold(duration));
            }
        }
        return actionTitle;
    }


    private void initToolbar(@ColorInt int backgroundColor) {
        Toolbar toolbarWithButtons = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbarWithButtons.setBackgroundColor(backgroundColor);
        toolbarWithButtons.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbarWithButtons.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is forwarded to the activity only while this fragment is attached to an
                // activity that is not finishing.
                if (ContextUtils.isAttachedToNotFinishing(CompletionFragment.this)) {
                    getActivity().onBackPressed();
                }
            }
        });

        ColorUtils.setToolbarTextAndIconColors(toolbarWithButtons,
                ContextCompat.getColor(getActivity(), R.color.default_toolbar_font_color)
        );
    }

    /**
     * The accept button reports the current bundle to the host and does nothing when no listener
     * is attached.
     */
    private void initAcceptButton() {
        View acceptButton = rootView.findViewById(R.id.toolbar_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (completionFragmentResultListener != null) {
                    completionFragmentResultListener.onCompletionFragmentSuccess(mCheckInSocialDataBundle);
                }
            }
        });
    }

    /**
     * Clearing the photo always goes through the confirmation dialog first.
     */
    private void initClearButton() {
        View clearButton = rootView.findViewById(R.id.completion_fragment_clear_photo);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDiscardPhotoDialog().show();
            }
        });
    }


    /**
     * Runs from onRetrieved, so the hint can include the profile's first name; the cursor is
     * placed after any existing note, and every later edit is copied into the bundle.
     */
    private void initNoteEditText() {
        final EditText noteEditText = (EditText) rootView.findViewById(R.id.completion_fragment_note);
        noteEditText.setText(mCheckInSocialDataBundle.getNote());
        noteEditText.setSelection(noteEditText.getText().length());
        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                mCheckInSocialDataBundle.setNote(s.toString());
            }
        });

        // Without a profile, the name pattern is filled with an empty string.
        final String userNameOrEmpty = mUserProfile != null ?
                mUserProfile.getFirstName() : "";

        final String name = getString(R.string.completion_activity_hint_name_pattern,
                userNameOrEmpty);
        noteEditText.setHint(getString(R.string.completion_activity_hint_pattern, name));
    }

    /**
     * Builds the right-arrow drawable shown in the tag and friends rows.
     */
    private Drawable arrowToRight(Context context) {
      TintDrawableHelper drawableHelper = new TintDrawableHelper(context);
      return drawableHelper.getControlDrawable(null, null,
              null, R.drawable.button_go_to_mtrl_am_alpha);
    }

    /**
     * The friends row is shown only when the descriptor includes "CommunityFragment".
     * tagFriendsTextView is assigned only here, and handleActivityResultFriendFinder relies on it.
     */
    private void initTagFriends() {
        final View tagFriendsRoot = rootView.findViewById(R.id.tag_friends_container);
        if(containsFragment("CommunityFragment")) {
            tagFriendsRoot.setVisibility(View.VISIBLE);
            ImageButton goToUri = (ImageButton) rootView.findViewById(R.id.tag_friends_arrow);
            goToUri.setImageDrawable(arrowToRight(rootView.getContext()));

            tagFriendsTextView = (TextView) rootView.findViewById(R.id.tag_friends);

            tagFriendsTextView.setText(getFriendsTagText(mCheckInSocialDataBundle.getTaggedUsers()));

            tagFriendsRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen opens with the currently tagged users, and its result returns
                    // through onActivityResult.
                    FriendsActivity.start(CompletionFragment.this, mCheckInSocialDataBundle.getTaggedUsers());
                }
            });
        } else {
            tagFriendsRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the tag section, leaving it unset when the check-in has no type; in that case
     * mTagViewSwitcher stays null, and insertTagViewsIntoLayout depends on it.
     */
    private void initTagging(){
        String type = getType();

        if(type == null)
            return;

        TextView tagCaptionTextView = (TextView) rootView.findViewById(R.id.completion_activity_tag_textview);
        tagCaptionTextView.setText(mDetailDescriptor.getTagTextId());

        // The flow layout that shows the currently selected tag
        mTagFlowLayout = (FlowLayout) rootView.findViewById(R.id.completion_tag_gridview);

        // The view switcher that displays the tag flow layout or the helper caption
        mTagViewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.tag_completion_view_switcher);

        // Positions are looked up from the children themselves, so the order of the two children
        // in the layout can change.
        tagCaptionViewPosition = mTagViewSwitcher.indexOfChild(tagCaptionTextView);
        tagFlowViewPosition = mTagViewSwitcher.indexOfChild(mTagFlowLayout);

        View container = rootView.findViewById(R.id.completion_activity_tag_container);
        // The tag row is hidden unless the descriptor includes the tag fragment.
        if (!containsFragment(TagFragment.TAG)) {
            container.setVisibility(View.GONE);
        } else {
            ImageButton goToUri = (ImageButton) rootView.findViewById(R.id.completion_activity_tag_arrow);
            goToUri.setImageDrawable(arrowToRight(rootView.getContext()));

            CenteredCustomFontView taggingIcon = (CenteredCustomFontView) rootView.findViewById(R.id.completion_activity_tag_icon);
            taggingIcon.setText(ArgusIconMap.getInstance().get(mDetailDescriptor.getTagEditScreenIconId()));

            // Shows the tags already in the bundle, or the caption when there are none.
            insertTagViewsIntoLayout(mCheckInSocialDataBundle.getServerTags());

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gives the dialog the full tag list for this type together with the user's
                    // current selection.
                    ArrayList<TagElement> tags = TagListFactory.getInstance().getTagsByType(getType());
                    ArrayList<String> serverTagsEnteredByUser = mCheckInSocialDataBundle.getServerTags();

                    AddTagsDialogFragment addTagsDialogFragment = AddTagsDialogFragment.newInstance(
                            serverTagsEnteredByUser, tags, mDetailDescriptor.getTagDialogTextId());
                    // Registering this fragment as the target lets the dialog deliver its
                    // selection through getSelectedTagIds.
                    addTagsDialogFragment.setTargetFragment(CompletionFragment.this, 12411);
                    addTagsDialogFragment.show(getFragmentManager(), AddTagsDialogFragment.class.getSimpleName());
                }
            });
        }
    }

    /**
     * A section counts as enabled when the descriptor returns a fragment for its tag.
     */
    private boolean containsFragment(String tag) {
        return mDetailDescriptor.getFragment(tag) != null;
    }

    /**
     * The location row is shown only when the descriptor includes "LocationFragment";
     * tagLocationTextView is assigned only on that branch.
     */
    private void initLocationTagging() {
        View locationTaggingRoot = rootView.findViewById(R.id.tag_locations_container);
        if(!containsFragment("LocationFragment")) {
            locationTaggingRoot.setVisibility(View.GONE);
        } else {
            tagLocationTextView = (TextView) locationTaggingRoot.findViewById(R.id.tag_locations);

            Place place = mCheckInSocialDataBundle.getPlace();
            // With no place stored, a null name is passed and the presenter decides what text to
            // show.
            String taggedPlaceName = place == null ? null : place.getName();
            mLocationPresenter.setTagText(tagLocationTextView, taggedPlaceName);

            locationTaggingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagLocation();
                }
            });
        }
    }

    /**
     * Opens the place picker only after fine location permission is granted, and a denial does
     * nothing; the picked place comes back through onActivityResult.
     */
    private void tagLocation() {
        PermissionsHandler
                .withContextOf(this)
                .tryToObtain(
                        Permission.ACCESS_FINE_LOCATION,
                        new IfGrantedThen() {
                            @Override
                            public void run() {
                                PickPlaceActivity.start(CompletionFragment.this, null);
                            }
                        },
                        IfNotGrantedThen.DO_NOTHING
                );
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user has to choose; "no" closes
     * it and only "yes" clears the photo.
     */
    public Dialog createDiscardPhotoDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(rootView.getContext());
        builder.setCancelable(false)
                .setTitle(getString(R.string.completion_activity_dialog_title))
                .setMessage(getString(R.string.completion_activity_dialog_message))
                .setNegativeButton(getString(R.string.global_no), null)
                .setPositiveButton(getString(R.string.global_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearPhoto();
                            }
                        }
                );

        return builder.create();
    }

    /**
     * Removes the image from the bundle and shows the take-photo state again; no file is deleted
     * here.
     */
    private void clearPhoto() {
        mCheckInSocialDataBundle.setImageUri(null);
        photoTakenByUserTemporaryUri = null;
        userPhotoAndTakePhotoSwitcher.setDisplayedChild(0);
    }


    /**
     * Loads the bundle's image into the preview, returning early when the activity is gone or
     * finishing, no image is set, or the view has not been created.
     */
    private void setupImageViewFromImageUri() {
        FragmentActivity activity = getActivity();
        if (ContextUtils.isGoneOrFinishing(activity)) {
            return;
        }

        if (mCheckInSocialDataBundle.getImageUri() == null) { // Nothing to load.
            return;
        }

        if(rootView == null){
            return;
        }

        final ContentResolver resolver = activity.getContentResolver();
        // Tells observers of the image URI that it has changed, before the image is loaded again
        // below.
        resolver.notifyChange(mCheckInSocialDataBundle.getImageUri(), null);

        final float width;

        // The preview is sized from the root width, falling back to the measured width. When both
        // are 0 the view has not been laid out yet, so a one-shot layout listener is registered
        // that removes itself and calls this method again.
        if(rootView.getWidth() != 0) {
            width = rootView.getWidth();
        } else if(rootView.getMeasuredWidth() != 0) {
            width = rootView.getMeasuredWidth();
        } else {
            // Not laid out yet; retry once the layout pass is done
            final ViewGroup rootView = this.rootView;
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new
                    ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtils.removeOnGlobalLayoutListener(rootView.getViewTreeObserver(),
                            this);
                    setupImageViewFromImageUri();
                }
            });


            return;
        }


        // Targets a square of the root width unless a file image gives a better height.
        if(photoTakenByUser != null) {
            userPhotoAndTakePhotoSwitcher.setDisplayedChild(1);

            int targetWidth = (int) width;
            int targetHeight = (int) width;

            // For file URIs only the image bounds are decoded, since inJustDecodeBounds reads the
            // size without allocating pixels, and the height keeps the image's aspect ratio. For
            // example, a 640x480 image shown at a width of 1080 gives a ratio of 0.75 and a height
            // of 810. If anything throws, the error is logged and the square size is kept.
            if ("file".equals(mCheckInSocialDataBundle.getImageUri().getScheme())) {
                try {
                    URI fileUri = new URI(mCheckInSocialDataBundle.getImageUri().toString());
                    File imageToUpload = new File(fileUri);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imageToUpload.getAbsolutePath(), options);

                    float ratio = (float) options.outHeight / (float) options.outWidth;
                    targetHeight = (int) (targetWidth * ratio);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Could not decode bitmap size!", t);
                }
            }

            // Picasso resizes the image to the computed size and draws it through the shared
            // ImageViewTarget.
            PicassoHttps.getInstance()
                    .load(mCheckInSocialDataBundle.getImageUri())
                    .resize(targetWidth, targetHeight)
                    .into(userPhotoViewTarget);
        }
    }

    /**
     * Writes the same keys that onCreate reads back, including the pending camera URI.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CHECKIN_SOCIAL_DATA_KEY",
                mCheckInSocialDataBundle);
        outState.putParcelable(STATE_PARAM_TEMPORARY_IMAGE_URI,
                photoTakenByUserTemporaryUri);
        outState.putString(CHECKIN_SUBTYPE_KEY, checkInSubType);
        outState.putString(CHECKIN_TYPE_KEY, checkInType);
    }

    /**
     * Receives the dialog's selection, stores it in the bundle and redraws the tag row.
     */
    @Override
    public void getSelectedTagIds(List<String> serverTagsSelected) {
        mCheckInSocialDataBundle.setServerTags(serverTagsSelected);
        insertTagViewsIntoLayout(serverTagsSelected);
    }

    /**
     * An empty list shows the caption. Otherwise each server tag name is matched to a known tag of
     * this type, and any name that has no match becomes a selected custom tag under its own name,
     * so tags from the server that are not in the local list are still shown.
     */
    private void insertTagViewsIntoLayout(List<String> serverTagsSelected) {
        if (serverTagsSelected.isEmpty()) {
            mTagViewSwitcher.setDisplayedChild(tagCaptionViewPosition);
        } else {
            mTagViewSwitcher.setDisplayedChild(tagFlowViewPosition);

            ArrayList<TagElement> tags = TagListFactory.getInstance().getTagsByType(getType());
            ArrayList<TagElement> tagsSelected = new ArrayList<>();

            for(String serverTagName : serverTagsSelected) {
                TagElement tag = findTagElementByServerTag(tags, serverTagName);
                if (tag == null) { //A user may have sent a server tag that doesn't exist in our tag list.
                    tag = new TagElement(serverTagName, "USER_CUSTOM_TAG", serverTagName, true);
                    tag.setSelected(true);
                }

                tagsSelected.add(tag);
            }

            mTagPresenter.updateTagsInViewGroup(mTagFlowLayout, tagsSelected);
        }
    }

    @Nullable
    private TagElement findTagElementByServerTag(List<TagElement> tags, String serverName) {
        TagElement tagSelected = null;
        for (TagElement tagElement : tags) {
            if (serverName.equalsIgnoreCase(tagElement.getServerTag())) {
                tagSelected = tagElement;
                break;
            }
        }

        return tagSelected;
    }

    /**
     * Returns the type read in onCreate, which may be null.
     */
    @Nullable
    @Override
    public String getType() {
        return checkInType;
    }

    @Nullable
    @Override
    public String getSubtype() {
        return checkInSubType;
    }

    /**
     * Ignores the profile when the fragment is detached or its activity is finishing. Otherwise it
     * stores the profile before building the title and the note field, because both read
     * mUserProfile, and it appends the title to the toolbar's existing text.
     */
    @Override
    public void onRetrieved(UserProfile userProfile) {
        if (ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            return;
        }

        mUserProfile = userProfile;
        final TextView toolbarTextView = ((TextView) rootView.findViewById(R.id.toolbar_textview));
        toolbarTextView.append(getTitle());
        initNoteEditText();
    }

    /**
     * Implemented by the host activity to receive the edited bundle when the user accepts.
     */
    public interface CompletionFragmentResultListener {
        void onCompletionFragmentSuccess(CheckInSocialDataBundle mCheckInSocialDataBundle);
    }
}
