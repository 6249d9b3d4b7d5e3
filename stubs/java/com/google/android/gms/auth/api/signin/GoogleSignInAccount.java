// Stand-in for Google Sign-In's account (see GoogleSignIn): the e-mail as a "com.google" account,
// and, when the options asked for one, the server auth code.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
