package com.tellalio.android.argus.api;

import android.net.Uri;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.stubs.server.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Runs the backend stand-in for one test and points the app's API at it, as the secret settings
 * screen does; afterwards the API goes back to BuildConfig.API_SERVER.
 */
public class StandInBackend extends ExternalResource {

    private BackendServer mServer;

    @Override
    protected void before() throws IOException {
        mServer = BackendServer.start(0);
        pointApiAt(Uri.parse(mServer.baseUri()));
    }

    @Override
    protected void after() {
        pointApiAt(null);
        mServer.stop();
    }

    /** The running stand-in, for a test's own calls such as setPremium. */
    public BackendServer server() {
        return mServer;
    }

    /** Signs up a new account as SignUpFragment does and returns its session. */
    public Session signUp(String email, String password) throws APIException {
        return API.getInstance().callRequest(new SignRequest(email, password, SignRequest.Mode.UP));
    }

    /** Makes the account premium on the stand-in, as a purchase would. */
    public void setPremium(String email, boolean premium) {
        mServer.setPremium(email, premium);
    }

    /** What SecretSettingsActivity does with a chosen server; null restores the default. */
    public static void pointApiAt(Uri server) {
        SecretSettingsPreferences preferences = SecretSettingsPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setServerUri(server);
        API.getInstance().setServerUri(preferences.getServerUri());
    }
}
