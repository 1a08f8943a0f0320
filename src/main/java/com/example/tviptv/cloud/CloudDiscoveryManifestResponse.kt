/*
 * Holds the cloud discovery manifest reply read from JSON; every property has a default, so a
 * missing key takes its default, and serverDoesNotRebuildOnRead defaults to true.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudDiscoveryManifestResponse(
    val ok: Boolean = false,
    val mode: String? = null,
    val version: String? = null,
    val movieVersion: String? = null,
    val seriesVersion: String? = null,
    val updatedAt: Long = 0L,
    val rails: CloudDiscoveryRailsInfo? = null,
    val serverDoesNotRebuildOnRead: Boolean = true,
    val providerCredentialsOnServer: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
