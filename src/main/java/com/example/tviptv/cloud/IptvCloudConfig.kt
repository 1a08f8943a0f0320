package com.example.tviptv.cloud

object IptvCloudConfig {
    private const val DISABLED_BASE_URL = "https://127.0.0.1/"

    private val configuredBaseUrl = "https://cloud.example/api/v1/".trim()
    private val configuredSchemeAllowed = configuredBaseUrl.startsWith("https://", ignoreCase = true)

    /**
     * A non-https URL falls back to the loopback placeholder, which turns ENABLED off. Retrofit
     * requires the trailing slash.
     */
    val BASE_URL: String = configuredBaseUrl
        .takeIf { configuredSchemeAllowed }
        ?.let { if (it.endsWith('/')) it else "$it/" }
        ?: DISABLED_BASE_URL

    val APP_KEY: String = "YOUR_APP_KEY".trim()

    val ENABLED: Boolean =
        BASE_URL != DISABLED_BASE_URL &&
            APP_KEY.isNotBlank()
}
