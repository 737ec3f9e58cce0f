package com.ellerel.app.share

import android.util.Log
import com.ellerel.app.i18n.StatusCopy
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Minimal root shell executor with strict timeout and explicit probe semantics.
 *
 * Tries a `su` binary found at a known path first, then plain `su` from PATH.
 * The script is written to the shell's stdin.
 *
 * Every exec is bounded by a wall-clock timeout.
 */
object RootShell {

    private const val TAG = "VpnShareRoot"

    private val suCandidates: List<String> = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/vendor/bin/su",
        "/debug_ramdisk/su",
    )

    data class Probe(
        val rooted: Boolean,
        /** Status marker produced by `StatusCopy.encode`. */
        val detail: String,
        val suPath: String? = null,
    )

    @Volatile
    var lastProbe: Probe = Probe(
        rooted = false,
        detail = StatusCopy.encode("share.root_unchecked"),
    )
        private set

    data class ExecResult(val ok: Boolean, val output: String, val timedOut: Boolean = false)

    fun findSuBinary(): String? {
        for (p in suCandidates) {
            if (File(p).exists()) return p
        }
        return null
    }

    fun probe(force: Boolean = false): Probe {
        // Only a rooted result is cached, so an unrooted probe runs su again on every call.
        if (!force && lastProbe.rooted) return lastProbe
        val bin = findSuBinary() ?: "su"
        // exec picks its own binary; bin only feeds detail and suPath. Root is judged by `id`
        // printing uid=0.
        val res = exec("id", timeoutMs = 8000L)
        val rooted = res.ok && res.output.contains("uid=0")
        // Order matters: a timeout wins over any output text, and "not found" is checked before
        // "denied".
        val detail = when {
            rooted -> StatusCopy.encode("share.root_ok")
            res.timedOut -> StatusCopy.encode("share.root_timeout")
            // "not found" / "No such file" mean there is no usable su binary.
            res.output.contains("not found", ignoreCase = true) ||
                res.output.contains("No such file") ->
                StatusCopy.encode("share.root_missing")
            res.output.contains("denied", ignoreCase = true) ->
                StatusCopy.encode("share.root_denied")
            // Reached when no su exists at a known path and plain su failed without a recognised
            // message.
            bin == "su" && findSuBinary() == null && !res.ok ->
                StatusCopy.encode("share.root_missing")
            else ->
                StatusCopy.encode("share.root_fail")
        }
        val p = Probe(
            rooted = rooted,
            detail = detail,
            suPath = if (rooted) bin else findSuBinary(),
        )
        lastProbe = p
        Log.i(TAG, "probe rooted=${p.rooted} ${p.detail}")
        return p
    }

    /**
     * Run [script] under `su` with [timeoutMs] cap. The script is written to
     * the shell's stdin, which is then closed. Returns combined stdout /
     * stderr text. On timeout, kills the process and returns ok=false.
     */
    fun exec(script: String, timeoutMs: Long = 15_000L): ExecResult {
        // Try the pathed binary first, then plain "su".
        val suCmds = buildList {
            findSuBinary()?.let { add(it) }
            add("su")
        }.distinct()
        // Never returned as is, because "su" is always in the list and at least one attempt runs.
        var last = ExecResult(ok = false, output = "su not attempted")
        for (su in suCmds) {
            last = execWith(su, script, timeoutMs)
            if (last.ok) break
            // A timeout or denial ends the loop, so another binary never doubles the wait or
            // repeats a refused request.
            if (last.timedOut || last.output.contains("Permission denied", true)) break
        }
        return last
    }

    private fun execWith(bin: String, script: String, timeoutMs: Long): ExecResult {
        return runCatching {
            val p = ProcessBuilder(bin)
                .redirectErrorStream(true)
                .start()
            // Closing stdin ends the script's input so the shell can exit; the added newline
            // terminates the last command.
            p.outputStream.use { os ->
                os.write(script.toByteArray(Charsets.UTF_8))
                if (!script.endsWith("\n")) os.write('\n'.code)
            }
            val finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!finished) {
                p.destroyForcibly()
                Log.e(TAG, "su timed out after ${timeoutMs}ms")
                return@runCatching ExecResult(ok = false, output = "su timed out", timedOut = true)
            }
            // stderr is merged into this stream, so error text such as "Permission denied" reaches
            // exec and probe.
            val out = p.inputStream.bufferedReader().readText()
            val rc = p.exitValue()
            val ok = rc == 0
            if (!ok) Log.w(TAG, "su rc=$rc")
            ExecResult(ok = ok, output = out)
        }.getOrElse {
            val msg = it.message ?: it.javaClass.simpleName
            Log.w(TAG, "su exec failed: $msg")
            ExecResult(ok = false, output = msg)
        }
    }
}
