// Stand-in (stubs/host, not app code) for ParcelFileDescriptor over the descriptors DeviceFds makes (sockets, the
// tun): Robolectric's ShadowParcelFileDescriptor copies file contents and cannot dup or detach a socket. On those
// descriptors dup, getFileDescriptor, getFd, detachFd and close act on the real descriptor; every other
// ParcelFileDescriptor stays with Robolectric's shadow. Registered in src/test/resources/robolectric.properties.
package com.ellerel.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ParcelFileDescriptor.class)
public class ShadowDeviceParcelFd extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor self;
    /** The stand-in's descriptor this one wraps; null for Robolectric's file-backed ones. */
    private FileDescriptor socket;
    /** Set when this is the tun of DeviceTun: closing it takes the tun down. */
    private DeviceTun tun;

    static ParcelFileDescriptor wrap(FileDescriptor fd, DeviceTun tun) {
        ParcelFileDescriptor pfd = ReflectionHelpers.callConstructor(
            ParcelFileDescriptor.class, ClassParameter.from(FileDescriptor.class, fd));
        ShadowDeviceParcelFd shadow = Shadow.extract(pfd);
        shadow.socket = fd;
        shadow.tun = tun;
        return pfd;
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        if (!DeviceFds.owned(orig)) return ShadowParcelFileDescriptor.dup(orig);
        int n = DeviceFds.dup(DeviceFds.number(orig));
        if (n < 0) throw new IOException("dup failed: errno " + -n);
        return wrap(DeviceFds.adopt(null, n), null);
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        return socket != null ? socket : super.getFileDescriptor();
    }

    @Implementation
    @Override
    protected int getFd() {
        return socket != null ? DeviceFds.number(socket) : super.getFd();
    }

    @Implementation
    protected int detachFd() {
        if (socket == null) return reflector(ParcelFileDescriptorReflector.class, self).detachFd();
        return DeviceFds.release(socket);
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (socket == null) {
            super.close();
            return;
        }
        // A detached descriptor was released to its new owner: closing leaves it alone.
        DeviceFds.close(socket);
        if (tun != null) tun.close();
    }

    @ForType(ParcelFileDescriptor.class)
    interface ParcelFileDescriptorReflector {
        @Direct
        int detachFd();
    }
}
