/*
 * Validates header lines and host lists that the user types in. parseCustomHeaders turns the text
 * into an ordered header map plus per-line error messages, and keeps going after an error.
 * allowedHosts builds a lowercase host set, and hostIsAllowed checks a request host against it,
 * with support for "*." wildcard entries.
 */
package com.example.tviptv.net

import java.util.Locale

object DeviceIdentityRules {
    /**
     * Names must be 1 to 64 token characters, so a name with spaces fails.
     */
    private val headerName = Regex("^[A-Za-z0-9!#$%&'*+.^_`|~-]{1,64}$")
    /**
     * Checked against the lowercased name, so these are rejected in any casing.
     */
    private val blockedHeaders = setOf(
        "host", "content-length", "transfer-encoding", "connection",
        "proxy-authorization", "proxy-connection", "te", "trailer", "upgrade"
    )

    fun parseCustomHeaders(raw: String): ParsedIdentityHeaders {
        val headers = linkedMapOf<String, String>()
        val errors = mutableListOf<String>()
        raw.lineSequence().forEachIndexed { index, originalLine ->
            val line = originalLine.trim()
            // Skipped lines still count, so error line numbers match the raw 1-based input lines.
            if (line.isBlank() || line.startsWith('#')) return@forEachIndexed
            val separator = line.indexOf(':')
            // A leading colon (separator 0) is also reported as missing ':'.
            if (separator <= 0) {
                errors += "Line ${index + 1}: missing ':'"
                return@forEachIndexed
            }
            val name = line.substring(0, separator).trim()
            val value = line.substring(separator + 1).trim()
            val normalizedName = name.lowercase(Locale.ROOT)
            if (!headerName.matches(name) || normalizedName in blockedHeaders) {
                errors += "Line ${index + 1}: header '$name' is not allowed"
                return@forEachIndexed
            }
            if (value.isBlank() || value.length > 4096 || value.any { it == '\r' || it == '\n' }) {
                errors += "Line ${index + 1}: invalid value"
                return@forEachIndexed
            }
            // Names keep their case, so "X-Id" and "x-id" become separate keys, and a repeated
            // exact name keeps its last value.
            headers[name] = value
        }
        return ParsedIdentityHeaders(headers, errors)
    }

    fun allowedHosts(providerHost: String?, raw: String): Set<String> = buildSet {
        providerHost?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }?.let { add(it) }
        raw.split(',', ';', '\n', '\t', ' ')
            .asSequence()
            .map { it.trim().lowercase(Locale.ROOT).removePrefix("https://").removePrefix("http://").substringBefore('/') }
            .filter { it.isNotBlank() && it.length <= 253 }
            .forEach { add(it) }
    }

    fun hostIsAllowed(requestHost: String, allowedHosts: Set<String>): Boolean {
        val host = requestHost.trim().lowercase(Locale.ROOT)
        return allowedHosts.any { pattern ->
            if (pattern.startsWith("*.")) {
                val root = pattern.removePrefix("*.")
                // "*.tv.net" matches "tv.net" and "a.b.tv.net" but not "xtv.net".
                host == root || host.endsWith(".$root")
            } else {
                host == pattern
            }
        }
    }
}
