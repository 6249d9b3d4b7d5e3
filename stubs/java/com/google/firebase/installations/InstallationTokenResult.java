// Stand-in for Firebase Installations' token result (not served here): carries the token
// FirebaseInstallations.getToken made.
package com.google.firebase.installations;

public class InstallationTokenResult {
    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
