/*
 * An immutable host and port pair; the host has its own getter, while the port is reachable only
 * through the joined toString form.
 */
package app.vng;

/**
 * A host and port, written as host:port in the SIP headers.
 */
public class SocketEndpoint {
    private final String host;
    private final int port;

    public SocketEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
