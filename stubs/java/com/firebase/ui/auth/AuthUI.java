// Stand-in for FirebaseUI Auth's AuthUI (not served here): its sign-in intent opens the plain
// stand-in screen EmailSignInActivity, which signs in the e-mail typed there; signOut signs out
// of the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    static final String EXTRA_LOGO = "com.firebase.ui.auth.logo";
    static final String EXTRA_THEME = "com.firebase.ui.auth.theme";
    static final String EXTRA_TOS_URL = "com.firebase.ui.auth.tos_url";
    static final String EXTRA_PRIVACY_URL = "com.firebase.ui.auth.privacy_url";

    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * The task returned here is already complete. The library's task completes later, once it has
     * also signed out of the identity providers.
     */
    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** A sign-in provider; the stand-in screen offers e-mail sign-in whichever are chosen. */
    public static class IdpConfig {
        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class FacebookBuilder {
            public IdpConfig build() {
                return new IdpConfig("facebook.com");
            }
        }
    }

    public class SignInIntentBuilder {
        private int logo;
        private int theme;
        private String tosUrl;
        private String privacyPolicyUrl;

        /**
         * The providers are ignored here. The library builds its sign-in screens from them.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            // No FirebaseApp here to hold the context, so the application's own is used.
            Context context = ActivityThread.currentApplication();
            return new Intent(context, EmailSignInActivity.class)
                    .putExtra(EXTRA_LOGO, logo)
                    .putExtra(EXTRA_THEME, theme)
                    .putExtra(EXTRA_TOS_URL, tosUrl)
                    .putExtra(EXTRA_PRIVACY_URL, privacyPolicyUrl);
        }
    }
}
