// Stand-in for Firebase Auth's FirebaseUser (not served here): the signed-in account and its ID
// token. The token is plain text, not a signed JWT: "stub-idtoken:<uid>:<email>", which the
// signalling-server stand-in reads back to name the user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    public static final String ID_TOKEN_PREFIX = "stub-idtoken:";

    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The token never expires here, so forceRefresh changes nothing and the task is complete. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(ID_TOKEN_PREFIX + uid + ":" + email));
    }
}
