// Stand-in for the Freshchat SDK's user (not served here): name, e-mail and the restore id that
// Freshchat.identifyUser gives it.
package com.freshchat.consumer.sdk;

public class FreshchatUser {
    String externalId;
    String restoreId;
    private String firstName;
    private String email;

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public FreshchatUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getRestoreId() {
        return restoreId;
    }
}
