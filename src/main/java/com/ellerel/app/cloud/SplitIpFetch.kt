package com.ellerel.app.cloud

/** Split IP table body ([text], empty when [unchanged]) and its SHA-256 version. */
data class SplitIpFetch(val text: String, val sha256: String, val unchanged: Boolean)
