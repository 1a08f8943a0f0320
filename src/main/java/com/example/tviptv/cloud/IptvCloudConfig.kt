package com.example.tviptv.cloud

import com.example.tviptv.BuildConfig

object IptvCloudConfig {
    private const val DISABLED_BASE_URL = "https://127.0.0.1/"

    private val configuredBaseUrl = BuildConfig.DELTA_CLOUD_BASE_URL.trim()
    private val configuredSchemeAllowed = configuredBaseUrl.startsWith("https://", ignoreCase = true) ||
        (BuildConfig.DELTA_CLOUD_ALLOW_HTTP && configuredBaseUrl.startsWith("http://", ignoreCase = true))

    /**
     * A non-https URL (unless DELTA_CLOUD_ALLOW_HTTP) falls back to the loopback placeholder,
     * which turns ENABLED off. Retrofit requires the trailing slash.
     */
    val BASE_URL: String = configuredBaseUrl
        .takeIf { configuredSchemeAllowed }
        ?.let { if (it.endsWith('/')) it else "$it/" }
        ?: DISABLED_BASE_URL

    val APP_KEY: String = BuildConfig.DELTA_CLOUD_APP_KEY.trim()

    val ENABLED: Boolean =
        BASE_URL != DISABLED_BASE_URL &&
            APP_KEY.isNotBlank()
}
