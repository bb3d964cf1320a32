package android.net.vpn;

/**
 * Stand-in for Android's hidden platform enum android.net.vpn.VpnState, the connection_state
 * extra of the system VPN's "vpn.connectivity" broadcast. It is not in the SDK's public jar.
 */
public enum VpnState {
    CONNECTING, DISCONNECTING, CANCELLED, CONNECTED, IDLE, UNUSABLE, UNKNOWN
}
