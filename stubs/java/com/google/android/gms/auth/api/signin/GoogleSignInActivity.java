// Stand-in for Google Sign-In's account screen (see GoogleSignIn): takes a Google account's e-mail,
// grants the scopes asked for and returns the account to the caller's onActivityResult. Back returns
// RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Takes a typed e-mail address and returns it as the signed-in account. Any well-formed address is
 * accepted and granted every requested scope, with no password, no check that the account exists
 * and no consent step, unlike Google's real sign-in flow.
 */
public class GoogleSignInActivity extends Activity {
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        emailField = new EditText(this);
        emailField.setHint("Google account");
        emailField.setContentDescription("Google account");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailField);

        Button signInButton = new Button(this);
        signInButton.setText("Allow");
        signInButton.setContentDescription("Allow");
        signInButton.setOnClickListener(v -> onAllowClicked());
        layout.addView(signInButton);

        setContentView(layout);
    }

    private void onAllowClicked() {
        String email = emailField.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError("Enter a valid e-mail address");
            return;
        }
        String[] scopes = getIntent().getStringArrayExtra(GoogleSignInOptions.EXTRA_SCOPES);
        GoogleSignIn.remember(this, email, new HashSet<>(Arrays.asList(scopes)));
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email).putExtra(GoogleSignInOptions.EXTRA_AUTH_CODE,
                getIntent().getBooleanExtra(GoogleSignInOptions.EXTRA_AUTH_CODE, false)));
        finish();
    }
}
