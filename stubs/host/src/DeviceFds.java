// Stand-in (stubs/host, not app code) for the descriptors a device's kernel gives: the Java side of
// native/device_fds.c (target/native/libellerel_host.so). It keeps the numbers of the descriptors it made, so the Os
// and ParcelFileDescriptor stand-ins act on those alone and leave every other descriptor as Robolectric treats it.
// java.io.FileDescriptor's number is reached by reflection (surefire opens java.io to it).
package com.ellerel.stubs.host;

import android.system.ErrnoException;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceFds {
    private static final Set<Integer> OWN = ConcurrentHashMap.newKeySet();
    private static final Field FD;

    static {
        System.loadLibrary("ellerel_host");
        try {
            FD = FileDescriptor.class.getDeclaredField("fd");
            FD.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private DeviceFds() {}

    static native int[] socketpair(int domain, int type, int protocol);
    static native int read(int fd, byte[] buf, int off, int len, int timeoutMs);
    static native int write(int fd, byte[] buf, int off, int len);
    static native int dup(int fd);
    static native int shutdown(int fd, int how);
    static native int close(int fd);
    static native int setsockoptInt(int fd, int level, int name, int value);
    static native int setsockoptTimeval(int fd, int level, int name, long millis);

    static int number(FileDescriptor fd) {
        try {
            return FD.getInt(fd);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setNumber(FileDescriptor fd, int n) {
        try {
            FD.setInt(fd, n);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True for a descriptor this stand-in made and nobody has closed or taken. */
    static boolean owned(FileDescriptor fd) {
        return fd != null && OWN.contains(number(fd));
    }

    /** Points [into] (or a new FileDescriptor) at the descriptor [n] this stand-in made. */
    static FileDescriptor adopt(FileDescriptor into, int n) {
        FileDescriptor fd = into != null ? into : new FileDescriptor();
        setNumber(fd, n);
        OWN.add(n);
        return fd;
    }

    /** Hands the number on (to the native core): this side no longer knows or closes it. */
    static int release(FileDescriptor fd) {
        int n = number(fd);
        OWN.remove(n);
        setNumber(fd, -1);
        return n;
    }

    /** Closes a descriptor this stand-in made; any other is left alone. */
    static int close(FileDescriptor fd) {
        return owned(fd) ? close(release(fd)) : 0;
    }

    static int check(String call, int rc) throws ErrnoException {
        if (rc < 0) throw new ErrnoException(call, -rc);
        return rc;
    }

    /** A connected pair of this stand-in's descriptors, into fd0 and fd1. */
    static void pair(int domain, int type, int protocol, FileDescriptor fd0, FileDescriptor fd1) throws ErrnoException {
        int[] pair = socketpair(domain, type, protocol);
        check("socketpair", pair[0]);
        adopt(fd0, pair[0]);
        adopt(fd1, pair[1]);
    }
}
