// Stand-in for Firebase Installations (not served here): this process's installation gets one
// random token, made on first use; with no server behind it, forceRefresh keeps that token (it
// is also the push registration id the app reports, and opens the push channel for it).
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    private String token;

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null)
            token = "stub-fis:" + UUID.randomUUID();
        FirebaseMessagingService.connectPushChannel(token);
        return Tasks.forResult(new InstallationTokenResult(token));
    }
}
