package com.garrebex.vapp.vnc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the tunnel address, route and DNS info handed to ConnectionService.
 *
 * Serializable so it can be passed as an Intent extra.
 */
class NetInfo implements Serializable {
    // Raw 4-byte IPv4 values
    public byte[] addrBytes = new byte[4];
    public byte[] maskBytes = new byte[4];
    public byte[] gatewayBytes = new byte[4];
    public byte[] dnsBytes = new byte[4];
    public int entryCount;

    // Decoded human-readable forms set by decodeAddresses()
    public String address;
    public String netmask;
    public String gatewayAddr;
    public String dnsAddr;

    int prefixLength;
    public ArrayList<NetEntry> entries = new ArrayList<>();

    /**
     * Count leading 1-bits in the network mask to derive CIDR prefix length.
     * e.g. 255.255.255.0 → 24; 255.255.0.0 → 16
     */
    static int maskToPrefixLength(byte[] mask) {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            byte bit = -128;
            for (int j = 0; j < 8; j++) {
                if ((mask[i] & bit) != bit) return count;
                count++;
                // Arithmetic shift keeps the sign bit, so bit grows 0x80, 0xC0, 0xE0 and so on.
                // Each test therefore needs all higher bits of the byte set too.
                bit = (byte) (bit >> 1);
            }
        }
        return count;
    }

    /** Convert a 4-byte array to a dotted-decimal string, or null if unset/empty. */
    static String bytesToIpString(byte[] bytes) {
        if (bytes == null) return null;
        if (bytes.length != 4) return null;
        if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0) return null;
        // & 0xFF undoes sign extension, so (byte)0xC0 prints as 192, not -64.
        return (bytes[0] & 0xFF) + "." + (bytes[1] & 0xFF) + "." + (bytes[2] & 0xFF) + "." + (bytes[3] & 0xFF);
    }

    /**
     * Decode all raw byte arrays into human-readable strings.
     */
    public void decodeAddresses() {
        this.address = bytesToIpString(this.addrBytes);
        this.netmask = bytesToIpString(this.maskBytes);
        this.gatewayAddr = bytesToIpString(this.gatewayBytes);
        this.dnsAddr = bytesToIpString(this.dnsBytes);
        this.prefixLength = maskToPrefixLength(this.maskBytes);
    }
}
