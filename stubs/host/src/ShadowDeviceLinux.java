// Stand-in (stubs/host, not app code) for the kernel calls behind android.system.Os (libcore.io.Linux), which
// Robolectric leaves empty: socketpair, read, write, shutdown, close and socket options work for real on the
// descriptors DeviceFds makes; on any other descriptor they stay as empty as before. Robolectric's own ShadowLinux
// keeps the rest. Registered in src/test/resources/robolectric.properties.
package com.ellerel.stubs.host;

import android.system.ErrnoException;
import android.system.StructTimeval;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowDeviceLinux extends ShadowLinux {
    @Implementation
    protected void socketpair(int domain, int type, int protocol, FileDescriptor fd1, FileDescriptor fd2) throws ErrnoException {
        DeviceFds.pair(domain, type, protocol, fd1, fd2);
    }

    @Implementation
    protected int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        if (!DeviceFds.owned(fd)) return 0;
        return DeviceFds.check("read", DeviceFds.read(DeviceFds.number(fd), bytes, byteOffset, byteCount, -1));
    }

    @Implementation
    protected int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        if (!DeviceFds.owned(fd)) return 0;
        return DeviceFds.check("write", DeviceFds.write(DeviceFds.number(fd), bytes, byteOffset, byteCount));
    }

    @Implementation
    protected void shutdown(FileDescriptor fd, int how) throws ErrnoException {
        if (DeviceFds.owned(fd)) DeviceFds.check("shutdown", DeviceFds.shutdown(DeviceFds.number(fd), how));
    }

    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        DeviceFds.check("close", DeviceFds.close(fd));
    }

    @Implementation
    protected void setsockoptInt(FileDescriptor fd, int level, int option, int value) throws ErrnoException {
        if (DeviceFds.owned(fd)) DeviceFds.check("setsockopt", DeviceFds.setsockoptInt(DeviceFds.number(fd), level, option, value));
    }

    @Implementation
    protected void setsockoptTimeval(FileDescriptor fd, int level, int option, StructTimeval value) throws ErrnoException {
        if (DeviceFds.owned(fd)) {
            DeviceFds.check("setsockopt", DeviceFds.setsockoptTimeval(DeviceFds.number(fd), level, option, value.toMillis()));
        }
    }
}
