package com.ellerel.app.split

/** Last routing-tier refresh attempt (profile + IP table). */
data class SplitFetchAttempt(
    val atMs: Long = 0L,
    val ok: Boolean = true,
)
