// Stand-in for Firebase Auth (not served here): holds the user the stand-in sign-in screen
// (com.firebase.ui.auth.EmailSignInActivity) signed in, in this process, until signOut.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Stand-in only (no password, no server): signs in the account of this e-mail. The uid is
     * derived from the e-mail, so every process that signs in with one address is one account.
     * An empty display name becomes the part of the address before '@'.
     */
    public synchronized FirebaseUser signInWithEmail(String email, String displayName) {
        String address = email.trim().toLowerCase(Locale.ROOT);
        String uid = UUID.nameUUIDFromBytes(("uid:" + address).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 28);
        int at = address.indexOf('@');
        String name = displayName == null || displayName.trim().isEmpty()
                ? (at > 0 ? address.substring(0, at) : address) : displayName.trim();
        currentUser = new FirebaseUser(uid, address, name);
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
