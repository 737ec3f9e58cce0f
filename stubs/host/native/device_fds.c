/*
 * Stand-in (stubs/host, not app code) for the device's descriptor calls that Robolectric, the JVM host here, leaves
 * empty: real Unix socket pairs, read/write, dup, shutdown, close and socket options on them, for DeviceFds.java
 * (the Os and ParcelFileDescriptor stand-ins and the tun of VpnService.Builder). Built by Maven with gcc into
 * target/native/libellerel_host.so. A call that fails returns -errno.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_ellerel_stubs_host_DeviceFds_##name

/* both descriptors, or one element: -errno */
JNIEXPORT jintArray FN(socketpair)(JNIEnv *env, jclass c, jint domain, jint type, jint protocol) {
    int sv[2];
    (void)c;
    int n = socketpair(domain, type, protocol, sv) < 0 ? 1 : 2;
    if (n == 1) sv[0] = -errno;
    jintArray out = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, out, 0, n, sv);
    return out;
}

/* timeout_ms < 0 waits for as long as it takes; 0 is returned when nothing came in time */
JNIEXPORT jint FN(read)(JNIEnv *env, jclass c, jint fd, jbyteArray buf, jint off, jint len, jint timeout_ms) {
    (void)c;
    if (timeout_ms >= 0) {
        struct pollfd p = {fd, POLLIN, 0};
        int r = poll(&p, 1, timeout_ms);
        if (r <= 0) return r < 0 ? -errno : 0;
    }
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    ssize_t n = read(fd, b + off, (size_t)len);
    int err = errno;
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return n < 0 ? -err : (jint)n;
}

JNIEXPORT jint FN(write)(JNIEnv *env, jclass c, jint fd, jbyteArray buf, jint off, jint len) {
    (void)c;
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    ssize_t n = write(fd, b + off, (size_t)len);
    int err = errno;
    (*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
    return n < 0 ? -err : (jint)n;
}

JNIEXPORT jint FN(dup)(JNIEnv *env, jclass c, jint fd) {
    (void)env; (void)c;
    int n = dup(fd);
    return n < 0 ? -errno : n;
}

JNIEXPORT jint FN(shutdown)(JNIEnv *env, jclass c, jint fd, jint how) {
    (void)env; (void)c;
    return shutdown(fd, how) < 0 ? -errno : 0;
}

JNIEXPORT jint FN(close)(JNIEnv *env, jclass c, jint fd) {
    (void)env; (void)c;
    return close(fd) < 0 ? -errno : 0;
}

JNIEXPORT jint FN(setsockoptInt)(JNIEnv *env, jclass c, jint fd, jint level, jint name, jint value) {
    (void)env; (void)c;
    return setsockopt(fd, level, name, &value, sizeof value) < 0 ? -errno : 0;
}

JNIEXPORT jint FN(setsockoptTimeval)(JNIEnv *env, jclass c, jint fd, jint level, jint name, jlong millis) {
    struct timeval tv = {(time_t)(millis / 1000), (suseconds_t)(millis % 1000) * 1000};
    (void)env; (void)c;
    return setsockopt(fd, level, name, &tv, sizeof tv) < 0 ? -errno : 0;
}
