/*
 * Keeps the decoy user flag, environment, DNS plan and profile under one lock and hands a numbered
 * Snapshot of all of them to emit. Changes go through update, whose Editor receiver writes
 * straight into the private fields. After the block runs, update can bump generation and emit
 * every field, so each push carries the full state.
 */
package com.ellerel.app.decoy

/**
 * Coalesces decoy runtime pushes in one object so we cannot "forget" DNS when bumping generation.
 * All writes must go through [update] or within [Editor] from [update].
 */
class DecoyPushSync(private val emit: (Snapshot) -> Unit) {

    data class Snapshot(
        val reason: String,
        val userEnabled: Boolean,
        val env: DecoyPolicy.Env,
        val dns: DecoyPolicy.DnsPlan,
        val profile: String?,
        val generation: Int,
    )

    private val lock = Any()
    /**
     * Only update with emitPush true raises this, so the first pushed snapshot has generation 1.
     */
    private var generation = 0
    private var userEnabled = false
    private var env: DecoyPolicy.Env = DecoyPolicy.Env(
        metered = true,
        dataSaver = false,
        batterySaver = false,
        screenOff = false,
        deviceIdle = false,
    )
    private var dns: DecoyPolicy.DnsPlan = DecoyPolicy.DnsPlan.Servers(emptyList())
    private var profile: String? = null
    private var userFlagLoaded = false

    fun userEnabled(): Boolean = synchronized(lock) { userEnabled }
    fun flagLoaded(): Boolean = synchronized(lock) { userFlagLoaded }

    /**
     * The setters take no lock themselves and depend on running inside update's synchronized
     * block.
     */
    class Editor(private val host: DecoyPushSync) {
        var flagLoaded: Boolean
            get() = host.userFlagLoaded
            set(on) {
                host.userFlagLoaded = on
            }

        fun setUserEnabled(on: Boolean) {
            host.userEnabled = on
        }

        fun setEnv(env: DecoyPolicy.Env) {
            host.env = env
        }

        fun setDns(dns: DecoyPolicy.DnsPlan) {
            host.dns = dns
        }

        fun setProfile(profile: String?) {
            host.profile = profile
        }
    }

    /**
     * 在锁内执行 [block]；[emitPush] 为 true 时递增 generation 并推送当前快照。
     */
    fun update(
        reason: String,
        emitPush: Boolean = true,
        block: Editor.() -> Unit,
    ) {
        // emit is called while the lock is held, so pushes reach the callback one at a time in
        // generation order.
        synchronized(lock) {
            Editor(this).block()
            if (emitPush) {
                generation++
                this.emit(
                    Snapshot(
                        reason,
                        userEnabled,
                        env,
                        dns,
                        profile,
                        generation,
                    ),
                )
            }
        }
    }
}
