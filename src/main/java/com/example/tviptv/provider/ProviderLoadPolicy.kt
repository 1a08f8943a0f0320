package com.example.tviptv.provider

internal object ProviderLoadPolicy {
    /**
     * Zero means never refreshed, and a checkpoint later than now is stale. The TTL bound is
     * inclusive: refreshed at 1000 with ttl 500, it stays fresh through 1500.
     */
    fun isSuccessfulCheckpointFresh(
        lastSuccessfulRefreshMs: Long,
        nowMs: Long,
        ttlMs: Long,
    ): Boolean = lastSuccessfulRefreshMs > 0L &&
        nowMs >= lastSuccessfulRefreshMs &&
        nowMs - lastSuccessfulRefreshMs <= ttlMs

    fun isLocalCacheFresh(
        localCount: Int,
        lastSuccessfulRefreshMs: Long,
        nowMs: Long,
        ttlMs: Long,
    ): Boolean = localCount > 0 &&
        isSuccessfulCheckpointFresh(lastSuccessfulRefreshMs, nowMs, ttlMs)

    fun shouldCacheProviderResponse(itemCount: Int): Boolean = itemCount > 0

    /**
     * An explicit empty-category result is only a valid cache hit when a successful
     * checkpoint says that empty result is current.
     */
    fun isEmptyCategoryCheckpointFresh(
        localCount: Int,
        lastSuccessfulRefreshMs: Long,
        nowMs: Long,
        ttlMs: Long,
    ): Boolean = localCount == 0 &&
        isSuccessfulCheckpointFresh(lastSuccessfulRefreshMs, nowMs, ttlMs)

    /**
     * An empty whitelist means every available category remains eligible. Only an explicit list filters.
     * If none of the explicit IDs is among the available categories, the whitelist is treated as stale.
     */
    fun isCategoryAllowed(
        categoryId: Long,
        whitelist: Collection<Long>,
        availableCategoryIds: Collection<Long>,
    ): Boolean {
        // Non-positive IDs are rejected even when the whitelist is empty.
        if (categoryId <= 0) return false
        val hasExplicitWhitelist = whitelist.isNotEmpty()
        if (!hasExplicitWhitelist) return availableCategoryIds.contains(categoryId)
        if (whitelist.contains(categoryId)) return true
        // With whitelist {7} and available {3, 4}, 3 and 4 pass. With whitelist {3, 9}, only 3
        // passes.
        val whitelistHasMatchingProviderCategory = whitelist.any(availableCategoryIds::contains)
        return !whitelistHasMatchingProviderCategory && availableCategoryIds.contains(categoryId)
    }
}
