// Stand-in (stubs/host, not app code) for the device's tun interface. ShadowDeviceVpnBuilder records what the app asks
// of VpnService.Builder (session, MTU, addresses, routes, excluded routes, DNS servers) instead of applying it, and
// establish() gives the app one end of a real packet socket pair; this object keeps the other end, so a run or test
// writes packets into the tun as the device's apps would and reads what the app writes back to them.
package com.ellerel.stubs.host;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DeviceTun {
    /** The tun the app established last. */
    public static volatile DeviceTun last;

    public volatile String session = "";
    public volatile int mtu;
    public final List<String> addresses = new CopyOnWriteArrayList<>();
    public final List<String> routes = new CopyOnWriteArrayList<>();
    public final List<String> excludedRoutes = new CopyOnWriteArrayList<>();
    public final List<String> dnsServers = new CopyOnWriteArrayList<>();
    private final FileDescriptor far = new FileDescriptor();
    private volatile boolean open;

    ParcelFileDescriptor establish() throws ErrnoException {
        FileDescriptor near = new FileDescriptor();
        DeviceFds.pair(OsConstants.AF_UNIX, OsConstants.SOCK_SEQPACKET, 0, near, far);
        open = true;
        last = this;
        return ShadowDeviceParcelFd.wrap(near, this);
    }

    public boolean isOpen() {
        return open;
    }

    /** A packet from the device's apps into the tun. */
    public void write(byte[] packet) throws ErrnoException {
        DeviceFds.check("write", DeviceFds.write(DeviceFds.number(far), packet, 0, packet.length));
    }

    /** The next packet the app wrote to the tun, or null when none comes within timeoutMs. */
    public byte[] read(int timeoutMs) throws ErrnoException {
        byte[] buf = new byte[65_535];
        int n = DeviceFds.check("read", DeviceFds.read(DeviceFds.number(far), buf, 0, buf.length, timeoutMs));
        return n > 0 ? Arrays.copyOf(buf, n) : null;
    }

    /** The app closed the tun: the device takes it down, which ends any read still waiting on it. */
    void close() {
        open = false;
        DeviceFds.close(far);
    }
}
