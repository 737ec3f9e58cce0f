package com.ellerel.app.dns

import java.io.File
import org.json.JSONObject

/**
 * Owns the on-disk location of the engine's DNS answer cache, keeps the
 * `dns_cache` block of the tunnel config in sync with it, and reports the
 * cache file's state into the status JSON.
 */
object TunnelDnsCacheFile {
    /** File name of the on-disk answer cache under the app's dns dir. */
    const val FILE_NAME = "tunnel-answers.bin"

    /** In-memory cache ceiling. */
    const val MAX_ENTRIES = 4000

    /** Entries persisted to the cache file. */
    const val DISK_ENTRIES = 2000

    /** Periodic flush interval: a process death forgets ≤ this much new cache. */
    const val FLUSH_SECS = 300

    /** Ceiling for negative (NXDOMAIN / no-data) entries. */
    const val NEGATIVE_CAP_SECS = 15

    /** Stale-while-revalidate window for well-known names: one day. */
    const val STALE_WELL_KNOWN_SECS = 24 * 60 * 60

    /** Background refresh rate ceiling. */
    const val REFRESH_PER_SEC = 2

    @Volatile
    var path: String = ""
        private set

    /**
     * Resolves the on-disk cache file. Call once with the app's dns directory
     * before the first tunnel connects. Until then the stamped block carries an
     * empty path and disables persistence.
     */
    fun init(dnsDir: File) {
        path = File(dnsDir, FILE_NAME).path
    }

    /** Removes the cache file. */
    fun delete() {
        if (path.isEmpty()) return
        runCatching { File(path).delete() }
    }

    /**
     * Overwrites the config's `dns_cache` block so the engine persists answers
     * at our path. Malformed input passes through unchanged.
     */
    fun applyTo(
        json: String,
        cachePath: String = path,
        log: (String) -> Unit = {},
    ): String =
        runCatching {
            val root = JSONObject(json)
            val previous = root.optJSONObject("dns_cache")
            val desired = settingsJson(cachePath)
            // Only reported in the log; the block is stamped either way.
            val changed = previous?.toString() != desired.toString()
            root.put("dns_cache", desired)
            log(
                "dns_cache_config path=${desired.optString("path")} " +
                    "disk=${desired.optInt("disk_entries")} " +
                    "max=${desired.optInt("max_entries")} rewritten=$changed",
            )
            root.toString()
        }.getOrDefault(json)

    /**
     * Merges the cache file's path/size diagnostics into the status JSON's
     * `dns_cache` block (a fresh object when it is missing or malformed).
     */
    fun diagnostics(statusJson: String?): JSONObject {
        val engine =
            runCatching { JSONObject(statusJson ?: "{}").optJSONObject("dns_cache") }
                .getOrNull()
                ?: JSONObject()
        val file = path.takeIf(String::isNotEmpty)?.let { File(it) }
        return engine
            .put("file_path", path)
            .put("file_exists", file?.isFile == true)
            .put("file_bytes", if (file?.isFile == true) file.length() else 0L)
            .put("file_mtime_ms", if (file?.isFile == true) file.lastModified() else 0L)
    }

    /**
     * The `dns_cache` block to stamp into the tunnel config. A blank
     * [cachePath] turns off persisting and flushing.
     */
    fun settingsJson(cachePath: String = path): JSONObject {
        val p = cachePath.trim()
        return JSONObject()
            .put("enabled", true)
            .put("max_entries", MAX_ENTRIES)
            .put("disk_entries", if (p.isEmpty()) 0 else DISK_ENTRIES)
            .put("path", p)
            .put("flush_secs", if (p.isEmpty()) 0 else FLUSH_SECS)
            .put("negative_cap_secs", NEGATIVE_CAP_SECS)
            .put("persist_negative", false)
            .put("stale_negative", false)
            .put("stale_well_known_secs", STALE_WELL_KNOWN_SECS)
            .put("prefetch_spread", true)
            .put("refresh_per_sec", REFRESH_PER_SEC)
    }
}
