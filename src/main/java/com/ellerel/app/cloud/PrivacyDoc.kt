package com.ellerel.app.cloud

/** A server-authored legal document (privacy policy or terms), as returned by `/api/public/…`. */
data class PrivacyDoc(
    val version: String = "",
    val title: String = "",
    val summary: String = "",
    val body: String = "",
    val url: String? = null,
    val lang: String = "",
)
