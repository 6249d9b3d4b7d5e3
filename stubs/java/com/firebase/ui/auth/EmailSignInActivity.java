// Stand-in for FirebaseUI Auth's sign-in screens (not served here): a plain screen that takes an
// e-mail (and an optional name), signs that account in with the FirebaseAuth stand-in and returns
// RESULT_OK to the caller's onActivityResult. Back returns RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class EmailSignInActivity extends Activity {
    private EditText emailField;
    private EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(AuthUI.EXTRA_THEME, 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(AuthUI.EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }

        emailField = new EditText(this);
        emailField.setHint("E-mail");
        emailField.setContentDescription("E-mail");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailField);

        nameField = new EditText(this);
        nameField.setHint("Name (optional)");
        nameField.setContentDescription("Name");
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(nameField);

        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setContentDescription("Sign in");
        signInButton.setOnClickListener(v -> onSignInClicked());
        layout.addView(signInButton);

        String tosUrl = getIntent().getStringExtra(AuthUI.EXTRA_TOS_URL);
        String privacyUrl = getIntent().getStringExtra(AuthUI.EXTRA_PRIVACY_URL);
        if (tosUrl != null && privacyUrl != null) {
            TextView terms = new TextView(this);
            terms.setAutoLinkMask(Linkify.WEB_URLS);
            terms.setText("Terms of service: " + tosUrl + "\nPrivacy policy: " + privacyUrl);
            layout.addView(terms);
        }

        setContentView(layout);
    }

    private void onSignInClicked() {
        String email = emailField.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError("Enter a valid e-mail address");
            return;
        }
        FirebaseAuth.getInstance().signInWithEmail(email, nameField.getText().toString());
        // RESULT_OK is set with no data intent, unlike FirebaseUI, which attaches the sign-in
        // response to the result it returns.
        setResult(RESULT_OK);
        finish();
    }
}
