/*
 * Holds one immutable set of request identity settings, with every header, host list and mode kept
 * as a plain string; data-class equality and copy() compare and derive sets field by field.
 */
package com.example.tviptv.net

data class DeviceIdentitySettings(
    val presetId: String,
    val userAgent: String,
    val accept: String,
    val acceptLanguage: String,
    val acceptEncoding: String,
    val referer: String,
    val origin: String,
    val allowedHosts: String,
    val customHeaders: String,
    val httpMode: String,
    val tlsMode: String,
    val followRedirects: Boolean
) {
    /**
     * The three AUTO constants share one string, so a stored value alone doesn't show which group
     * it belongs to.
     */
    companion object {
        const val HTTP_AUTO = "auto"
        const val HTTP_1_1 = "http1"

        const val TLS_AUTO = "auto"
        const val TLS_1_2 = "tls12"
        const val TLS_1_3 = "tls13"

        const val ENCODING_AUTO = "auto"
        const val ENCODING_IDENTITY = "identity"
    }
}
