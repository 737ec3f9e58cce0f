/*
 * Writes router-network events to ConnectionJournal. channel, fastDns and hotspotClients compare a
 * signature string with the one stored under their key in `last` and journal only on change.
 * @Synchronized on the object guards that shared map. pathMtu, lossGrace and selection journal on
 * every call, and selection derives hotspot_effect through hotspotEffect.
 */
package com.ellerel.app.mifi

import android.os.SystemClock
import com.ellerel.app.core.ConnectionJournal
import org.json.JSONObject

/** Journals router-network state changes. */
object RouterNetworkJournal {
    // Last signature per key; only changes are journaled.
    private val last = mutableMapOf<String, String>()

    @Synchronized
    fun channel(transport: String, s: BoundUpstreamProbe.Sample?) {
        // The signature leaves out the dnsAt and serverAt timestamps, so a sample differing only
        // in age is not journaled; a missing sample becomes "absent".
        val signature = s?.let { "${it.handle}:${it.internet}:${it.dns}:${it.server}:${it.httpStatus}:${it.httpsStatus}" } ?: "absent"
        // put returns the prior value, so an equal one means no change; the first call for a
        // transport always journals.
        if (last.put(transport, signature) == signature) return
        val details = JSONObject().put("transport", transport).put("available", s != null)
        s?.let {
            details
                .put("http_status", it.httpStatus ?: JSONObject.NULL)
                .put("https_status", it.httpsStatus ?: JSONObject.NULL)
                .put("network_handle", it.handle)
                .put("internet", it.internet.name.lowercase())
                .put("dns", if (it.dns) "reachable" else "unreachable")
                .put("vpn_server", when (it.server) {
                    true -> "reachable"
                    false -> "unreachable"
                    null -> "not_checked"
                })
                .put("dns_observed_at_ms", System.currentTimeMillis() - (android.os.SystemClock.elapsedRealtime() - it.dnsAt).coerceAtLeast(0))
                .put("server_age_seconds", it.serverAt?.let { at -> ((android.os.SystemClock.elapsedRealtime() - at) / 1000).coerceAtLeast(0) } ?: JSONObject.NULL)
        }
        // Stable reason per failure state.
        val reason = when {
            s == null -> "channel_absent"
            s.internet == UpstreamPolicy.Health.CAPTIVE -> "authentication_required"
            s.internet == UpstreamPolicy.Health.OFFLINE && !s.dns -> "dns_unreachable"
            s.internet == UpstreamPolicy.Health.OFFLINE -> "http_https_probe_failed"
            s.server == false -> "vpn_server_unreachable"
            else -> "probe_state_changed"
        }
        ConnectionJournal.event("channel_probe", reason, details)
    }

    /** Journals the fast DNS gate's result when it changes. */
    @Synchronized
    fun fastDns(transport: String, handle: Long, ok: Boolean) {
        val signature = "$handle:$ok"
        // The "fast:" prefix keeps this state apart from the channel signature of the same
        // transport.
        if (last.put("fast:$transport", signature) == signature) return
        ConnectionJournal.event(
            "dns_probe",
            if (ok) "dns_reachable" else "dns_unreachable",
            JSONObject()
                .put("transport", transport)
                .put("network_handle", handle)
                .put("dns", if (ok) "reachable" else "unreachable"),
        )
    }

    /**
     * Client count is checked before transports. wifi to none with 3 clients gives
     * "hotspot_offline", and with 0 clients gives "no_clients".
     */
    fun hotspotEffect(from: String, to: String, clients: Int?): String = when {
        clients == null -> "unknown"
        clients == 0 -> "no_clients"
        from == to -> "same_transport"
        from == "none" -> "restored"
        to == "none" -> "hotspot_offline"
        else -> "existing_sessions_reset"
    }

    @Synchronized
    fun hotspotClients(count: Int?) {
        // A null count is neither journaled nor stored, so the last known count stays the
        // comparison base.
        if (count == null) return
        val signature = count.toString()
        if (last.put("hotspot_clients", signature) == signature) return
        ConnectionJournal.event("hotspot_clients", "count_changed", JSONObject().put("hotspot_clients", count))
    }

    /** Path-MTU measurement. */
    fun pathMtu(transport: String, handle: Long, iface: String, linkMtu: Int, r: PathMtu.Probe) {
        // A path smaller than the link MTU is classified separately.
        val reason = when {
            r.mtu == null -> "unmeasured"
            // Only applies when the link MTU is positive: link 1500 with path 1400 gives
            // below_link_mtu, while link 0 gives measured.
            linkMtu > 0 && r.mtu < linkMtu -> "below_link_mtu"
            else -> "measured"
        }
        ConnectionJournal.event("path_mtu", reason, JSONObject()
            .put("transport", transport)
            .put("network_handle", handle)
            .put("interface", iface)
            .put("link_mtu", linkMtu)
            .put("path_mtu", r.mtu ?: JSONObject.NULL)
            .put("target", r.target ?: JSONObject.NULL)
            .put("mss", r.mtu?.let { PathMtu.mss(it) } ?: JSONObject.NULL))
    }

    /** Grace-timer lifecycle. */
    fun lossGrace(state: String, graceMs: Long, heldMs: Long, clients: Int?) {
        // Not deduplicated; hotspot_effect is "switching" only for the "expired" state.
        ConnectionJournal.event("upstream_loss_grace", state, JSONObject()
            .put("grace_ms", graceMs)
            .put("held_ms", heldMs)
            .put("hotspot_clients", clients ?: JSONObject.NULL)
            .put("hotspot_effect", if (state == "expired") "switching" else "existing_sessions_kept"))
    }

    /**
     * Leaving clients null makes hotspot_effect "unknown".
     */
    fun selection(from: String, to: String, old: Long?, next: Long?, reason: String, wifi: JSONObject?, cellular: JSONObject?, clients: Int? = null) {
        ConnectionJournal.event("upstream_selection", reason, JSONObject()
            .put("from", from).put("to", to)
            .put("hotspot_clients", clients ?: JSONObject.NULL)
            .put("hotspot_effect", hotspotEffect(from, to, clients))
            .put("from_network_handle", old ?: JSONObject.NULL)
            .put("to_network_handle", next ?: JSONObject.NULL)
            .put("wifi", wifi ?: JSONObject.NULL).put("cellular", cellular ?: JSONObject.NULL))
    }
}
