package com.garrebex.vapp.vnc;

import java.io.Serializable;

/**
 * Holds the login and connection parameters.
 */
public class LoginParams implements Serializable {

    // Credentials
    public String userId;
    public String domain;

    // VNM connection info
    public int status = 0;
    String version;
    String vncType;
    String vnmUri;
    String vnmAddr;
    String vnmPort;

    // VNG connection info
    public String vngName;
    public String vngAddr;
    public String vngPort;

    @Override
    public String toString() {
        return "userid=" + this.userId + ", domain=" + this.domain + ", vng_addr=" + this.vngAddr + ", vng_port=" + this.vngPort;
    }
}
