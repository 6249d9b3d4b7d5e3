// Stand-in for Google Sign-In's client (see GoogleSignIn): silent sign-in of the remembered
// account, or the intent of the stand-in sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.silentSignIn(context, options);
    }

    public Intent getSignInIntent() {
        return new Intent(context, GoogleSignInActivity.class)
                .putExtra(GoogleSignInOptions.EXTRA_SCOPES, options.scopes.toArray(new String[0]))
                .putExtra(GoogleSignInOptions.EXTRA_AUTH_CODE, options.serverClientId != null);
    }
}
