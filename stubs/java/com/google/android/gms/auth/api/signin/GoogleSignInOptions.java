// Stand-in for Google Sign-In's options (see GoogleSignIn): the scopes asked for and whether a
// server auth code is wanted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the requested scopes and the server client id. DEFAULT_SIGN_IN asks for no scopes here,
 * whereas the library's default also requests the user's ID and basic profile.
 */
public class GoogleSignInOptions {
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_AUTH_CODE = "server_auth_code";

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new HashSet<>(), null);

    final Set<String> scopes;
    final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private final Set<String> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new HashSet<>(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.getScopeUri());
            for (Scope other : more)
                scopes.add(other.getScopeUri());
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId);
        }
    }
}
