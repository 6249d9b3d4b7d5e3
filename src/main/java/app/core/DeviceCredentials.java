/*
 * Holds three strings that set assigns together and the getters read back one by one; isComplete
 * is true only when none of them is null, so readers can check it before use.
 */
package app.core;

/**
 * TURN server credentials: user name, password (token) and server address.
 */
public class DeviceCredentials {

    private String name;

    private String token;

    private String address;

    public void set(String name, String token, String address) {
        this.name = name;
        this.token = token;
        this.address = address;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isComplete() {
        return name != null && token != null && address != null;
    }
}
