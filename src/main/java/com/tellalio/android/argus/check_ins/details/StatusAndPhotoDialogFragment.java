/*
 * Dialog that collects an optional note and an optional camera photo, then reports the outcome to
 * its host activity. The note and both photo URIs live in fields that are written to and read back
 * from the saved-instance bundle, so they survive recreation. The camera writes to a temporary
 * file in the public pictures directory; onActivityResult resizes that file into the cache
 * directory, stores it as mImageUri, and setupImageViewFromImageUri then displays it. Post and
 * close set mSuccess and dismiss, and onDismiss turns that flag into a success or cancel callback.
 * onCancel reports cancellation first and detaches the listener, so a cancel produces a single
 * callback.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ImageResizer;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.CenteredCustomFontViewWithText;
import com.tellalio.android.argus.view.HexImageView;
import com.tellalio.android.argus.view.ImageViewTarget;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog fragment used to post check-in of type status + photo or photo only.
 */
public class StatusAndPhotoDialogFragment extends DialogFragment {
    private static final String LOG_TAG = "StatusAndPhotoDialogFragment";
    private static final String STATE_PARAM_NOTE = "NOTE";
    private static final String STATE_PARAM_IMAGE_URI = "URI";
    private static final String STATE_PARAM_TEMPORARY_IMAGE_URI = "TEMPORARY URI";
    /**
     * Argument key; when true, posting needs a non-empty note or a photo.
     */
    public static final String ARGUMENT_ANY_VALUE_REQUIRED_TO_DISMISS = "ANY VALUE REQUIRED";
    /**
     * Locale.US keeps the digits in generated photo file names the same whatever the device
     * locale.
     */
    private static final SimpleDateFormat TIMESTAMP_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Request code for the camera chooser; onActivityResult compares it only against the low 16
     * bits of the returned code.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 5254;

    /**
     * Set only when the attaching activity implements the interface; it is cleared on detach and
     * after a cancel is reported.
     */
    private OnStatusAndPhotoDialogFragmentResultsListener mOnStatusAndPhotoDialogFragmentResultsListener;
    private String mNote;
    /**
     * mImageUri is the resized photo in the cache directory that gets posted; mTemporaryImageUri
     * is the camera's output file while a capture result is pending.
     */
    private Uri mImageUri;
    private Uri mTemporaryImageUri;
    /**
     * Set true by post and false by close; onDismiss reads it to choose which callback to fire.
     */
    private boolean mSuccess;
    private boolean mRequiresAnyValueToPost;

    private ViewGroup mRootView;

    private HexImageView mProfileIconImageView;
    private View mPostView;

    private CenteredCustomFontViewWithText mAddPhotoCustomTextView;
    private CenteredCustomFontView mClearPhotoCustomTextView;
    private ImageView mImageView;
    private EditText mEditText;

    private ImageViewTarget mImageViewTarget;
    private ImageResizer mImageResizer = new ImageResizer();

    /**
     * The flag travels as a fragment argument so it survives recreation; onCreate reads it back,
     * defaulting to false.
     */
    public static StatusAndPhotoDialogFragment newInstance(boolean anyValueRequiredToPost) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGUMENT_ANY_VALUE_REQUIRED_TO_DISMISS, anyValueRequiredToPost);

        StatusAndPhotoDialogFragment statusAndPhotoDialogFragment = new StatusAndPhotoDialogFragment();
        statusAndPhotoDialogFragment.setArguments(bundle);
        return statusAndPhotoDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_status_photo_update_layout, container, false);

        mImageView = (ImageView) mRootView.findViewById(R.id.dialog_fragment_status_photo_update_photo);
        mImageViewTarget = new ImageViewTarget(mImageView);

        mEditText = (EditText) mRootView.findViewById(R.id.dialog_fragment_status_photo_update_note);
        TextView customFontTextView = (TextView) mRootView.findViewById(R.id.dialog_fragment_status_photo_update_user_name);

        final View closeView = mRootView.findViewById(R.id.dialog_fragment_status_photo_update_close);
        mPostView = mRootView.findViewById(R.id.dialog_fragment_status_photo_update_post);

        mProfileIconImageView = (HexImageView) mRootView.findViewById(R.id.dialog_fragment_status_photo_update_avatar);
        mAddPhotoCustomTextView = (CenteredCustomFontViewWithText) mRootView.findViewById(R.id.dialog_fragment_status_photo_update_add_photo);
        mClearPhotoCustomTextView = (CenteredCustomFontView) mRootView.findViewById(R.id.dialog_fragment_status_photo_update_clear_photo);

        mClearPhotoCustomTextView.setText(MaterialDesignIconMap.getInstance().get("close_circle_outline").toString());
        mClearPhotoCustomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both URIs and returns the views to the add-photo state, so a later post
                // carries no photo.
                mTemporaryImageUri = mImageUri = null;
                mAddPhotoCustomTextView.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.GONE);
                mClearPhotoCustomTextView.setVisibility(View.GONE);
            }
        });

        UserProfile userProfile = UserProfile.getDefaultUserProfile();
        // A failure reading the name is logged and leaves the label empty rather than breaking the
        // dialog.
        if(userProfile != null) {
            try {
                customFontTextView.setText(userProfile.getName());
            } catch(Throwable throwable) {
                Log.e(LOG_TAG, "Could not extract user name!",
                        throwable);
                customFontTextView.setText("");
            }
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSuccess = false;
                dismissAllowingStateLoss();
            }
        });

        mPostView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mRequiresAnyValueToPost) {
                    // With the flag set, a tap with neither a non-empty note nor a photo does
                    // nothing, and the dialog stays open.
                    if((mNote != null && !mNote.isEmpty()) || mImageUri != null) {
                        mSuccess = true;
                        dismissAllowingStateLoss();
                    }
                } else {
                    mSuccess = true;
                    dismissAllowingStateLoss();
                }
            }
        });

        // The avatar URL is requested at the view's pixel width, so loading waits for a layout
        // pass that gives a non-zero width. The listener removes itself only after such a pass, so
        // it keeps firing until then.
        mProfileIconImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Session session = Session.getDefaultSession();
                if(session == null) {
                    Log.e(LOG_TAG, "StatusAndPhotoDialogFragment: " +
                            "DefaultSession is null!");
                    return;
                }

                if(mProfileIconImageView.getWidth() != 0) {
                    if(TextUtils.isEmpty(session.getUserId())) {
                        Log.w(LOG_TAG, "StatusAndPhotoDialogFragment: UserId from DefaultSession" +
                                " is empty!");
                    }

                    Uri avatarLink = API.getUserProfilePictureUrl(session.getUserId(),
                            mProfileIconImageView.getWidth());

                    PicassoHttps.buildAvatarRequest(
                            avatarLink, mProfileIconImageView);

                    ViewUtils.removeOnGlobalLayoutListener(mProfileIconImageView.getViewTreeObserver(), this);
                }
            }
        });

        mAddPhotoCustomTextView.setIconText(MaterialDesignIconMap.getInstance().get("camera").toString());
        mAddPhotoCustomTextView.setOnClickListener(mStartTakingPhoto);
        mImageView.setOnClickListener(mStartTakingPhoto);

        // Restores a note recovered in onCreate; the watcher then keeps mNote in step with each
        // edit, which post, save and onDismiss read.
        mEditText.setText(mNote);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mNote = s.toString();
            }
        });

        // Shows a photo restored from saved state, if there is one.
        setupImageViewFromImageUri();

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(activity instanceof OnStatusAndPhotoDialogFragmentResultsListener) {
            mOnStatusAndPhotoDialogFragmentResultsListener = (OnStatusAndPhotoDialogFragmentResultsListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments and saved state are read here, before onCreateView, so the views can be filled
        // from the restored fields.
        if(getArguments() != null) {
            mRequiresAnyValueToPost = getArguments().getBoolean(ARGUMENT_ANY_VALUE_REQUIRED_TO_DISMISS, false);
        }

        if(savedInstanceState != null) {
            mNote = savedInstanceState.getString(STATE_PARAM_NOTE, null);
            mImageUri = savedInstanceState.getParcelable(STATE_PARAM_IMAGE_URI);
            mTemporaryImageUri = savedInstanceState.getParcelable(STATE_PARAM_TEMPORARY_IMAGE_URI);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the reference here stops later dismiss or cancel callbacks from reaching a
        // detached activity.
        mOnStatusAndPhotoDialogFragmentResultsListener = null;
    }

    private View.OnClickListener mStartTakingPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The capture target is a timestamp-named JPEG in the public pictures directory. Its
            // URI is kept in mTemporaryImageUri, and in saved state, so onActivityResult can still
            // find it if the fragment is recreated while the camera runs. The chooser starts only
            // when some app resolves the capture intent.
            File storageDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File image = new File(storageDirectory, TIMESTAMP_DATE_FORMAT.format(new Date()) + ".jpg");

            mTemporaryImageUri = Uri.fromFile(image);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTemporaryImageUri);

            Activity activity = getActivity();
            if(activity != null && intent.resolveActivity(activity.getPackageManager()) != null) {
                // Starting from the fragment rather than the activity routes the result to this
                // fragment's onActivityResult.
                StatusAndPhotoDialogFragment.this.startActivityForResult(Intent.createChooser(intent, "Take photo with..."), REQUEST_IMAGE_CAPTURE);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int w = 0xFFFF;
        // Masking to the low 16 bits lets a request code with extra bits set above them, as
        // fragment request codes may carry, still match 5254.
        if((requestCode & w) == REQUEST_IMAGE_CAPTURE) {
            if(resultCode == Activity.RESULT_OK) {
                FragmentActivity activity = getActivity();
                if(activity != null && mTemporaryImageUri != null) {
                    File image = new File(URI.create(mTemporaryImageUri.toString()));

                    File dest = activity.getCacheDir();
                    File f = new File(dest, image.getName());

                    // Shrinks the photo into the cache directory under the same file name, bounded
                    // to 640 by 640. mImageUri changes only when the resize reports success, so a
                    // failed resize keeps any earlier photo.
                    if(mImageResizer.resizeBitmapFile(image, f, 640, 640, ImageResizer.ScaleType.RESIZE_AND_FIT, false, true)) {
                        mImageUri = Uri.fromFile(f);
                    }

                    // The temporary URI is cleared either way. The public original is deleted
                    // unless a default profile exists and reports gallery saving enabled, queried
                    // with false.
                    mTemporaryImageUri = null;
                    UserProfile userProfile = UserProfile.getDefaultUserProfile();
                    if(!(userProfile != null && userProfile.isSavePhotosToGalleryEnabled(false))) {
                        //noinspection ResultOfMethodCallIgnored
                        image.delete();
                    }

                    setupImageViewFromImageUri();
                }
            }
        }
    }

    private void setupImageViewFromImageUri() {
        FragmentActivity activity = getActivity();
        // Does nothing without an activity, an image URI and a created root view.
        if(activity != null && mImageUri != null && mRootView != null) {
            ContentResolver contentResolver = activity.getContentResolver();
            contentResolver.notifyChange(mImageUri, null);

            float rootViewWidth;
            // Width comes from layout, or else from measurement. If both are zero, the view has
            // not been sized yet, so the method retries on the next global layout.
            if(mRootView.getWidth() != 0) {
                rootViewWidth = mRootView.getWidth();
            } else if(mRootView.getMeasuredWidth() != 0) {
                rootViewWidth = mRootView.getMeasuredWidth();
            } else {
                final ViewGroup rootView = mRootView;

                // Not laid out yet, retry once the root view has a width.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewUtils.removeOnGlobalLayoutListener(rootView.getViewTreeObserver(), this);

                        setupImageViewFromImageUri();
                    }
                });
                return;
            }

            if(mAddPhotoCustomTextView != null) {
                mAddPhotoCustomTextView.setVisibility(View.GONE);
            }

            if(mClearPhotoCustomTextView != null) {
                mClearPhotoCustomTextView.setVisibility(View.VISIBLE);
            }

            if(mImageView != null) {
                mImageView.setVisibility(View.VISIBLE);

                // The photo is shown at the root view's width and is square by default. For file
                // URIs, the height follows the image's aspect ratio, read with inJustDecodeBounds
                // so only the bounds are decoded. For example, width 1080 and a 640x480 file give
                // a ratio of 0.75 and a height of 810; if an exception is thrown, the height stays
                // square.
                int width = (int) rootViewWidth;
                int height = width;

                if("file".equals(mImageUri.getScheme())) {
                    try {
                        URI uri = new URI(mImageUri.toString());
                        File imageToUpload = new File(uri);

                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(imageToUpload.getAbsolutePath(), o);

                        float aspectRatio = (float) o.outHeight / (float) o.outWidth;

                        height = (int) (width * aspectRatio);
                    } catch(Throwable throwable) {
                        Log.e(LOG_TAG, "Could not decode bitmap size!",
                                throwable);
                    }
                }

                PicassoHttps.getInstance().load(mImageUri)
                        .resize(width, height)
                        .into(mImageViewTarget);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Success passes the current note and photo URI, either of which may be null; anything
        // else, close included, is reported as a cancel.
        if(mOnStatusAndPhotoDialogFragmentResultsListener != null) {
            if(mSuccess) {
                mOnStatusAndPhotoDialogFragmentResultsListener.onStatusAndPhotoDialogFragmentSuccess(
                        this, mNote, mImageUri);
            } else {
                mOnStatusAndPhotoDialogFragmentResultsListener.onStatusAndPhotoDialogFragmentCancel(this);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, such as a back press, reaches here before onDismiss runs.
        super.onCancel(dialog);

        if(mOnStatusAndPhotoDialogFragmentResultsListener != null) {
            mOnStatusAndPhotoDialogFragmentResultsListener.onStatusAndPhotoDialogFragmentCancel(this);
            // The cancel is already reported, so the dismissal that follows reports nothing.
            mOnStatusAndPhotoDialogFragmentResultsListener = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The no-title feature has to be requested before the dialog's content is set, which
        // happens after this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's teardown on
        // view destruction from delivering a dismissal, which would otherwise report a result.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null values are written; onCreate reads missing keys back as null.
        if(mNote != null) {
            outState.putString(STATE_PARAM_NOTE, mNote);
        }

        if(mImageUri != null) {
            outState.putParcelable(STATE_PARAM_IMAGE_URI, mImageUri);
        }

        if(mTemporaryImageUri != null) {
            outState.putParcelable(STATE_PARAM_TEMPORARY_IMAGE_URI, mTemporaryImageUri);
        }
    }

    public interface OnStatusAndPhotoDialogFragmentResultsListener {
        /**
         * The note may be null or empty, and imageUri is null when no photo was kept.
         */
        void onStatusAndPhotoDialogFragmentSuccess(
                StatusAndPhotoDialogFragment statusAndPhotoDialogFragment,
                String note, @Nullable Uri imageUri);

        void onStatusAndPhotoDialogFragmentCancel(StatusAndPhotoDialogFragment statusAndPhotoDialogFragment);
    }
}
