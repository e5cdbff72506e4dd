/*
 * Shows one text input either inside an AlertDialog or inline as a plain fragment, and takes all
 * of its settings from the arguments Bundle that newInstance builds. A TextWatcher copies the
 * current text into mEditTextValue, and onSaveInstanceState writes it under the initial-content
 * key. onCreate and inflateView read it back from there, so recreation restores what the user
 * typed. Dialog buttons and the keyboard editor action both go through onDialogButtonClick, which,
 * like cancel and dismiss, forwards to an optional Listener. Callers read the result with
 * getEditTextValue. The listener is a plain field outside the saved state, so it must be set again
 * after the fragment is recreated.
 */
package com.tellalio.android.argus.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.argus.R;

/**
 * A dialog fragment showing an edit text input.
 */
public class EditTextDialogFragment extends DialogFragment
{
    /**
     * Keys into the arguments Bundle. The initial-content key is also the saved-state key for the
     * edited text, so either Bundle can be read with the same lookup.
     */
    public static final String ARGUMENT_EDIT_TEXT_INITIAL_CONTENT = "EDIT TEXT INITIAL CONTENT";
    public static final String ARGUMENT_EDIT_TEXT_HINT = "EDIT TEXT HINT";
    public static final String ARGUMENT_EDIT_TEXT_ERROR = "EDIT TEXT ERROR";
    public static final String ARGUMENT_EDIT_TEXT_INPUT_TYPE = "EDIT TEXT INPUT TYPE";
    public static final String ARGUMENT_TITLE = "TITLE";
    public static final String ARGUMENT_POSITIVE_BUTTON = "POSITIVE BUTTON";
    public static final String ARGUMENT_NEGATIVE_BUTTON = "NEGATIVE BUTTON";

    /**
     * Creates new fragment
     * @param editTextInitialContent   initial content for edit text (can be null for empty text)
     * @param editTextHint             hint for edit text (can be null)
     * @param editTextError            error text shown below edit text (hidden if null)
     * @param editTextInputType        edit text input type
     * @param title                    dialog title
     * @param positiveButton           if not null, the positive button is shown
     * @param negativeButton           if not null, the negative button is shown
     * @return                         the created dialog fragment (not null)
     */
    public static EditTextDialogFragment newInstance(final CharSequence editTextInitialContent,
                                                     final CharSequence editTextHint,
                                                     final CharSequence editTextError,
                                                     final int editTextInputType,
                                                     final CharSequence title,
                                                     final CharSequence positiveButton,
                                                     final CharSequence negativeButton)
    {
        // Null values are left out of the Bundle instead of being stored, so each reader falls
        // back to its default when the key is absent.
        final Bundle arguments = new Bundle();

        if (editTextInitialContent != null)
        {
            arguments.putCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT, editTextInitialContent);
        }

        if (editTextHint != null)
        {
            arguments.putCharSequence(ARGUMENT_EDIT_TEXT_HINT, editTextHint);
        }

        if (editTextError != null)
        {
            arguments.putCharSequence(ARGUMENT_EDIT_TEXT_ERROR, editTextError);
        }

        // The input type is stored on every call because an int cannot be null; the TYPE_NULL
        // fallback in inflateView only applies when the arguments are missing.
        arguments.putInt(ARGUMENT_EDIT_TEXT_INPUT_TYPE, editTextInputType);

        if (title != null)
        {
            arguments.putCharSequence(ARGUMENT_TITLE, title);
        }

        if (positiveButton != null)
        {
            arguments.putCharSequence(ARGUMENT_POSITIVE_BUTTON, positiveButton);
        }

        if (negativeButton != null)
        {
            arguments.putCharSequence(ARGUMENT_NEGATIVE_BUTTON, negativeButton);
        }

        final EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * whichButton is a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE;
     * the keyboard editor action also reports BUTTON_POSITIVE.
     */
    public interface Listener
    {
        void onEditTextDialogFragmentButtonClick(final EditTextDialogFragment fragment,
                                                 final int whichButton);
        void onEditTextDialogFragmentCancel(final EditTextDialogFragment fragment);
        void onEditTextDialogFragmentDismiss(final EditTextDialogFragment fragment);
    }

    private TextView.OnEditorActionListener mOnEditorActionListener;
    private TextWatcher mEditTextWatcher;
    private Listener mFragmentListener;
    private DialogInterface.OnClickListener mDialogInterfaceOnClickListener;
    /**
     * Latest text of the input. It is seeded in onCreate from saved state or arguments, then kept
     * current by mEditTextWatcher. It stays null when no initial content was given and the user
     * has not typed.
     */
    private CharSequence mEditTextValue;
    private TextView mErrorTextView;
    private EditText mEditText;

    /**
     * Set fragment listener that will be notified about the fragment's events
     */
    public void setListener(@Nullable final Listener listener)
    {
        mFragmentListener = listener;
    }

    /**
     * @return the fragment's listener or null if none was set
     */
    @Nullable
    public Listener getListener()
    {
        return mFragmentListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state is read before the arguments so that recreation keeps the user's edits
        // instead of resetting to the initial content. If saved state exists but holds no text
        // because the value was null when saved, the field stays null.
        if (savedInstanceState != null)
        {
            mEditTextValue = savedInstanceState.getCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT);
        }
        else if (getArguments() != null)
        {
            mEditTextValue = getArguments().getCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT);
        }

        // The listeners are created once here and then attached by inflateView, so they have to
        // exist before any view is inflated. onCreate runs before onCreateView and onCreateDialog.
        mDialogInterfaceOnClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onDialogButtonClick(dialog, which);
            }
        };

        mEditTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                /* do nothing */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                /* do nothing */
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Stores a String snapshot, because the Editable is the live, mutable buffer of
                // the field.
                mEditTextValue = s.toString();
            }
        };

        mOnEditorActionListener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v,
                                          final int actionId,
                                          final KeyEvent event)
            {
                // Every editor action, whatever its actionId or event, is reported as a positive
                // click. The dialog argument is null because no DialogInterface is involved, and
                // nothing here dismisses the dialog. Returning true consumes the action.
                EditTextDialogFragment.this.onDialogButtonClick(null /* dialog */, DialogInterface.BUTTON_POSITIVE);
                return true;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // In dialog mode the content comes from onCreateDialog, so the inherited implementation is
        // used. When embedded as a plain fragment, the same layout is inflated directly by
        // inflateView.
        if (getShowsDialog())
        {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        else
        {
            return inflateView(inflater, container, savedInstanceState);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        final Bundle arguments = getArguments();

        final CharSequence title = arguments != null ? arguments.getCharSequence(ARGUMENT_TITLE, null) : null;
        final CharSequence positiveButton = arguments != null ? arguments.getCharSequence(ARGUMENT_POSITIVE_BUTTON, null) : null;
        final CharSequence negativeButton = arguments != null ? arguments.getCharSequence(ARGUMENT_NEGATIVE_BUTTON, null) : null;

        // Inflating through the builder's context applies the theme from getTheme to the input
        // layout. The container is null because the AlertDialog supplies the parent.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), getTheme());
        alertDialogBuilder.setView(inflateView((LayoutInflater)alertDialogBuilder.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                null /* container */,
                savedInstanceState));

        // A null title leaves the dialog without a title.
        alertDialogBuilder.setTitle(title);

        // The argument text only decides whether each button appears; the labels themselves come
        // from string resources.
        if (positiveButton != null)
        {
            alertDialogBuilder.setPositiveButton(R.string.action_ok, mDialogInterfaceOnClickListener);
        }

        if (negativeButton != null)
        {
            alertDialogBuilder.setNegativeButton(R.string.action_cancel, mDialogInterfaceOnClickListener);
        }

        return alertDialogBuilder.create();
    }

    private View inflateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the caller attaches the view, either the AlertDialog or
        // the fragment container.
        final View editTextLayout = inflater.inflate(R.layout.fragment_dialog_edit_text,
                container, false);

        mErrorTextView = (TextView)editTextLayout.findViewById(R.id.text_view_error);
        final CharSequence error = getArguments() != null ?
                getArguments().getCharSequence(ARGUMENT_EDIT_TEXT_ERROR, null) :
                null;
        mErrorTextView.setText(error);
        // GONE collapses the error row so it takes no space when no error was passed.
        mErrorTextView.setVisibility(error != null ? View.VISIBLE : View.GONE);
        mEditText = (EditText)editTextLayout.findViewById(R.id.edit_text);
        // The view's own state saving is switched off because the text is restored just below from
        // the fragment's saved state.
        mEditText.setSaveEnabled(false);
        // Same precedence as in onCreate: saved state first, then the arguments.
        Bundle contentSource = savedInstanceState != null ?
                savedInstanceState :
                getArguments();
        mEditText.setText(contentSource != null ?
                contentSource.getCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT, null) :
                null);
        mEditText.setHint(getArguments() != null ?
                getArguments().getCharSequence(ARGUMENT_EDIT_TEXT_HINT, null) :
                null);
        // The watcher is added after setText, so restoring the text does not pass through it;
        // mEditTextValue already holds that value from onCreate.
        mEditText.addTextChangedListener(mEditTextWatcher);
        mEditText.setOnEditorActionListener(mOnEditorActionListener);
        mEditText.setInputType(getArguments() != null ?
                getArguments().getInt(ARGUMENT_EDIT_TEXT_INPUT_TYPE, InputType.TYPE_NULL) :
                InputType.TYPE_NULL);

        return editTextLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Nothing is written for a null value, so a later restore also reads null.
        if (mEditTextValue != null)
        {
            outState.putCharSequence(ARGUMENT_EDIT_TEXT_INITIAL_CONTENT, mEditTextValue);
        }
    }

    /**
     * dialog is null when this is called from the keyboard action. Without a listener the click is
     * dropped.
     */
    protected void onDialogButtonClick(DialogInterface dialog, final int whichButton)
    {
        if (mFragmentListener != null)
        {
            mFragmentListener.onEditTextDialogFragmentButtonClick(this, whichButton);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        if (mFragmentListener != null)
        {
            mFragmentListener.onEditTextDialogFragmentCancel(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // A cancelled dialog is also dismissed, so a listener can receive a cancel callback
        // followed by a dismiss callback.
        super.onDismiss(dialog);

        if (mFragmentListener != null)
        {
            mFragmentListener.onEditTextDialogFragmentDismiss(this);
        }
    }

    /**
     * Returns the text as last typed, restored or given initially; it may be null.
     */
    public CharSequence getEditTextValue()
    {
        return mEditTextValue;
    }
}
