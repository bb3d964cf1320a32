/*
 * Records its arguments in static fields, and addAddress clears the earlier routes and DNS
 * servers. establish opens a temporary file, unlike Android, which gives a tun interface.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The tun device is the host's: a plain stand-in, as a Robolectric shadow of VpnService.Builder
 * (registered in robolectric.properties). It takes the address, routes and DNS servers, and
 * establishes a read-write descriptor on a file that stands for the tun device.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static String address;
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    /** The descriptor that establish gave out last. */
    public static ParcelFileDescriptor tunnel;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String addr, int prefixLength) {
        address = addr + "/" + prefixLength;
        routes.clear();
        dnsServers.clear();
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String addr, int prefixLength) {
        routes.add(addr + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String addr) {
        dnsServers.add(addr);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        tunnel = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        return tunnel;
    }
}
