package app.net;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.Request;
import okhttp3.Address;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.StreamAllocation;

/**
 * Abstract hook set through the static instance so other packages can reach package-internal
 * networking operations.
 */
public abstract class InternalBridge {

    /**
     * Static, not final; null until an implementation assigns it.
     */
    public static InternalBridge instance;

    public abstract Call newCall(OkHttpClient client, Request request);

    public abstract void addLine(Headers.Builder builder, String line);

    public abstract void add(Headers.Builder builder, String name, String value);

    public abstract RealConnection getConnection(ConnectionPool pool, Address address, StreamAllocation streamAllocation, Route route);

    public abstract boolean connectionIdle(ConnectionPool connectionPool, RealConnection connection);

    public abstract Socket getSocket(ConnectionPool connectionPool, Address address, StreamAllocation streamAllocation);

    public abstract void putConnection(ConnectionPool pool, RealConnection connection);

    public abstract IOException mapException(Call call, IOException e);

    public abstract StreamAllocation getStreamAllocation(Call call);

    public abstract boolean addressesEqual(Address a, Address b);

    /**
     * isFriend is passed through to the implementation as given.
     */
    public abstract void apply(ConnectionSpec tlsConfiguration,
                                             SSLSocket sslSocket, boolean isFriend);

    public abstract RouteDatabase getRouteDatabase(ConnectionPool connectionPool);

    /**
     * Reads the code held by the builder.
     */
    public abstract int getCode(Response.Builder builder);
}
