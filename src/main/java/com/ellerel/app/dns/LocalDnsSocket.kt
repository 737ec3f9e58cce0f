package com.ellerel.app.dns

import java.io.Closeable

/**
 * A local DNS slot that runs [closeAction] at most once, whether it ends by
 * completion, timeout or close. Every ending also drops the registered [handler].
 */
class LocalDnsSocket(private val closeAction: () -> Unit) : Closeable {

    @Volatile var closed = false
        private set

    @Volatile var handler: (() -> Unit)? = null

    fun complete() {
        finish()
    }

    fun timeout() {
        finish()
    }

    private fun finish() {
        // Cleared on every call, even after the slot is already closed.
        handler = null
        if (closed) return
        // Set before closeAction, so a call back into finish from it returns early.
        closed = true
        closeAction()
    }

    override fun close() {
        finish()
    }
}
