package com.example.tviptv.net

/**
 * Header name/value pairs from parsing, plus the input lines that were not used.
 */
data class ParsedIdentityHeaders(
    val headers: Map<String, String>,
    val ignoredLines: List<String>
)
