/*
 * Holds the decoded bootstrap reply: four flags, an optional manifest and rails, and error text,
 * with defaults used for any key the JSON omits.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudDiscoveryBootstrapResponse(
    val ok: Boolean = false,
    val cachedOnly: Boolean = true,
    val batch: Boolean = true,
    val defaultCatalog: Boolean = true,
    val manifest: CloudDiscoveryManifestResponse? = null,
    val rails: CloudDiscoveryBootstrapRails? = null,
    val error: String? = null,
    val message: String? = null,
)
