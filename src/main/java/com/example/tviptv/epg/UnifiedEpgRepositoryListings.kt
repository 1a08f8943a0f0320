/*
 * Finds programme listings for one stream by trying sources in order, returning the first
 * non-empty result. A per-profile mapping can switch the lookup off or force a manual source.
 * Otherwise it tries the provider's short EPG, then its XML EPG, then refreshes and retries the
 * XML, and finally tries automatically matched external sources.
 */
package com.example.tviptv.epg

import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.xtream.EpgListing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun UnifiedEpgRepository.listings(
    streamId: Long,
    limit: Int,
    channelName: String
): List<EpgListing> = withContext(Dispatchers.IO) {
    // Non-positive stream ids return nothing before any database access.
    if (streamId <= 0) return@withContext emptyList()
    val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
    val mapping = db.mappingDao().get(profileId, providerKey, streamId)
    // A DISABLED mapping skips every source, including the external fallback.
    if (mapping?.mode == "DISABLED") return@withContext emptyList()

    if (mapping?.mode == "MANUAL") {
        return@withContext listingsForMapping(mapping, limit, refreshMojTv = true)
    }

    val providerShort = providerShortListings(streamId, limit)
    if (providerShort.isNotEmpty()) return@withContext providerShort
    val providerXml = providerXmlListings(streamId, channelName, limit)
    if (providerXml.isNotEmpty()) return@withContext providerXml

    // Refresh the provider EPG if needed, then retry its XML listings.
    refreshProviderIfNeeded()
    val refreshedProviderXml = providerXmlListings(streamId, channelName, limit)
    if (refreshedProviderXml.isNotEmpty()) return@withContext refreshedProviderXml

    // Last resort: listings from automatically matched external sources.
    automaticExternalListings(profileId, streamId, channelName, limit, mapping)
}
