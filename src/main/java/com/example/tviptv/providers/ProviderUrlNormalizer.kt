/*
 * Turns a typed provider address into a base URL ending in a slash, adding a scheme, dropping
 * query, fragment and user-info, and cutting a trailing known endpoint file.
 */
package com.example.tviptv.providers

import java.net.URI
import java.util.Locale

object ProviderUrlNormalizer {
    private val KNOWN_ENDPOINTS = setOf(
        "player_api.php",
        "xmltv.php",
        "timeshift.php",
        "portal.php"
    )

    fun normalizeXtreamBase(value: String, defaultScheme: String = "https"): String {
        var candidate = value.trim()
        // Blank input gives an empty string, not a URL.
        if (candidate.isBlank()) return ""
        if (!candidate.startsWith("http://", ignoreCase = true) &&
            !candidate.startsWith("https://", ignoreCase = true)
        ) {
            candidate = "${defaultScheme.lowercase(Locale.ROOT)}://$candidate"
        }
        val parsedOrNull = runCatching { URI(candidate) }
        val parsed = parsedOrNull.getOrNull()
        // If URI parsing fails, query and fragment are cut off by hand instead.
        if (parsed == null) {
            return ensureTrailingSlash(candidate.substringBefore('?').substringBefore('#'))
        }

        val scheme = parsed.scheme?.lowercase(Locale.ROOT).orEmpty().ifBlank {
            defaultScheme.lowercase(Locale.ROOT)
        }
        // Drop any user-info part from the authority
        val authority = parsed.rawAuthority.orEmpty().substringAfterLast('@')
        if (authority.isBlank()) {
            return ensureTrailingSlash(candidate.substringBefore('?').substringBefore('#'))
        }

        var path = (parsed.rawPath ?: "").replace(Regex("/{2,}"), "/").trimEnd('/')
        val lastSegment = path.substringAfterLast('/', path).lowercase(Locale.ROOT)
        // The match ignores case. Example: raw path "/a//player_api.php/" collapses to
        // "/a/player_api.php", its last segment matches, and the path becomes "/a".
        if (lastSegment in KNOWN_ENDPOINTS) {
            path = path.substringBeforeLast('/', "")
        }
        // An empty path becomes "/", and "/a" becomes "/a/".
        path = path.ifBlank { null }?.let { "/${it.trim('/')}/" } ?: "/"

        return "$scheme://$authority$path"
    }

    private fun ensureTrailingSlash(value: String): String {
        return if (value.endsWith('/')) value else "$value/"
    }
}
