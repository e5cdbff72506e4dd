/*
 * Builds its form in code: a label, a URI field prefilled from SecretSettingsPreferences, a save
 * button and a restore-default button. Both buttons go through setServerUri, which stores the
 * choice, reads back the effective server and applies it to the API singleton. It then reports
 * that server in a toast and closes the screen. start() uses the application context, so it can be
 * called without an activity at hand.
 */
package com.tellalio.android.argus.secret_settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ToastUtils;

/**
 * Hidden developer screen that sets the backend server the app talks to.
 */
public class SecretSettingsActivity extends AppCompatActivity {

    private EditText mServerUriEditText;

    public static void start() {
        Context context = ApplicationContextProvider.getApplicationContext();
        Intent intent = new Intent(context, SecretSettingsActivity.class);
        // The application context is not an activity, so the new-task flag is required to start
        // one from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.secret_settings_title);

        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px on every side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(this);
        label.setText(R.string.secret_settings_server_uri);
        layout.addView(label);

        mServerUriEditText = new EditText(this);
        // The field needs an id for the framework to save and restore its typed text when the
        // activity is recreated.
        mServerUriEditText.setId(R.id.edit_text_secret_settings_server_uri);
        mServerUriEditText.setSingleLine(true);
        mServerUriEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The field is prefilled only on first creation. After recreation, the restored text the
        // user typed is kept rather than overwritten by the stored value.
        if (savedInstanceState == null) {
            mServerUriEditText.setText(SecretSettingsPreferences.getInstance(this).getServerUri().toString());
        }
        layout.addView(mServerUriEditText);

        Button saveButton = new Button(this);
        saveButton.setId(R.id.action_secret_settings_save);
        saveButton.setText(R.string.action_ok);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mServerUriEditText.getText().toString().trim();
                Uri serverUri = Uri.parse(text.endsWith("/") ? text : text + "/");
                String scheme = serverUri.getScheme();
                // Only http or https with a host is accepted. "localhost:8080/" parses with scheme
                // "localhost" and no host, and empty input becomes "/" with no scheme; both are
                // rejected with an error toast, and nothing is stored.
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && serverUri.getHost() != null) {
                    setServerUri(serverUri);
                } else {
                    ToastUtils.makeErrorToast(SecretSettingsActivity.this, getText(R.string.secret_settings_invalid_server), Toast.LENGTH_LONG).show();
                }
            }
        });
        layout.addView(saveButton);

        Button defaultButton = new Button(this);
        defaultButton.setId(R.id.action_secret_settings_use_default);
        defaultButton.setText(R.string.secret_settings_use_default);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null removes the stored value, so getServerUri falls back to the build's default
                // server.
                setServerUri(null);
            }
        });
        layout.addView(defaultButton);

        setContentView(layout);
    }

    private void setServerUri(Uri serverUri) {
        SecretSettingsPreferences preferences = SecretSettingsPreferences.getInstance(this);
        preferences.setServerUri(serverUri);
        // The server is read back instead of using the argument, so the "use default" path applies
        // the real fallback URI rather than null.
        Uri server = preferences.getServerUri();
        // The running API instance switches servers at once, without an app restart.
        API.getInstance().setServerUri(server);
        ToastUtils.makeInfoToast(this, getString(R.string.secret_settings_server_changed, server), Toast.LENGTH_LONG).show();
        finish();
    }
}
