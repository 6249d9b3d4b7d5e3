package app.net;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import u9.a0_2;
import u9.a_2;
import u9.c0_2;
import u9.e0_2;
import u9.e_2;
import u9.j_2;
import u9.k_2;
import u9.s_2;
import u9.x_2;

import x9.c_2;
import x9.d_2;
import x9.g_2;

/**
 * Abstract hook set through the static instance so other packages can reach package-internal
 * networking operations.
 */
public abstract class InternalBridge {

    /**
     * Static, not final; null until an implementation assigns it.
     */
    public static InternalBridge instance;

    public abstract e_2 newCall(x_2 client, a0_2 request);

    public abstract void addLine(s_2.a_2 builder, String line);

    public abstract void add(s_2.a_2 builder, String name, String value);

    public abstract c_2 getConnection(j_2 pool, a_2 address, g_2 streamAllocation, e0_2 route);

    public abstract boolean connectionIdle(j_2 connectionPool, c_2 connection);

    public abstract Socket getSocket(j_2 connectionPool, a_2 address, g_2 streamAllocation);

    public abstract void putConnection(j_2 pool, c_2 connection);

    public abstract IOException mapException(e_2 call, IOException e);

    public abstract g_2 getStreamAllocation(e_2 call);

    public abstract boolean addressesEqual(a_2 a, a_2 b);

    /**
     * isFriend is passed through to the implementation as given.
     */
    public abstract void apply(k_2 tlsConfiguration,
                                             SSLSocket sslSocket, boolean isFriend);

    public abstract d_2 getRouteDatabase(j_2 connectionPool);

    /**
     * Reads the code held by the builder.
     */
    public abstract int getCode(c0_2.a_2 builder);
}
