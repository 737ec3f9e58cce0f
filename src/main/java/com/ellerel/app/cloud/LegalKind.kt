/*
 * Names the two legal documents and the slug each uses in paths.
 */
package com.ellerel.app.cloud

enum class LegalKind(val apiSlug: String, val hashSlug: String) {
    Privacy("privacy", "privacy"),
    Terms("terms", "terms"),
}
