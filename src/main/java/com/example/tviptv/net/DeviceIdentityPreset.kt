/*
 * Describes one named set of HTTP request headers, with default accept values and a "category •
 * name" label.
 */
package com.example.tviptv.net

data class DeviceIdentityPreset(
    val id: String,
    val category: String,
    val name: String,
    val userAgent: String,
    val accept: String = "*/*",
    val acceptLanguage: String = "en-US,en;q=0.9",
    val acceptEncoding: String = "identity",
    val extraHeaders: Map<String, String> = emptyMap()
) {
    val displayName: String
        get() = "$category • $name"
}
