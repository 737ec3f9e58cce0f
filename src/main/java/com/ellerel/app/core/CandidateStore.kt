package com.ellerel.app.core

import android.content.Context
import android.util.Log

/**
 * Persists the client-side last-known-good snapshot: node candidates
 * (auto_switch policy + candidate rows JSON) and the seed-host list.
 *
 * Seeding this stored snapshot back into the core (see [push]) keeps the
 * client usable when no fresh candidates can be fetched. This file contains
 * no credentials; never store anything key-material-like here.
 */
object CandidateStore {

    /** Nodes metadata only; no key material or tokens. */
    private const val PREFS = "node_candidates"
    private const val K_CANDS = "candidates_json"
    private const val K_POLICY = "policy_json"
    private const val K_HOSTS = "hosts"
    private const val TAG = "CandidateStore"

    /**
     * Hosts are not part of validity, so a snapshot with an empty host list still loads and
     * pushes.
     */
    data class Snapshot(
        val candidatesJson: String,
        val policyJson: String,
        val hosts: List<String>,
    ) {
        /** True when both blobs are non-blank. */
        val valid: Boolean get() = candidatesJson.isNotBlank() && policyJson.isNotBlank()
    }

    /** Saves the snapshot. Best-effort; failures are only logged. */
    fun save(ctx: Context, snap: Snapshot) {
        try {
            // apply() commits to disk asynchronously, so this catch only sees errors raised while
            // staging the edit, not later write failures.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(K_CANDS, snap.candidatesJson)
                .putString(K_POLICY, snap.policyJson)
                .putString(K_HOSTS, encodeHosts(snap.hosts))
                .apply()
        } catch (t: Throwable) {
            Log.w(TAG, "save: ${t.message}")
        }
    }

    /** Returns the stored Snapshot, or null if absent/invalid. Best-effort. */
    fun load(ctx: Context): Snapshot? = try {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as "", which fails valid, so a store that lacks either blob returns
        // null rather than a partial snapshot.
        Snapshot(
            p.getString(K_CANDS, "") ?: "",
            p.getString(K_POLICY, "") ?: "",
            decodeHosts(p.getString(K_HOSTS, "") ?: ""),
        ).takeIf { it.valid }
    } catch (t: Throwable) {
        // Any read error, including a value stored under one of these keys with another type, is
        // reported as no snapshot.
        null
    }

    /** Removes any stored snapshot. Best-effort. */
    fun clear(ctx: Context) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        } catch (t: Throwable) {
            // best-effort
        }
    }

    // ── hosts persistence: newline-separated ────
    // (trimmed non-empty tokens, no literal newlines, dedup)

    fun encodeHosts(hosts: List<String>): String =
        hosts.map { it.trim() }.filter { it.isNotEmpty() && !it.contains('\n') }
            .distinct()
            .joinToString("\n")

    /**
     * Trims and drops blank lines, so "" decodes to an empty list and output of encodeHosts
     * round-trips unchanged.
     */
    fun decodeHosts(s: String): List<String> =
        s.split('\n').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Pushes candidates/policy/hosts to the core via the injected setters so
     * a subsequent connect can actually use them.
     *
     * Returns the setters' own int results (policy result, candidates
     * result). Pure function over plain lambdas, no android.* dependency.
     */
    fun push(
        snap: Snapshot,
        setAutoSwitch: (String) -> Int,
        setCandidates: (String) -> Int,
        rememberHosts: (List<String>) -> Unit = {},
    ): Pair<Int, Int> {
        // Hosts are remembered before either setter runs, so they are recorded even when a setter
        // returns an error code; policy is always set before candidates.
        rememberHosts(snap.hosts)
        val policyRc = setAutoSwitch(snap.policyJson)
        val candidatesRc = setCandidates(snap.candidatesJson)
        return policyRc to candidatesRc
    }
}
