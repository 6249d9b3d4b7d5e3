// Stand-in for Google's on-device token service (play-services-auth-base needs Google Play
// services, which this host lacks), for the served GoogleAccountCredential: an account signed in
// through the Google Sign-In stand-in gets the access token "stub-accesstoken:<email>" for the
// scopes it granted, which the Drive stand-in (stubs.drive.DriveServer) accepts.
package com.google.android.gms.auth;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** scope is "oauth2:" followed by the scopes, whitespace-separated ("oauth2: <scope>" from the credential). */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        HashSet<String> granted = new HashSet<>(context.getSharedPreferences("google_signin_stub", Context.MODE_PRIVATE)
                .getStringSet(accountName, new HashSet<>()));
        // Any ungranted scope fails outright here, where Google's service throws
        // UserRecoverableAuthException with a consent intent.
        if (!scope.startsWith("oauth2:")
                || !Arrays.stream(scope.substring(7).split("\\s+")).filter(s -> !s.isEmpty()).allMatch(granted::contains))
            throw new GoogleAuthException("NeedPermission: " + accountName + " " + scope);
        return "stub-accesstoken:" + accountName;
    }

    /** Tokens are not cached here, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}
