package com.ellerel.app.vpn

import android.os.ParcelFileDescriptor
import com.ellerel.app.dns.TunDnsBridge
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * Reads TUN packets on a daemon thread. The bridge decides whether each one is fed onward,
 * answered locally, or consumed.
 */
class TunPacketPump(
    pfd: ParcelFileDescriptor,
    private val bridge: TunDnsBridge,
    private val feed: (ByteArray) -> Boolean
) {
    private val output = FileOutputStream(pfd.fileDescriptor)
    private val input = FileInputStream(pfd.fileDescriptor)

    /** Serializes writes to [output] from the pump thread (DNS answers) and from [onDownlink] callers. */
    private val writeLock = Any()

    /** Cleared by [stop]; checked by the pump thread and by [write]. */
    @Volatile var running = true
        private set

    fun start() {
        thread(isDaemon = true, name = "tun-pump") {
            val buf = ByteArray(65535)
            while (running) {
                val n = try { input.read(buf) } catch (_: Exception) { break }
                // End of stream or a read error ends the pump thread.
                if (n <= 0) break
                // Copy out of [buf], which the next read reuses.
                val packet = buf.copyOf(n)
                when (val u = bridge.handleUplink(packet)) {
                    // feed's result is ignored, so a packet it rejects is simply dropped.
                    TunDnsBridge.Uplink.Forward -> feed(packet)
                    is TunDnsBridge.Uplink.Answer -> write(u.packet)
                    TunDnsBridge.Uplink.Consumed -> Unit
                }
            }
        }
    }

    fun write(packet: ByteArray) {
        // Write errors are swallowed, so one failed write never stops the pump or the downlink
        // caller.
        if (!running || packet.size == 0) return
        synchronized(writeLock) {
            try { output.write(packet) } catch (_: Exception) {}
        }
    }

    /** Passes a downlink packet through [bridge] and writes the result, if any, to [output]. */
    fun onDownlink(packet: ByteArray) {
        write(bridge.onDownlink(packet) ?: return)
    }

    fun stop() {
        // Cleared before the streams close, so write calls made after this return early.
        running = false
        bridge.shutdown()
        try { input.close() } catch (_: Exception) {}
        try { output.close() } catch (_: Exception) {}
    }
}
