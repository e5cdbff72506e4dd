/*
 * Runs the sign-in screen: it checks an email and password form, then signs in on a background
 * task and reports the result to the hosting activity through Listener. The fragment is retained
 * across activity recreation, so the running UserSignInTask and mRetainedSavedState survive a
 * rotation while the views are rebuilt. Form text is saved in onDestroyView and restored in
 * onCreateView. Results that arrive while no activity is attached are held in mRetainedSavedState
 * and passed on in the next onAttach. A forgot-password dialog, kept as a child fragment, sends a
 * recovery request and reopens itself if the request fails.
 */
package com.tellalio.android.argus.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.RecoverPasswordRequest;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.fragments.EditTextDialogFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import junit.framework.Assert;

/**
 * Fragment that gives ability to user to authenticate with Argus server.
 * <p/>
 * Communication:
 * - Callback is used for communication
 * - Activity which attaches this fragment has to implement {@link Listener} interface
 * - Hosting activity will get notified on authentication success via {@link #mListener}
 * - Hosting activity will get notified on authentication failure via {@link #mListener}
 */
public class SignInFragment extends Fragment implements EditTextDialogFragment.Listener {
    private static final String LOG_TAG = "SignInFragment";

    /**
     * onSignInBegin is called when a task starts, with a null email in the access-token path. It
     * is later followed by success, failure or cancel, but success and failure can be held back
     * until the next onAttach.
     */
    @SuppressWarnings("unused")
    public interface Listener {
        void onSignInBegin(@NonNull SignInFragment signInFragment, String email);

        void onSignInSuccess(@NonNull SignInFragment signInFragment, @NonNull Session session, @NonNull UserProfile userProfile);

        void onSignInFailure(@NonNull SignInFragment signInFragment, String email, APIException exception);

        void onSignInCancel(@NonNull SignInFragment signInFragment, String email);
    }

    // String which is used for a tag when we create forgot password dialog
    private static final String FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG = "FORGOT PASSWORD DIALOG";

    /**
     * Non-null only while a sign-in runs; attemptSignIn returns early while it is set, so only one
     * task runs at a time. onPostExecute and onCancelled clear it, and onCreateView uses it to
     * show progress again after recreation.
     */
    private UserSignInTask mSignInTask = null;

    /**
     * Set in onAttach only when the activity implements Listener, and nulled in onDetach; results
     * that arrive while it is null are held in mRetainedSavedState instead.
     */
    private Listener mListener;

    // UI references.
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    /**
     * These view references are nulled in onDestroyView, so showProgress and the forgot-password
     * failure handler check them for null before use.
     */
    private ViewGroup mSignInFormView;
    private View mProgressView;
    private View mForgotPasswordActionView;
    /**
     * Because the instance is retained, this object outlives the views: it carries form text from
     * onDestroyView to onCreateView and keeps results that arrive while detached.
     */
    private RetainedSavedState mRetainedSavedState = new RetainedSavedState();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with mSignInTask and mRetainedSavedState, when the activity is
        // recreated; onAttach and onCreateView still run again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_sign_in, container, false);

        mSignInFormView = (ViewGroup) view.findViewById(R.id.sign_in_form);
        mProgressView = view.findViewById(R.id.progress_bar_sign_in);

        // Set up the mLogin form.
        mEmailEditText = (EditText) view.findViewById(R.id.edit_text_email);
        // The framework does not save this text; both fields are restored by hand from
        // mRetainedSavedState instead.
        mEmailEditText.setSaveEnabled(false);

        mPasswordEditText = (EditText) view.findViewById(R.id.edit_text_password);
        mPasswordEditText.setSaveEnabled(false);

        mForgotPasswordActionView = view.findViewById(R.id.action_forgot_password);
        mForgotPasswordActionView.setOnClickListener(mOnForgotPasswordActionClickListener);

        ViewUtils.setLayoutTransitionToAnimateAll(view, true);
        ViewUtils.setLayoutTransitionToAnimateAll(mSignInFormView, false);

        //Restore previous state
        if (savedInstanceState != null) {
            // A non-null bundle means the view is being recreated, so the text captured in the
            // last onDestroyView is put back.
            mPasswordEditText.setText(mRetainedSavedState.password);
            mEmailEditText.setText(mRetainedSavedState.email);

            // onAttach, which runs first, clears only loginExceptionEmail, so the exception is
            // still here. It is shown once and then cleared.
            if (mRetainedSavedState.loginException != null) {
                ExceptionHandlerResolver.resolveApiFailure(getActivity(), null, mRetainedSavedState.loginException, null);
                mRetainedSavedState.loginException = null;
            }
        } else {
            // On a fresh start both fields are set to null, which leaves them empty.
            String email = null;
            String password = null;

            mEmailEditText.setText(email);
            mPasswordEditText.setText(password);
        }

        mPasswordEditText.setOnEditorActionListener(mOnEditorActionListener);

        Button emailSignInButton = (Button) view.findViewById(R.id.action_sign_in);
        if (emailSignInButton != null) {
            emailSignInButton.setOnClickListener(mOnSignInClickListener);
        }

        // The saved copies are dropped once restored; onDestroyView fills them again next time.
        mRetainedSavedState.email = null;
        mRetainedSavedState.password = null;

        // Without animation, shows the spinner at once if a task started before recreation is
        // still running; otherwise it shows the form.
        this.showProgress(mSignInTask != null, false);

        // A forgot-password dialog brought back by the child fragment manager is pointed back at
        // this fragment, so its button clicks arrive here again.
        EditTextDialogFragment forgotPasswordDialog = (EditTextDialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);

        if (forgotPasswordDialog != null) {
            forgotPasswordDialog.setListener(this);
        }

        // if default session is not null, that user was logged in on legacy version of our app
        // try to authenticate user using access token
        Session defaultSession = SessionController.getDefaultSession();
        // Signs in with the stored access token each time the view is created while a default
        // session has a token. attemptSignIn ignores the call if a task is already running.
        if (defaultSession != null && !TextUtils.isEmpty(defaultSession.getAccessToken())) {
            attemptSignIn(false);
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        // Captures the text before the views are released; onCreateView puts it back.
        mRetainedSavedState.email = mEmailEditText.getText().toString();
        mRetainedSavedState.password = mPasswordEditText.getText().toString();

        super.onDestroyView();

        mEmailEditText = null;
        mPasswordEditText = null;
        mForgotPasswordActionView = null;
        mSignInFormView = null;
        mProgressView = null;
    }

    /**
     * Passes on results held while no listener was attached. A held session takes priority over a
     * held exception. The exception is passed on only when an email was held with it, so a
     * token-path failure, which holds a null email, is not passed to the listener here.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Listener) {
            mListener = (Listener) activity;

            if (mRetainedSavedState.session != null) {

                mListener.onSignInSuccess(this, mRetainedSavedState.session, mRetainedSavedState.userProfile);

                // Cleared so that the same success is delivered only once.
                mRetainedSavedState.session = null;
                mRetainedSavedState.userProfile = null;
            } else if (mRetainedSavedState.loginException != null && mRetainedSavedState.loginExceptionEmail != null) {

                mListener.onSignInFailure(this, mRetainedSavedState.loginExceptionEmail, mRetainedSavedState.loginException);

                // Only the email is cleared; the exception stays for onCreateView, which shows it
                // and then clears it.
                mRetainedSavedState.loginExceptionEmail = null;
            }
        } else {
            Log.w(LOG_TAG, "Attached activity does not implement API.OnLoginResponseListener!");
        }
    }

    public void onDetach() {
        super.onDetach();

        // From now until the next onAttach, task results go to mRetainedSavedState.
        mListener = null;
    }


    /**
     * A dialog found under the tag blocks a second one when the link is tapped again. The new
     * dialog is prefilled with the current email and uses the email field's hint. The child
     * fragment manager ties it to this fragment.
     */
    private void onForgotPasswordAction(View forgotPasswordActionView) {
        EditTextDialogFragment forgotPasswordDialog = (EditTextDialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);

        if (forgotPasswordDialog == null) {
            CharSequence email = mEmailEditText.getText().toString();
            CharSequence inputText = mEmailEditText.getHint();

            CharSequence title = forgotPasswordActionView.getContext().getText(R.string.dialog_sign_in_forgot_password_title);
            CharSequence okButtonText = forgotPasswordActionView.getContext().getText(R.string.action_ok);
            CharSequence cancelButtonText = forgotPasswordActionView.getContext().getText(R.string.action_cancel);

            forgotPasswordDialog = EditTextDialogFragment.newInstance(
                    email, inputText, null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, title, okButtonText, cancelButtonText);

            forgotPasswordDialog.setListener(this);
            forgotPasswordDialog.show(getChildFragmentManager(), FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);
        }
    }

    /**
     * Implementation of {@link com.tellalio.android.argus.fragments.EditTextDialogFragment.Listener} interface.
     */
    @Override
    public void onEditTextDialogFragmentDismiss(EditTextDialogFragment editTextDialogFragment) {

    }

    @Override
    public void onEditTextDialogFragmentCancel(EditTextDialogFragment editTextDialogFragment) {
    }


    @Override
    public void onEditTextDialogFragmentButtonClick(EditTextDialogFragment editTextDialogFragment, int whichButton) {
        // Only the positive button does anything. A null value becomes "", which fails the "@"
        // check and shows an error toast.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            CharSequence editTextValue = editTextDialogFragment.getEditTextValue();

            String email = editTextValue != null ? editTextValue.toString() : "";
            // Check for a valid email address
            if (isEmailValid(email)) {
                RecoverPasswordRequest recoverPasswordRequest = new RecoverPasswordRequest(email);

                // The reply comes back later through mOnForgotPasswordResponseListener, possibly
                // after the view or activity is gone, so that listener checks for this.
                API.getInstance().asyncCallRequest(recoverPasswordRequest, mOnForgotPasswordResponseListener);
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    showErrorToast(activity, activity.getText(R.string.error_invalid_email));
                }
            }
        }
    }

    /**
     * OnAPIAsyncResponse that gets notified about receiving for forgot password email.
     */
    private API.OnAPIAsyncResponse<Boolean> mOnForgotPasswordResponseListener = new API.OnAPIAsyncResponse<Boolean>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<Boolean> apiRequest, Boolean data) {
            // Any throwable from the UI work is logged rather than passed up to the API callback.
            try {
                Activity activity = getActivity();
                // The toast is shown only when ContextUtils.isAttachedToNotFinishing passes for
                // this fragment.
                if (ContextUtils.isAttachedToNotFinishing(SignInFragment.this)) {

                    showInfoToast(activity, activity.getText(R.string.toast_sign_in_forgot_password_success));
                }
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Could not call onAPIRequestSuccess()!", ex);
            }
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Boolean> apiRequest, APIException apiException) {
            try {
                Activity activity = getActivity();
                // Stops when that check fails or the view has been destroyed, since the dialog
                // needs the email field's hint.
                if (!ContextUtils.isAttachedToNotFinishing(SignInFragment.this) || mEmailEditText == null) return;

                EditTextDialogFragment forgotPasswordDialog = (EditTextDialogFragment) getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);

                // If no dialog is showing, the error is shown and the dialog reopens, prefilled
                // with the address that was sent, so the user can correct it and retry.
                if (forgotPasswordDialog == null) {
                    // The cast holds because this listener is passed only together with a
                    // RecoverPasswordRequest.
                    CharSequence email = ((RecoverPasswordRequest) apiRequest).getEmailAddress();
                    CharSequence inputText = mEmailEditText.getHint();

                    CharSequence title = activity.getText(R.string.dialog_sign_in_forgot_password_title);
                    CharSequence okButtonText = activity.getText(R.string.action_ok);
                    CharSequence cancelButtonText = activity.getText(R.string.action_cancel);

                    ExceptionHandlerResolver.resolveApiFailure(getActivity(), null, apiException, null);

                    forgotPasswordDialog = EditTextDialogFragment.newInstance(
                            email, inputText, null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, title, okButtonText, cancelButtonText);

                    forgotPasswordDialog.setListener(SignInFragment.this);
                    forgotPasswordDialog.show(getChildFragmentManager(), FRAGMENT_TAG_FORGOT_PASSWORD_DIALOG);
                }
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Could not call onAPIRequestFailure()!", ex);
            }
        }
    };


    /**
     * Attempts to sign in the account specified by the mLogin form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual mLogin attempt is made.
     */
    private void attemptSignIn() {
        // Used by the sign-in button and the keyboard action, so manual attempts are always
        // validated first.
        attemptSignIn(true);
    }

    /**
     * Attempts to sign in the account specified by the mLogin form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual mLogin attempt is made.
     *
     * @param validate validate the form and authenticate with its credentials; otherwise authenticate using the
     *                 default session's access token
     */
    private void attemptSignIn(boolean validate) {
        // Taps made while a task is running are ignored instead of starting a second request.
        if (mSignInTask != null) {
            return;
        }

        // Store values at the time of the mLogin attempt.
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        if (validate) {
            boolean validated = validateForm(email, password);

            if (!validated) {
                return;
            }

            mSignInTask = new UserSignInTask(email, password);
        } else {
            Session session = SessionController.getDefaultSession();

            // Checked again so that any caller passing false without a usable token starts
            // nothing.
            if (session == null || TextUtils.isEmpty(session.getAccessToken())) {
                return;
            }

            Log.d(LOG_TAG, "Access token picked up from legacy version of the app - attempting to log user in automatically");

            mSignInTask = new UserSignInTask(session.getAccessToken());
        }
        // onPostExecute runs later on the main thread, so onSignInBegin below always reaches the
        // listener before the result does.
        mSignInTask.execute(new Void[0]);
        showProgress(true, true);

        if (mListener != null) {
            mListener.onSignInBegin(this, email);
        }
    }

    /**
     * The password is checked first and the email second, so when both fail the email message and
     * focus replace the password ones. Only one toast appears. Example: email "" and password ""
     * show error_field_required and focus the email field.
     */
    private boolean validateForm(String email, String password) {
        boolean success = true;
        CharSequence errorMessage = null;
        View focusView = null;

        // Check for a valid password.
        if (!isPasswordValid(password)) {
            errorMessage = getText(R.string.error_invalid_password);
            focusView = mPasswordEditText;
            success = false;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            errorMessage = getText(R.string.error_field_required);
            focusView = mEmailEditText;
            success = false;
        } else {
            if (!isEmailValid(email)) {
                errorMessage = getText(R.string.error_invalid_email);
                focusView = mEmailEditText;
                success = false;
            }
        }

        if (errorMessage != null) {
            showErrorToast(getActivity(), errorMessage);
        }

        if (!success && focusView != null) {
            // There was an error; don't attempt mLogin and focus the
            // form field with an error.
            focusView.requestFocus();
        }

        return success;
    }

    private void showInfoToast(Context context, CharSequence infoMessage) {
        if (context != null && infoMessage != null) {
            ToastUtils.makeInfoToast(context, infoMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void showErrorToast(Context context, CharSequence errorMessage) {
        if (context != null && errorMessage != null) {
            ToastUtils.makeErrorToast(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only looks for an "@": "a@" passes and "abc" fails. Callers pass non-null strings.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Any non-empty password passes, including one made only of spaces.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    /**
     * Implementation of OnEditorActionListener which listens for pressed enter key on password field
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            boolean keyEventHandled = false;

            // && binds tighter than ||, so key-down plus Enter is one case. A null key event
            // counts as well, as do the custom action id and IME_ACTION_DONE. Returning true
            // consumes the event.
            if (id == R.id.action_sign_in || id == EditorInfo.IME_ACTION_DONE || keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                attemptSignIn();

                keyEventHandled = true;
            }

            return keyEventHandled;
        }
    };

    /**
     * Implementation of View.OnClickListener for sign in button.
     */
    private View.OnClickListener mOnSignInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            attemptSignIn();
        }
    };

    private View.OnClickListener mOnForgotPasswordActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onForgotPasswordAction(v);
        }
    };

    /**
     * Shows the progress UI and hides the mLogin form.
     */
    @SuppressWarnings("deprecation")
    public void showProgress(final boolean show, boolean animate) {
        // Does nothing once the view is destroyed; onCreateView sets the right state from
        // mSignInTask later.
        if (mSignInFormView == null || mProgressView == null) {
            return;
        }

        if (animate) {
            // Cross-fade between the form and the progress spinner.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // When hiding the form it keeps its current visibility while it fades out. When
            // showing it, it is made visible first so the fade-in can be seen. The final
            // visibility is set when the animation ends.
            mSignInFormView.setVisibility(show ? mSignInFormView.getVisibility() : View.VISIBLE);
            mSignInFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // By the time the animation ends the view may already be destroyed or the
                    // fragment detached.
                    if (mSignInFormView != null && !isDetached()) {
                        mSignInFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            });

            // The spinner is made visible before it fades in; when hiding, it stays until the fade
            // ends and is then set to GONE.
            mProgressView.setVisibility(show ? View.VISIBLE : mProgressView.getVisibility());
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mProgressView != null && !isDetached()) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } else {
            // Without animation the form becomes INVISIBLE, which keeps its layout space, and the
            // spinner becomes GONE.
            mSignInFormView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            mSignInFormView.setAlpha(show ? 0 : 1);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setAlpha(show ? 1 : 0);
        }
    }

    /**
     * Chooses which branch doInBackground takes.
     */
    private enum AuthenticateBy {
        CREDENTIALS,
        TOKEN
    }

    /**
     * Represents an asynchronous mLogin task.
     */
    protected class UserSignInTask extends AsyncTask<Void, Void, Object> {

        /**
         * In token mode mEmail and mPassword are null, so failure and cancel callbacks then report
         * a null email.
         */
        private final String mEmail;
        private final String mPassword;
        private final String mAccessToken;
        private final AuthenticateBy mAuthenticateBy;

        UserSignInTask(String email, String password) {
            mEmail = email;
            mPassword = password;
            mAccessToken = null;
            mAuthenticateBy = AuthenticateBy.CREDENTIALS;
        }

        public UserSignInTask(String accessToken) {
            mEmail = null;
            mPassword = null;
            mAccessToken = accessToken;
            mAuthenticateBy = AuthenticateBy.TOKEN;
        }

        @Override
        protected
        @NonNull
        Object doInBackground(Void... params) {
            // Catches every throwable and wraps non-API ones in APIException, so for both modes
            // the result is either a Pair<Session, UserProfile> or an APIException.
            Object result;
            try {
                API api = API.getInstance();

                Session session;

                switch (mAuthenticateBy) {
                    case CREDENTIALS:
                        SignRequest signRequest = new SignRequest(mEmail, mPassword, SignRequest.Mode.IN);
                        session = api.callRequest(signRequest);
                        if (session == null) {
                            // Caught below and wrapped in an APIException, so a null session is
                            // reported as a failure.
                            throw new NullPointerException("Session cannot be null!");
                        }
                        break;
                    case TOKEN:
                        // Token mode uses the stored default session as it is; the profile request
                        // that follows is what tests it against the server.
                        session = SessionController.getDefaultSession();
                        break;
                    default:
                        return null;
                }

                UserProfileRequest userProfileRequest = new UserProfileRequest(session);

                UserProfile userProfile = api.callRequest(userProfileRequest);

                if (userProfile == null) {
                    throw new NullPointerException("UserProfile cannot be null!");
                }

                if (mAuthenticateBy == AuthenticateBy.TOKEN) {
                    // Replaces the session with one built from the profile's id and the same
                    // access token.
                    session = new Session(userProfile.getId(), session.getAccessToken());
                }

                result = new Pair<>(session, userProfile);

            } catch (APIException apiException) {
                result = apiException;
            } catch (Throwable throwable) {
                result = new APIException(throwable);
            }

            return result;
        }

        @Override
        protected void onPostExecute(@NonNull Object result) {
            // Runs on the main thread. Clearing the task first lets a listener start a new attempt
            // from inside its callback.
            mSignInTask = null;
            showProgress(false, true);

            if (result instanceof APIException) {
                this.handleApiError((APIException) result);
            } else if (result instanceof Pair<?, ?>) {
                @SuppressWarnings("unchecked")
                Pair<Session, UserProfile> resultAsPair = (Pair<Session, UserProfile>) result;

                this.handleSuccessfulSignIn(resultAsPair);
            } else {
                // Any other result, such as null, fails the assertion and throws
                // AssertionFailedError.
                Assert.assertTrue("Unexpected type of returned object!", false);
            }
        }

        /**
         * With no listener attached, the result is held so that onAttach can deliver it.
         */
        private void handleSuccessfulSignIn(@NonNull Pair<Session, UserProfile> userData) {
            if (mListener != null) {
                mListener.onSignInSuccess(SignInFragment.this, userData.first, userData.second);
            } else {
                mRetainedSavedState.session = userData.first;
                mRetainedSavedState.userProfile = userData.second;
            }
        }

        /**
         * The error is also shown through the resolver whenever ContextUtils.isNotFinishing
         * accepts the current activity, which is null while detached.
         */
        private void handleApiError(@NonNull APIException apiException) {
            // Notify on mLogin failure, either by listener or retain the exception so it can be handled on next onAttach()
            if (mListener != null) {
                mListener.onSignInFailure(SignInFragment.this, mEmail, apiException);
            } else {
                mRetainedSavedState.loginExceptionEmail = mEmail;
                mRetainedSavedState.loginException = apiException;
            }

            Activity activity = getActivity();
            if (ContextUtils.isNotFinishing(activity)) {
                ExceptionHandlerResolver.resolveApiFailure(getActivity(), null, apiException, null);
            }

        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute for a cancelled task and resets the UI the same way.
            // The cancel is reported only if a listener is attached; it is not held.
            mSignInTask = null;
            showProgress(false, true);

            if (mListener != null) {
                mListener.onSignInCancel(SignInFragment.this, mEmail);
            }
        }
    }

    /**
     * Written and read only on the main thread, in lifecycle methods and task callbacks; each
     * result field is cleared once it has been delivered.
     */
    private static class RetainedSavedState {

        public String email;
        public String password;
        public APIException loginException;
        public String loginExceptionEmail;
        public Session session;
        public UserProfile userProfile;
    }
}
