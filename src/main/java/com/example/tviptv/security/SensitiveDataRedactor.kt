/*
 * Masks secrets in free text by applying four regex substitutions in a fixed order. Each
 * substitution keeps the matched prefix, such as the scheme, path kind, parameter name or header
 * name, and replaces only the secret value with asterisks.
 */
package com.example.tviptv.security

/**
 * Masks credentials and tokens embedded in URLs and header-like text.
 */
object SensitiveDataRedactor {
    private val querySecret = Regex(
        "(?i)([?&](?:username|user|password|pass|token|api[_-]?key|auth|mac|device[_-]?id|serial(?:[_-]?number)?|signature)=)[^&#\\s]+"
    )
    private val xtreamPath = Regex("(?i)/(live|movie|series)/[^/\\s]+/[^/\\s]+/")
    private val basicAuth = Regex("(?i)(https?://)[^/@\\s]+@")
    private val authorizationHeader = Regex("(?i)((?:authorization|proxy-authorization|x-api-key|api-key)\\s*[:=]\\s*)(?:bearer\\s+)?[^\\s,;]+")

    fun redact(value: String?): String {
        if (value.isNullOrEmpty()) return value.orEmpty()
        return value
            .replace(basicAuth, "$1***@")
            .replace(xtreamPath) { match -> "/${match.groupValues[1]}/***/***/" }
            .replace(querySecret, "$1***")
            .replace(authorizationHeader, "$1***")
    }
}
