// Stand-in (stubs/host, not app code) for the VpnService calls Robolectric's ShadowVpnService leaves to the framework:
// protect(DatagramSocket) and protect(int) answer as a device does, true for the app that holds the VPN consent (the
// socket is exempted from the tun, which on this host leaves nothing more to do); and stopSelf() outside a start
// command is passed to ShadowDeviceServices, which destroys the service as the system does. Registered in
// src/test/resources/robolectric.properties.
package com.ellerel.stubs.host;

import android.net.VpnService;
import java.net.DatagramSocket;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowDeviceVpnService extends ShadowVpnService {
    @RealObject private VpnService self;

    /** The app holds the VPN consent: VpnService.prepare gives no Intent. The tun (ShadowDeviceVpnBuilder) asks too. */
    static boolean consented() {
        return VpnService.prepare(RuntimeEnvironment.getApplication()) == null;
    }

    @Implementation
    protected boolean protect(int socket) {
        return consented();
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return protect(0);
    }

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        ShadowDeviceServices.destroyOnceStopped(self.getClass().getName());
    }

    @Resetter
    public static synchronized void reset() {
        ShadowVpnService.reset();
    }
}
