/*
 * Keeps process-wide DNS state: an offline answer cache persisted under filesDir/dns, and native
 * handles for domain rules, a CNAME table and an ownership table that learns which hosts are
 * domestic. init must run first; until then the splitEnabled setter, flushPeriodic, onLogout,
 * onRegion and onRulesChanged do nothing. Ownership is created when splitEnabled turns on, rules
 * arrive through onRulesChanged or onRegion, and owner.bin is restored into the table only after
 * rules exist. Handle swaps and most native queries run inside ownershipLock, and the ownership
 * table is written to owner.bin on sleep, stop, release and at most every five minutes.
 */
package com.ellerel.app.dns

import android.util.Log
import com.ellerel.app.core.NativeCore
import com.ellerel.app.core.SessionStatus
import com.ellerel.app.split.SplitGate
import com.ellerel.app.split.SplitRuntime
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * DNS answer cache and domestic-ownership native glue.
 * Process-wide.
 */
object DnsRuntime {
    private const val TAG = "DnsCache"

    /** Capacity of the native ownership table (also used for the CNAME table). */
    const val OWNERSHIP_CAP = 5000

    /** Idle days passed to the native ownership table. */
    const val OWNERSHIP_IDLE_DAYS = 7

    /**
     * Written from init once everything is loaded; nothing here sets it back to false.
     */
    @Volatile
    var ready = false
        private set
    /**
     * Null until init; each file helper returns early while it is null.
     */
    private var dir: File? = null
    /**
     * Seeded by init with the current time, so the first periodic flush happens one interval after
     * init.
     */
    private var lastPeriodicFlushMs = 0L
    val offlineCache = OfflineDnsCache(
        required = { VpnRequiredDnsList.matches(it) },
    )
    private val ownershipLock = OwnershipHandleLock()
    /**
     * Zero means no rules are installed; the query methods below treat zero as missing rules.
     */
    @Volatile
    var rulesHandle = 0L
        private set
    /**
     * Recreated by every installRules and freed on release; zero disables CNAME chain recording.
     */
    private var cnameHandle = 0L
    /**
     * Last token accepted by onRulesChanged; cleared on release so the same token installs rules
     * again afterwards.
     */
    private var rulesToken = ""
    /**
     * Normalized country last applied; empty means none yet, which decides whether onRegion peeks
     * at owner.bin and deletes it.
     */
    private var region = ""
    private var regionVersion = 0L
    /**
     * Set once a restore was attempted with rules present, even when no file exists; cleared when
     * ownership is recreated or released so the new table reads owner.bin again.
     */
    private var snapshotRestored = false
    val recheck = RecheckGate()
    /**
     * True only when the IP range table was attached to the current rules; reported in
     * learningStatsJson.
     */
    private var downloadedRanges = false

    /** Current native ownership handle, 0 when none. */
    val ownershipHandle: Long get() = ownershipLock.handle

    /**
     * Repeat calls return at once. The directory is created, the offline cache restored and the
     * native library loaded before ready is set, so every ready-gated path can call NativeCore.
     */
    fun init(filesDir: File) {
        if (ready) return
        val d = File(filesDir, "dns"); if (!d.exists()) d.mkdirs(); dir = d
        // Tunnel answers are never persisted.
        TunnelDnsCacheFile.init(d)
        // answers.bin is removed on each init and never read here.
        File(d, "answers.bin").delete()
        // A restore that throws deletes the file, so the same bad file is not read again next
        // launch.
        runCatching { offlineCache.restore(File(d, "offline-answers.bin")) }
            .onFailure { File(d, "offline-answers.bin").delete() }
        NativeCore.ensureLoaded()
        ready = true
        lastPeriodicFlushMs = System.currentTimeMillis()
        Log.i(TAG, "dns_runtime_ready ownership=deferred")
    }

    /** Gate tick: own / release ownership when the domestic accelerator toggles. */
    var splitEnabled = false
        set(on) {
            // Before init only the flag is stored; no native ownership is created on this call.
            field = on
            if (!ready) return
            // When SplitGate refuses ownership for this value, the release path flushes and frees
            // ownership and also drops rules, CNAME table and region state.
            if (!SplitGate.createOwnership(on)) {
                releaseOwnership()
                return
            }
            ownershipLock.create({
                // Clearing the flag lets the next restoreSnapshotIfNeeded load owner.bin into the
                // new table.
                snapshotRestored = false
                Log.i(TAG, "ownership_ready handle=${ownershipHandle}")
            }) {
                NativeCore.ownershipNewExplicit(OWNERSHIP_CAP, OWNERSHIP_IDLE_DAYS)
            }
        }

    /** Days since the epoch (UTC), used as the ownership day stamp. */
    fun today(nowMs: Long = System.currentTimeMillis()): Int = (nowMs / 1000L / 86400L).toInt()

    /** Native plan action for [name]: 8 when domestic lookup is off, -1 without rules or ownership. */
    fun plan(name: String): Int {
        // With domestic lookup off the answer is TUNNEL without touching native state.
        if (!SplitGate.domesticLookup(SplitRuntime.routeSplitEnabled)) return DnsDecision.TUNNEL
        // ERR covers both a missing rules handle and a null result from the lock. today() divides
        // milliseconds by 86,400,000, so 90,000,000 ms is day 1; the last argument is Unix
        // seconds.
        return ownershipLock.use { h ->
            if (rulesHandle == 0L) DnsDecision.ERR
            else NativeCore.domainPlanWithCname(
                rulesHandle, h, cnameHandle, name,
                today(System.currentTimeMillis()),
                System.currentTimeMillis() / 1000,
            )
        } ?: DnsDecision.ERR
    }

    /** Pool-only domestic classification for a local DNS response. */
    fun domesticAnswer(message: ByteArray): Boolean {
        if (!SplitGate.domesticLookup(SplitRuntime.routeSplitEnabled)) return false
        val p = DnsLearningMessage.parse(message) ?: return false
        // Without CNAMEs one call checks all A records; with CNAMEs each is tried with those
        // records until one is domestic, so cnames [a, b] cost at most two calls.
        return ownershipLock.locked {
            if (p.cnames.isEmpty()) {
                NativeCore.isDomesticAnswerV2(rulesHandle, 0L, p.ipv4, null, null) == 1
            } else {
                p.cnames.any { cname ->
                    NativeCore.isDomesticAnswerV2(rulesHandle, 0L, p.ipv4, null, cname) == 1
                }
            }
        }
    }

    /** Single-IP domestic classification. */
    fun ipDomestic(ip: Int): Boolean {
        // Unlike allARecordsDomestic, this defaults to true: with lookup off, and also with no
        // rules installed, any IP counts as domestic.
        if (!SplitGate.domesticLookup(SplitRuntime.routeSplitEnabled)) return true
        return ownershipLock.locked {
            rulesHandle == 0L ||
                NativeCore.isDomesticAnswerV2(rulesHandle, 0L, intArrayOf(ip), null, null) == 1
        }
    }

    /** True when the response has A records and every one of them is domestic. */
    fun allARecordsDomestic(message: ByteArray): Boolean {
        if (!SplitGate.domesticLookup(SplitRuntime.routeSplitEnabled)) return false
        val p = DnsLearningMessage.parse(message) ?: return false
        // Without this check all() on an empty list would be true and a CNAME-only answer would
        // count as domestic.
        if (p.ipv4.isEmpty()) return false
        return ownershipLock.locked {
            // Each IP is checked alone, so one foreign address makes the whole answer false.
            rulesHandle != 0L && p.ipv4.all { ip ->
                NativeCore.isDomesticAnswerV2(rulesHandle, 0L, intArrayOf(ip), null, null) == 1
            }
        }
    }

    /** Domestic query answered — records the host as domestic. */
    fun observeDomestic(host: String) {
        if (!SplitGate.learnOwnership(SplitRuntime.routeSplitEnabled)) return
        // Hosts on the foreign priority list are never recorded as domestic.
        if (ForeignPriorityList.matches(host)) return
        ownershipLock.use { h ->
            NativeCore.ownershipObserveDomestic(h, rulesHandle, host, today(System.currentTimeMillis()))
        }
    }

    /** Tunnel-served answer — only attributed while the session is active and the tunnel ping is not pending or stalled. */
    fun observeTunnelAnswer(payload: ByteArray) {
        if (!SplitGate.learnOwnership(SplitRuntime.routeSplitEnabled)) return
        val p = DnsLearningMessage.parse(payload) ?: return
        if (p.ipv4.isEmpty()) return
        // Status comes from native JSON on every call; answers while inactive or with the ping
        // pending or stalled are not attributed either way.
        val status = SessionStatus.fromJson(NativeCore.statusJson())
        if (!status.isActive || status.tunnelPingState in setOf("pending", "stalled")) return
        ownershipLock.use { h ->
            if (rulesHandle == 0L) return@use
            // Domestic only when every A record is domestic and the name is not foreign-priority;
            // records [domestic, foreign] are recorded as foreign.
            if (p.ipv4.all { ip ->
                    NativeCore.isDomesticAnswerV2(rulesHandle, 0L, intArrayOf(ip), null, null) == 1
                } && !ForeignPriorityList.matches(p.name)
            ) {
                NativeCore.ownershipObserveDomestic(
                    h,
                    rulesHandle,
                    p.name,
                    today(System.currentTimeMillis()),
                )
            } else {
                NativeCore.ownershipObserveForeign(
                    h,
                    rulesHandle,
                    p.name,
                    today(System.currentTimeMillis()),
                )
            }
        }
    }

    /** Local-DNS CNAME attribution (shared chain/TTL machinery). */
    fun observeLocalCnames(payload: ByteArray) {
        if (!SplitGate.learnOwnership(SplitRuntime.routeSplitEnabled)) return
        val p = DnsLearningMessage.parse(payload) ?: return
        // Responses with no CNAMEs or a TTL of zero or less are skipped.
        if (p.cnames.isEmpty() || p.ttl <= 0) return
        ownershipLock.use { h ->
            if (rulesHandle != 0L && cnameHandle != 0L) {
                NativeCore.cnameRecordChain(
                    cname = cnameHandle,
                    rules = rulesHandle,
                    ownership = h,
                    name = p.name,
                    targets = p.cnames,
                    ttlSecs = p.ttl,
                    nowUnix = System.currentTimeMillis() / 1000,
                    today = today(System.currentTimeMillis()),
                )
            }
        }
    }

    /** Registrable domain (eTLD+1) for [name]. */
    fun registrable(name: String): String {
        // With lookup off the full name comes back unchanged.
        if (!SplitGate.domesticLookup(SplitRuntime.routeSplitEnabled)) return name
        return NativeCore.domainRegistrable(name)
    }

    /** Read side for the learning diagnostics JSON. */
    fun learningStatsJson(): String = ownershipLock.locked {
        // Read under the lock so the handle cannot be freed between the zero check and
        // ownershipLen; negative lengths are reported as 0.
        JSONObject()
            .put("enabled", SplitRuntime.routeSplitEnabled)
            .put(
                "ownership_count",
                if (ownershipHandle == 0L) 0 else NativeCore.ownershipLen(ownershipHandle).coerceAtLeast(0),
            )
            .put("cname_enabled", cnameHandle != 0L)
            .put("downloaded_ip_table", downloadedRanges)
            .toString()
    }

    // ---- lifecycle driving ----

    fun onSleep() { flushAnswers(); flushOwnership() }

    /**
     * Same two flushes as onSleep.
     */
    fun onStop() { flushAnswers(); flushOwnership() }

    /** Flushes at most once per [FLUSH_INTERVAL_MS]. */
    fun flushPeriodic(nowMs: Long = System.currentTimeMillis()) {
        // With the 300,000 ms interval, a last flush at 0 skips at 299,999 and flushes at 300,000.
        if (!ready || nowMs - lastPeriodicFlushMs < FLUSH_INTERVAL_MS) return
        lastPeriodicFlushMs = nowMs
        flushAnswers(); flushOwnership()
    }
    const val FLUSH_INTERVAL_MS = 5 * 60_000L

    /**
     * Rules stay installed; the offline cache is emptied before flushing so the file is rewritten
     * empty, and ownership plus owner.bin are cleared. Resetting region makes the next onRegion
     * behave as a first region.
     */
    fun onLogout() {
        if (!ready) return
        offlineCache.clear()
        flushAnswers()
        TunnelDnsCacheFile.delete()
        clearOwnership()
        region = ""
        Log.i(TAG, "ownership_cleared reason=logout")
    }

    fun onRegion(key: String, ipRangesVersion: Long = 0L) {
        // Scope is noted before the rules gate, so a country change clears the offline cache even
        // when rules are not applied.
        if (ready) noteScope(OfflineScope.Kind.COUNTRY, key)
        if (!ready || !SplitGate.applyRules(SplitRuntime.routeSplitEnabled)) return
        // " de " becomes "DE"; blank and AUTO keys leave region state untouched.
        val normalized = key.trim().uppercase()
        if (normalized.isEmpty()) return
        if (normalized == "AUTO") return
        // No rules installed yet: fall back to the bundled rules when the country has them.
        val installedCountry = if (rulesHandle != 0L) {
            null
        } else {
            // With no rules installed, only a country with bundled rules continues; others return
            // here.
            OwnershipLoad.whenRulesMissing(normalized).installBundledCountry ?: run {
                Log.i(TAG, "ownership_set_region skipped reason=no_rules country=$normalized")
                return
            }
        }
        if (installedCountry != null) {
            // Null JSON goes to domainRulesNew; a zero handle afterwards means bundled rules could
            // not be loaded.
            installRules(null)
            if (rulesHandle == 0L) {
                Log.i(TAG, "ownership_set_region skipped reason=bundled_rules_unavailable country=$normalized")
                return
            }
        }
        // Peek at owner.bin only while no region has been applied yet.
        val ownerBytes = if (region.isEmpty()) peekOwnerBytes() else null
        restoreSnapshotIfNeeded()
        // Rules exist at this point, so a false flag means no restore ran, which is logged as
        // no_table.
        if (!snapshotRestored) {
            Log.i(TAG, "ownership_set_region skipped reason=no_table country=$normalized")
            return
        }
        val tableCountry = installedCountry ?: OwnershipLoad.rulesCountry(SplitRuntime.domainClassJson)
        // Once a region is applied it is used directly; otherwise the country is derived from the
        // snapshot bytes and the rules country.
        val installed = region.ifEmpty { OwnershipLoad.tableCountryAfterRestore(ownerBytes, tableCountry) }
        // Changes only count after a region was applied. Region DE with key FR sets the region and
        // deletes owner.bin; DE at version 3 called with version 4 sets the region but keeps the
        // file.
        val countryChanged = region.isNotEmpty() && region != normalized
        val versionChanged = region.isNotEmpty() && regionVersion != ipRangesVersion
        if (OwnershipLoad.needsSetRegion(installed, normalized) || countryChanged || versionChanged) {
            val rc = ownershipLock.use { h ->
                NativeCore.ownershipSetRegion(h, normalized, ipRangesVersion)
            } ?: run {
                Log.i(TAG, "ownership_set_region skipped reason=no_table country=$normalized")
                return
            }
            Log.i(TAG, "ownership_set_region country=$normalized ip_ranges_version=$ipRangesVersion rc=$rc")
            // owner.bin is dropped on a country change or a first-region mismatch; the next flush
            // writes a fresh one.
            if (countryChanged ||
                (region.isEmpty() && OwnershipLoad.needsSetRegion(installed, normalized))
            ) {
                ownerFile()?.delete()
            }
        }
        // Recorded even when no native call was needed.
        region = normalized
        regionVersion = ipRangesVersion
    }

    fun onServerRegion(key: String?) {
        // A null key is noted as an empty server scope.
        if (ready) noteScope(OfflineScope.Kind.SERVER, key.orEmpty())
    }

    /** Clears the offline answer cache when the country or server scope changes. */
    private fun noteScope(kind: OfflineScope.Kind, key: String) {
        val d = dir ?: return
        val scopeFile = File(d, "offline-scope.txt")
        // A missing or unreadable scope file passes null to parse.
        val current = OfflineScope.parse(runCatching { scopeFile.readText() }.getOrNull())
        val (next, changed) = current.note(kind, key)
        if (changed) {
            offlineCache.clear()
            flushAnswers()
            Log.i(TAG, "offline_dns_cleared reason=${kind.name.lowercase()}_change")
        }
        // Written only when the scope differs; write failures are ignored.
        if (next != current) runCatching { scopeFile.writeText(next.encode()) }
    }

    fun onRulesChanged(token: String) {
        if (!ready || !SplitGate.applyRules(SplitRuntime.routeSplitEnabled)) return
        // Same token with live rules skips reinstalling and the restore.
        if (rulesToken == token && rulesHandle != 0L) return
        rulesToken = token
        installRules(SplitRuntime.domainClassJson)
        restoreSnapshotIfNeeded()
    }

    /** Deferred restore: only once rules are installed (region may be empty). */
    private fun restoreSnapshotIfNeeded() {
        // Runs once per ownership table lifetime.
        if (snapshotRestored) return
        ownershipLock.use { h ->
            if (rulesHandle == 0L) return@use
            // Set before the file checks, so a missing or invalid file is not retried.
            snapshotRestored = true
            val f = ownerFile() ?: return@use
            if (!f.isFile) return@use
            val b = f.readBytes()
            // A file without the four-byte header is deleted without being restored.
            if (!b.isQvdo()) {
                f.delete()
                return@use
            }
            // The snapshot is restored against the current rules; the returned count is only
            // logged.
            val pruned = NativeCore.ownershipRestoreWithRules(h, rulesHandle, b)
            Log.i(TAG, "ownership_restore pruned=$pruned")
        }
    }

    private fun installRules(json: String?) {
        ownershipLock.locked {
            // This local shadows the field; the field is only replaced after the new rules are
            // fully prepared.
            val rulesHandle = NativeCore.domainRulesNew(json)
            downloadedRanges = false
            if (rulesHandle != 0L && SplitRuntime.cidrs.isNotEmpty()) {
                // Range JSON carries country, version, dotted IPv4 CIDRs and an empty v6 list.
                val bytes = JSONObject()
                    .put("country", SplitRuntime.country)
                    .put("version", SplitRuntime.ipRangesVersion)
                    .put("v4", JSONArray(SplitRuntime.cidrs.map { it.dotted() }))
                    .put("v6", JSONArray())
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                val err = IntArray(1)
                val ranges = NativeCore.ipRangesFromJson(bytes, err)
                if (ranges != 0L) {
                    try {
                        // True only when the native call returns 0; the range object is freed
                        // whether it succeeds or throws.
                        downloadedRanges = NativeCore.domainRulesSetIpRanges(rulesHandle, ranges) == 0
                    } finally {
                        NativeCore.ipRangesFree(ranges)
                    }
                }
            }
            // Every install starts an empty CNAME table, so learned chains are dropped.
            if (cnameHandle != 0L) NativeCore.cnameFree(cnameHandle)
            cnameHandle = NativeCore.cnameNew(OWNERSHIP_CAP)
            // The field is swapped before the old handle is freed, and both happen under the lock,
            // so readers never see a freed handle.
            val previous = this.rulesHandle
            this.rulesHandle = rulesHandle
            if (previous != 0L) NativeCore.domainRulesFree(previous)
        }
    }

    private fun clearOwnership() {
        // Restoring an empty byte array empties the table; owner.bin is deleted so it is not
        // reloaded.
        ownershipLock.use { h -> NativeCore.ownershipRestore(h, ByteArray(0)) }
        ownerFile()?.delete()
    }

    private fun releaseOwnership() {
        // The lock receives flush and free callbacks for the ownership handle; the last block
        // frees rules and CNAME handles and resets token, region and restore state so the next
        // enable starts from scratch.
        ownershipLock.release(
            flush = { h ->
                OwnershipFlush.guard({ flushBody(h) }) { e ->
                    Log.w(TAG, "ownership_flush failed: ${e.message}")
                }
            },
            free = { h -> NativeCore.ownershipFree(h) },
        ) {
            if (cnameHandle != 0L) NativeCore.cnameFree(cnameHandle)
            cnameHandle = 0L
            downloadedRanges = false
            val previous = rulesHandle
            rulesHandle = 0L
            rulesToken = ""
            if (previous != 0L) NativeCore.domainRulesFree(previous)
            snapshotRestored = false
            region = ""
            regionVersion = 0L
        }
    }

    private fun flushOwnership() {
        // Flush errors are logged and do not propagate.
        ownershipLock.use { h ->
            OwnershipFlush.guard({ flushBody(h) }) { e ->
                Log.w(TAG, "ownership_flush failed: ${e.message}")
            }
        }
    }

    private fun flushAnswers() {
        // Before init there is no directory and nothing is written.
        val d = dir ?: return
        OwnershipFlush.guard({
            offlineCache.flush(File(d, "offline-answers.bin"))
        }) { _ ->
            // Offline cache is best effort; failures are only logged.
            Log.w(TAG, "offline_dns_flush_failed")
        }
    }

    /** Dirty-gated write through a temp file and rename. */
    private fun flushBody(h: Long) {
        // Skips when there is no handle or the table is not dirty.
        if (h == 0L || NativeCore.ownershipIsDirty(h) != 1) return
        val payload = NativeCore.ownershipSnapshot(h) ?: return
        val f = ownerFile() ?: return
        // Writes a temp file first; if rename fails, the payload is written directly and the temp
        // file removed.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeBytes(payload)
        if (!tmp.renameTo(f)) {
            f.writeBytes(payload)
            tmp.delete()
        }
        // Marked clean only after the write; an exception earlier leaves it dirty so the next
        // flush retries.
        NativeCore.ownershipMarkClean(h)
    }

    private fun peekOwnerBytes(): ByteArray? {
        // Null when init has not run or no file exists.
        val f = ownerFile() ?: return null
        if (!f.isFile) return null
        return f.readBytes()
    }

    private fun ownerFile(): File? = dir?.let { File(it, "owner.bin") }

    /**
     * Checks the first four bytes against a fixed ASCII tag; arrays shorter than four bytes fail.
     */
    private fun ByteArray.isQvdo(): Boolean =
        size >= 4 && this[0] == 'Q'.code.toByte() && this[1] == 'V'.code.toByte() &&
            this[2] == 'D'.code.toByte() && this[3] == 'O'.code.toByte()
}
