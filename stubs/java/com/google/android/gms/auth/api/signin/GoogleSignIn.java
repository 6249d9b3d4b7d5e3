// Stand-in for Google Sign-In (play-services-auth needs Google Play services, which this host
// lacks): accounts signed in on the stand-in screen (GoogleSignInActivity) are kept in the
// stand-in's own preferences, with the scopes they granted; the server auth code is
// "stub-authcode:<email>", which the signalling-server stand-in exchanges for Drive tokens.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String EXTRA_EMAIL = "email";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    /** The account the stand-in screen returned; cancelled when it returned none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null)
            return Tasks.forException(new ApiException(new Status(12501))); // SIGN_IN_CANCELLED
        return Tasks.forResult(account(email, data.getBooleanExtra(GoogleSignInOptions.EXTRA_AUTH_CODE, false)));
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_signin_stub", Context.MODE_PRIVATE);
    }

    /** Remembers the account and the scopes it granted, for silent sign-in and tokens. */
    static void remember(Context context, String email, Set<String> scopes) {
        Set<String> granted = new HashSet<>(store(context).getStringSet(email, new HashSet<>()));
        granted.addAll(scopes);
        store(context).edit().putString("account", email).putStringSet(email, granted).apply();
    }

    /** Signs in the remembered account when it granted every scope asked for; else SIGN_IN_REQUIRED. */
    static Task<GoogleSignInAccount> silentSignIn(Context context, GoogleSignInOptions options) {
        String email = store(context).getString("account", null);
        if (email == null || !store(context).getStringSet(email, new HashSet<>()).containsAll(options.scopes))
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        return Tasks.forResult(account(email, options.serverClientId != null));
    }

    private static GoogleSignInAccount account(String email, boolean authCode) {
        return new GoogleSignInAccount(email, authCode ? "stub-authcode:" + email : null);
    }
}
