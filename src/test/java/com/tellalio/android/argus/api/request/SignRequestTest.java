package com.tellalio.android.argus.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Sign-up and sign-in as SignUpFragment and SignInFragment run them: a session from SignRequest,
 * then the profile with UserProfileRequest(session).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignRequestTest {

    private static final String EMAIL = "ada@example.com";

    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    @Test
    public void signUpThenSignInGiveSessionsOfTheSameAccount() throws APIException {
        API api = API.getInstance();
        // Sign-up returns a usable session at once, so no sign-in is needed before fetching the
        // profile.
        Session signedUp = api.callRequest(new SignRequest(EMAIL, "secret", SignRequest.Mode.UP));
        UserProfile profile = api.callRequest(new UserProfileRequest(signedUp));
        assertEquals(signedUp.getUserId(), profile.getId());
        assertEquals(EMAIL, profile.getEmail());

        Session signedIn = api.callRequest(new SignRequest(EMAIL, "secret", SignRequest.Mode.IN));
        assertEquals(signedUp.getUserId(), signedIn.getUserId());
        // Each sign-in issues a new token while the user id stays the same.
        assertNotEquals(signedUp.getAccessToken(), signedIn.getAccessToken());
        assertEquals(signedUp.getUserId(), api.callRequest(new UserProfileRequest(signedIn)).getId());
    }

    @Test
    public void refusedSignInsAndSignUpsCarryTheServersCode() throws APIException {
        // The account must exist first, so the second UP below conflicts with 409; a wrong
        // password and an unknown address both answer 401.
        mBackend.signUp(EMAIL, "secret");
        assertRefused(401, new SignRequest(EMAIL, "wrong", SignRequest.Mode.IN));
        assertRefused(401, new SignRequest("nobody@example.com", "secret", SignRequest.Mode.IN));
        assertRefused(409, new SignRequest(EMAIL, "other", SignRequest.Mode.UP));
        // An address without an at sign is refused as a bad request, 400.
        assertRefused(400, new SignRequest("no-address", "secret", SignRequest.Mode.UP));
        // A made-up token is refused with 401 on the profile request as well.
        assertRefused(401, new UserProfileRequest(new Session("u1", "not-a-token")));
    }

    /**
     * Fails if the request succeeds; an APIException that is not an APIServerException propagates
     * and fails the test too.
     */
    private static void assertRefused(int code, APIRequest<?> request) throws APIException {
        try {
            API.getInstance().callRequest(request);
            fail("Expected HTTP " + code);
        } catch (APIServerException e) {
            assertEquals(code, e.getCode());
        }
    }
}
