/*
 * Runs the sign-up form: it validates the email and password fields, then runs a background task
 * that signs up and loads the new user's profile, and reports the result to the hosting activity
 * through Listener. Because the fragment instance is retained, the running task, the form text and
 * any result that arrives while no activity is attached all live on in fields across activity
 * recreation. onDestroyView saves the form text into RetainedSavedState and onCreateView puts it
 * back. onAttach replays a stored success or failure to the new Listener. mSignUpTask acts as the
 * single-attempt guard: attemptSignUp sets it and the task's onPostExecute or onCancelled clears
 * it.
 */
package com.tellalio.android.argus.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;

import junit.framework.Assert;

public class SignUpFragment extends Fragment {
    private static final String LOG_TAG = "SignUpFragment";

    /**
     * Set only when the attached activity implements Listener and cleared in onDetach, so every
     * call site checks it for null; results that arrive while it is null are kept in
     * mRetainedSavedState instead.
     */
    private Listener mListener;

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mRepeatPasswordEditText;

    private View.OnClickListener mOnSignUpClickListener;
    private View.OnClickListener mOnDisclaimerClickListener;
    private TextView.OnEditorActionListener mOnPasswordEditorActionListener;

    private View mProgressView;
    private ViewGroup mSignUpFormView;

    /**
     * Non-null exactly while a sign-up task is running; attemptSignUp returns early while it is
     * set, and onCreateView uses it to decide whether the spinner should be showing.
     */
    private UserSignUpTask mSignUpTask = null;

    /**
     * Kept alive by setRetainInstance, so it carries data across activity recreation: the form
     * text between onDestroyView and onCreateView, and a task result that arrived while no
     * listener was attached.
     */
    private RetainedSavedState mRetainedSavedState = new RetainedSavedState();


    /**
     * Sign Up Listener that is called from within the UserSignUpTask to communicate task result back to the
     * listener implementation (usually an activity).
     */
    public interface Listener {
        /**
         * Called from attemptSignUp right after the task has started and the spinner is shown.
         */
        void onSignUpBegin(SignUpFragment fragment, String email);
        /**
         * Called from onPostExecute, or later from onAttach when the result arrived while
         * detached; userProfile belongs to the given session.
         */
        void onSignUpSuccess(SignUpFragment fragment, Session session, UserProfile userProfile);
        void onSignUpFailure(SignUpFragment fragment, String email, APIException ex);
        /**
         * Called from the task's onCancelled; unlike success and failure, a cancel while detached
         * is not stored for replay.
         */
        void onSignUpCancel(SignUpFragment fragment, String email);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance when the activity is recreated, so the running UserSignUpTask still
        // posts its result to this fragment and the fields below survive.
        setRetainInstance(true);

        mOnPasswordEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // A null key event counts as a submit for any action id, as does the custom
                // sign-up action, the IME Done action or an Enter key press; returning true
                // consumes the event so the keyboard does not also act on it.
                if (id == R.id.action_sign_up || id == EditorInfo.IME_ACTION_DONE || keyEvent == null ||
                    (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    attemptSignUp();
                    return true;
                }
                return false;
            }
        };

        mOnSignUpClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        };

        mOnDisclaimerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisclaimerClick(v);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_sign_up, container, false);

        mEmailEditText = (EditText) view.findViewById(R.id.edit_text_email);
        mEmailEditText.setSaveEnabled(false); // Saving is handled through mRetainedSavedState field holding the email to facilitate caching
        mPasswordEditText = (EditText) view.findViewById(R.id.edit_text_password);
        mPasswordEditText.setSaveEnabled(false); // Saving is handled through mRetainedSavedState field holding the password to facilitate caching
        mRepeatPasswordEditText = (EditText) view.findViewById(R.id.edit_text_repeat_password);
        mRepeatPasswordEditText.setSaveEnabled(false); // Saving is handled through mRetainedSavedState field holding the password to facilitate caching

        mSignUpFormView = (ViewGroup) view.findViewById(R.id.sign_up_form);
        mProgressView = view.findViewById(R.id.progress_bar_sign_up);

        View disclaimer = view.findViewById(R.id.action_show_disclaimer);
        if (disclaimer != null) {
            disclaimer.setOnClickListener(mOnDisclaimerClickListener);
        }

        // Restore non-view-based state if exists
        if (savedInstanceState != null) {
            // The edit texts have saving disabled, so their text after recreation comes only from
            // what onDestroyView stored here.
            mPasswordEditText.setText(mRetainedSavedState.password);
            mRepeatPasswordEditText.setText(mRetainedSavedState.repeatPassword);
            mEmailEditText.setText(mRetainedSavedState.email);
            if (mRetainedSavedState.loginException != null) {
                // onAttach runs earlier and hands a stored failure, together with its email, to a
                // Listener and clears it, so this branch shows an exception still left after that;
                // it is cleared so the toast is not repeated on the next view creation.
                showErrorToast(getActivity(), mRetainedSavedState.loginException.getMessage());
                mRetainedSavedState.loginException = null;
            }
        }

        // Only the last field submits from the keyboard; the email and password fields keep their
        // default IME behaviour.
        mRepeatPasswordEditText.setOnEditorActionListener(mOnPasswordEditorActionListener);


        ViewUtils.setLayoutTransitionToAnimateAll(view, true);
        ViewUtils.setLayoutTransitionToAnimateAll(mSignUpFormView, false);
        View emailSignInButton = view.findViewById(R.id.action_sign_up);
        if (emailSignInButton != null) {
            emailSignInButton.setOnClickListener(mOnSignUpClickListener);
        }

        // Saved state is no longer relevant
        mRetainedSavedState.email = null;
        // Cleared even when savedInstanceState is null, so stale text from an earlier view never
        // leaks into a fresh form; onDestroyView refills these fields the next time the view is
        // torn down.
        mRetainedSavedState.password = null;
        mRetainedSavedState.repeatPassword = null;

        // Not animated, because the view is only being built; a task that kept running across
        // recreation brings the spinner back straight away.
        showProgress(mSignUpTask != null, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Read before the edit texts are nulled below, so the entered text survives until
        // onCreateView restores it.
        mRetainedSavedState.email = mEmailEditText.getText().toString();
        mRetainedSavedState.password = mPasswordEditText.getText().toString();
        mRetainedSavedState.repeatPassword = mRepeatPasswordEditText.getText().toString();

        super.onDestroyView();

        mEmailEditText = null;
        mPasswordEditText = null;
        mRepeatPasswordEditText = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Listener) {
            mListener = (Listener) activity;

            // A stored success wins over a stored failure, and only one of them is delivered per
            // attach; the values are then dropped so a later reattach does not deliver them again.
            if (mRetainedSavedState.session != null) {
                mListener.onSignUpSuccess(this, mRetainedSavedState.session, mRetainedSavedState.userProfile);
                // Nullify values so the listener does not get a repetitive call
                mRetainedSavedState.session = null;
                mRetainedSavedState.userProfile = null;
            } else if (mRetainedSavedState.loginException != null && mRetainedSavedState.loginExceptionEmail != null) {
                mListener.onSignUpFailure(this, mRetainedSavedState.loginExceptionEmail, mRetainedSavedState.loginException);
                // Nullify values so the listener does not get a repetitive call
                mRetainedSavedState.loginException = null;
                mRetainedSavedState.loginExceptionEmail = null;
            }
        } else {
            Log.w(LOG_TAG, "Attached activity does not implement API.OnLoginResponseListener!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }


    /**
     * Attempts to sign up the account specified by the form. If there are form errors
     * (invalid email, missing fields, etc.), the errors are presented and no actual
     * user login attempt is made.
     */
    public void attemptSignUp() {
        // Only one attempt at a time: a second tap while the task runs does nothing.
        if (mSignUpTask != null) {
            return;
        }

        CharSequence error = null;
        // Reads the edit texts directly, so this must only run while the view exists;
        // onDestroyView sets them to null.
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String repeatPassword = mRepeatPasswordEditText.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a non-empty, valid password.
        if (TextUtils.isEmpty(password)) {
            error = getText(R.string.error_field_required);
            focusView = mPasswordEditText;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            error = getText(R.string.error_invalid_password);
            focusView = mPasswordEditText;
            cancel = true;
        } else if (!repeatPassword.equals(password)) {
            error = getText(R.string.error_repeat_password_does_not_match_password);
            focusView = mRepeatPasswordEditText;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            error = getText(R.string.error_field_required);
            focusView = mEmailEditText;
            cancel = true;
        } else if (!isEmailValid(email)) {
            error = getText(R.string.error_invalid_email);
            focusView = mEmailEditText;
            cancel = true;
        }

        if (error != null) {
            showErrorToast(getActivity(), error);
        }
        if (cancel) {
            // There was an error; don't attempt sign up and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user sign up attempt.
            mSignUpTask = new UserSignUpTask(email, password);
            // The spinner is shown and the listener told only after the task is created, so
            // mSignUpTask already blocks repeat attempts when onSignUpBegin runs.
            mSignUpTask.execute();
            showProgress(true, true);
            if (mListener != null)
                mListener.onSignUpBegin(this, email);
        }
    }

    private void onDisclaimerClick(View actionView) {
        FullScreenWebViewActivity.start(BuildConfig.TERMS_OF_USE_ADDRESS, false);
    }


    private void showErrorToast(Context context, CharSequence errorMessage) {
        // getActivity() returns null once the fragment is detached, and then no toast is shown.
        if (context != null && errorMessage != null)
            ToastUtils.makeErrorToast(context, errorMessage, Toast.LENGTH_LONG).show();
    }


    private boolean isEmailValid(String email) {
        // Only the presence of an "@" is checked: "a@b" passes, "ab" fails.
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Any password of at least one character is accepted.
        return password.length() > 0;
    }


    /**
     * Shows the progress UI and hides the sign up form.
     */
    public void showProgress(final boolean show, boolean animated) {
        try {
            if (mSignUpFormView != null && mProgressView != null) {
                final Activity activity = getActivity();
                // Animation is skipped when the activity is finishing, because the activity's
                // resources are read below only in the animated case.
                animated = animated && ContextUtils.isNotFinishing(activity);

                if (animated) {
                    final int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

                    // A form that is about to fade in is made visible first; when hiding, its
                    // visibility is left as it is until the fade-out ends.
                    mSignUpFormView.setVisibility(show ? mSignUpFormView.getVisibility() : View.VISIBLE);
                    mSignUpFormView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Sets the final state once the fade ends. The form becomes
                                // INVISIBLE and so keeps its layout space, while the spinner below
                                // becomes GONE when hidden.
                                mSignUpFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                            }
                        });

                    mProgressView.setVisibility(show ? View.VISIBLE : mProgressView.getVisibility());
                    mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                            }
                        });
                } else {
                    mSignUpFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                    mSignUpFormView.setAlpha(show ? 0 : 1);

                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    mProgressView.setAlpha(show ? 1 : 0);
                }
            }
        } catch (Throwable ex) {
            // Any failure while switching views is only logged, so a spinner problem never stops
            // sign-up from going ahead.
            Log.e(LOG_TAG, "Could not show progress!", ex);
        }
    }

    /**
     * A null field means nothing is pending. session and userProfile are always set and cleared
     * together, as are loginException and loginExceptionEmail.
     */
    private static class RetainedSavedState {
        public String email;
        public String password;
        public String repeatPassword;

        public Session session;
        public UserProfile userProfile;

        public APIException loginException;
        public String loginExceptionEmail;
    }

    /**
     * The result is either a Pair of session and profile or an APIException, never null: every
     * path through doInBackground returns one of them.
     */
    protected class UserSignUpTask extends AsyncTask<Void, Void, /* expecting traditional APIException or Pair<Session, UserProfile> status */ Object> {
        private final String mEmail;
        private final String mPassword;

        UserSignUpTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @NonNull
        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Perform sign-up to get session
                API api = API.getInstance();

                Session session = api.callRequest(new SignRequest(mEmail, mPassword, SignRequest.Mode.UP));
                // A null session becomes a NullPointerException, which the Throwable catch below
                // wraps into an APIException, so callers see it as an ordinary failure.
                if (session == null)
                    throw new NullPointerException("Session cannot be null!");

                // Load user profile information for the newly created session
                UserProfile userProfile = api.callRequest(new UserProfileRequest(session));
                if (userProfile == null)
                    throw new NullPointerException("UserProfile cannot be null!");

                return new Pair<>(session, userProfile);
            } catch (APIException ex) {
                return ex;
            } catch (Throwable ex) {
                // Wraps anything that is not an APIException so that onPostExecute only has to
                // handle the two result types.
                return new APIException(ex);
            }
        }

        @Override
        protected void onPostExecute(@NonNull Object signUpResultParameter) {
            // The guard is cleared and the form restored before the listener is called, so a
            // listener may start a new attempt at once.
            mSignUpTask = null;
            showProgress(false, true);

            if (signUpResultParameter instanceof APIException) {
                if (mListener != null) {
                    mListener.onSignUpFailure(SignUpFragment.this, mEmail, (APIException)signUpResultParameter);
                } else {
                    // Save error to retained state so it can be passed to a listener on reattach
                    mRetainedSavedState.loginExceptionEmail = mEmail;
                    mRetainedSavedState.loginException = (APIException)signUpResultParameter;
                }
                Activity activity = getActivity();
                // While detached, getActivity() is null and no toast is shown; the stored
                // exception can then be shown by onCreateView.
                if (ContextUtils.isNotFinishing(activity))
                    showErrorToast(activity, ((APIException)signUpResultParameter).getMessage());
            } else if (signUpResultParameter instanceof Pair) {
                @SuppressWarnings("unchecked") Pair<Session, UserProfile> sessionAndProfilePair = (Pair<Session, UserProfile>) signUpResultParameter;
                if (mListener != null) {
                    mListener.onSignUpSuccess(SignUpFragment.this, sessionAndProfilePair.first, sessionAndProfilePair.second);
                } else {
                    // Save sign up result to retained state so it can be passed to a listener on reattach
                    mRetainedSavedState.session = sessionAndProfilePair.first;
                    mRetainedSavedState.userProfile = sessionAndProfilePair.second;
                }
            } else {
                // doInBackground returns only the two handled types, so reaching this line means
                // that contract no longer holds; the assertion throws.
                Assert.assertTrue("Unexpected type of returned object!", false);
            }
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as onPostExecute, but nothing is saved to mRetainedSavedState, so the
            // cancel reaches only a listener that is attached right now.
            mSignUpTask = null;
            showProgress(false, true);
            if (mListener != null)
                mListener.onSignUpCancel(SignUpFragment.this, mEmail);
        }
    }
}
