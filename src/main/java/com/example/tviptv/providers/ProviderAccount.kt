/*
 * Stores one saved provider account with its login, catalog database and provider state, and
 * repacks the URL and login into XtreamCreds.
 */
package com.example.tviptv.providers

import com.example.tviptv.prefs.XtreamCreds

data class ProviderAccount(
    val id: String,
    val name: String,
    val baseUrl: String,
    val username: String,
    val password: String,
    val catalogDatabase: String,
    val providerStateJson: String,
    val createdAt: Long,
    val lastUsedAt: Long,
    val providerType: ProviderType = ProviderType.XTREAM
) {
    fun credentials(): XtreamCreds = XtreamCreds(baseUrl, username, password)

    /**
     * True only for STALKER; an account built without a type is XTREAM.
     */
    val isStalker: Boolean
        get() = providerType == ProviderType.STALKER
}
