package com.garrebex.vapp.vnc;

import java.io.Serializable;

/**
 * Represents one route address+mask pair of the tunnel.
 *
 * Serializable for parcelling through Intent extras.
 */
class NetEntry implements Serializable {

    // Raw 4-byte values
    public byte[] addrBytes;
    public byte[] maskBytes;

    // Human-readable strings set by decode()
    String address;
    String netmask;
    int prefixLength;

    /**
     * Buffers are allocated up front because ConnectionMonitor passes them to getRouteInfo to be
     * filled in place.
     */
    NetEntry() {
        this.addrBytes = new byte[4];
        this.maskBytes = new byte[4];
    }

    /** Decode raw bytes into human-readable address, netmask, and prefix length. */
    public void decode() {
        this.address = NetInfo.bytesToIpString(this.addrBytes);
        this.netmask = NetInfo.bytesToIpString(this.maskBytes);
        this.prefixLength = NetInfo.maskToPrefixLength(this.maskBytes);
    }
}
