/*
 * Continues only after category setup is done, and then only when forced or when either catalog is
 * still incomplete.
 */
package com.example.tviptv.sync

internal object ProviderCatalogContinuationPolicy {
    fun shouldContinue(
        categorySetupDone: Boolean,
        forceRefresh: Boolean,
        providerBackfillComplete: Boolean,
        cloudCatalogComplete: Boolean = true
    ): Boolean {
        return categorySetupDone && (forceRefresh || !providerBackfillComplete || !cloudCatalogComplete)
    }
}
