// Stand-in (stubs/host, not app code) for VpnService.Builder, which Robolectric does not shadow: it records the
// tunnel's settings in a DeviceTun instead of applying them (so the loopback addresses of the stand-ins pass, which
// Android's own checks refuse) and establish() gives the DeviceTun's tun once the VPN consent is granted (Robolectric's
// ShadowVpnService.setPrepareResult(null)). Registered in src/test/resources/robolectric.properties.
package com.ellerel.stubs.host;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import java.net.InetAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowDeviceVpnBuilder {
    @RealObject private VpnService.Builder self;
    private final DeviceTun tun = new DeviceTun();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tun.session = session;
        return self;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tun.mtu = mtu;
        return self;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        tun.addresses.add(address.getHostAddress() + "/" + prefixLength);
        return self;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        tun.routes.add(address.getHostAddress() + "/" + prefixLength);
        return self;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        tun.excludedRoutes.add(prefix.toString());
        return self;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        tun.dnsServers.add(address.getHostAddress());
        return self;
    }

    /** As on a device, no tun (null) while the app lacks the VPN consent (VpnService.prepare gives an Intent). */
    @Implementation
    protected ParcelFileDescriptor establish() throws ErrnoException {
        return ShadowDeviceVpnService.consented() ? tun.establish() : null;
    }
}
