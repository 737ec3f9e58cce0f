/*
 * Creates a connected pair of Unix datagram sockets that carries whole packets between the Java
 * side and a core that receives its end as a raw descriptor. One instance at a time is tracked in
 * current, and open closes any earlier one first. The core end is handed off once through
 * handoffCoreFd. The Java end is read by the downlink thread and written by send until close stops
 * both.
 */
package com.ellerel.app.vpn

import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructTimeval
import java.io.FileDescriptor
import java.io.IOException
import kotlin.concurrent.thread

class AndroidPacketTransport private constructor(
    private val peer: FileDescriptor,
    private var core: ParcelFileDescriptor?
) {
    companion object {
        /** Linux/Android SOCK_CLOEXEC value. */
        private const val SOCK_CLOEXEC_COMPAT = 0x80000

        @Volatile
        var current: AndroidPacketTransport? = null
            private set

        @Synchronized
        @Throws(ErrnoException::class, IOException::class)
        fun open(): AndroidPacketTransport {
            // A new pair replaces the previous instance; closing it clears current and releases
            // its sockets first.
            current?.close()
            val pair = arrayOf(FileDescriptor(), FileDescriptor())
            Os.socketpair(
                OsConstants.AF_UNIX,
                OsConstants.SOCK_DGRAM or SOCK_CLOEXEC_COMPAT,
                0,
                pair[0],
                pair[1]
            )
            return try {
                // 1 MiB send/receive buffers on the Java-side socket; the send timeout needs API 29.
                Os.setsockoptInt(
                    pair[1],
                    OsConstants.SOL_SOCKET,
                    OsConstants.SO_SNDBUF,
                    1024 * 1024
                )
                Os.setsockoptInt(
                    pair[1],
                    OsConstants.SOL_SOCKET,
                    OsConstants.SO_RCVBUF,
                    1024 * 1024
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Os.setsockoptTimeval(
                        pair[1],
                        OsConstants.SOL_SOCKET,
                        OsConstants.SO_SNDTIMEO,
                        StructTimeval.fromMillis(50)
                    )
                }

                // The dup gives the core side its own descriptor, so the finally block can close
                // pair[0] on success as well as failure.
                val core = ParcelFileDescriptor.dup(pair[0])
                AndroidPacketTransport(pair[1], core).also { current = it }
            } catch (e: Exception) {
                // On failure the Java-side end is closed too before rethrowing, so neither socket
                // is left open.
                runCatching { Os.close(pair[1]) }
                throw e
            } finally {
                Os.close(pair[0])
            }
        }
    }

    @Volatile private var running = true

    /** Detaches the core-side descriptor and hands its ownership to the caller. */
    fun handoffCoreFd(): Int {
        val owned = checkNotNull(core)
        // The caller now owns the number; clearing core keeps close from closing it, and a second
        // call fails checkNotNull with IllegalStateException.
        return owned.detachFd().also { core = null }
    }

    /** Reads packets from the peer socket on a daemon thread and passes a copy of each to [consume]. */
    fun startDownlink(consume: (ByteArray) -> Unit) {
        thread(isDaemon = true, name = "core-fd-downlink") {
            // 65,535 bytes matches the largest packet send accepts, so one datagram always fits.
            val buffer = ByteArray(65_535)
            while (running) {
                val count = try {
                    Os.read(peer, buffer, 0, buffer.size)
                } catch (_: Exception) {
                    break
                }
                // A zero count, as after close shuts the socket down, or a read error ends the
                // thread.
                if (count <= 0) break
                if (running) consume(buffer.copyOf(count))
            }
        }
    }

    fun send(packet: ByteArray): Boolean {
        // Sends after close and empty or oversized packets return false without touching the
        // socket; a short write or any exception also yields false.
        if (!running || packet.isEmpty() || packet.size > 65_535) return false
        return try {
            Os.write(peer, packet, 0, packet.size) == packet.size
        } catch (_: Exception) {
            false
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun close() {
        // Repeated calls return at once.
        if (!running) return
        running = false
        // A newer instance registered by open stays current.
        if (current === this) {
            current = null
        }
        // Shutting down before closing wakes the downlink thread's blocked read so the loop exits.
        runCatching { Os.shutdown(peer, OsConstants.SHUT_RDWR) }
        runCatching { Os.close(peer) }
        core?.close()
        core = null
    }
}
