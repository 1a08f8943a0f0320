/*
 * Splits the provider's movie and series category IDs into a small priority batch and a remaining
 * list, and stores batches as a semicolon-separated string. priority() and remaining() both build
 * their keys through allProviderCategories. Callers must pass the same provider lists to both so
 * that the two results never overlap and together cover every provider category.
 */
package com.example.tviptv.sync

import com.example.tviptv.db.CatalogType

/** Builds the priority and remaining provider category lists for background loading. */
object ProviderCatalogPlan {
    /**
     * Cap on the priority batch, applied both to startup picks and to the fallback list.
     */
    const val MAX_PRIORITY_CATEGORIES = 15

    fun priority(
        startupMovies: Collection<Long>,
        startupSeries: Collection<Long>,
        providerMovies: Collection<Long>,
        providerSeries: Collection<Long>,
    ): List<ProviderCategoryKey> {
        val valid = allProviderCategories(providerMovies, providerSeries).toSet()
        // Non-positive startup IDs are dropped before keys are built, because the key constructor
        // would throw on them. Movies come before series, so with 20 valid startup movies and 5
        // series, only the first 15 movies survive the cap.
        return (startupMovies.map { it.takeIf { id -> id > 0 }?.let { ProviderCategoryKey(CatalogType.MOVIE, it) } }.filterNotNull() +
            startupSeries.map { it.takeIf { id -> id > 0 }?.let { ProviderCategoryKey(CatalogType.SERIES, it) } }.filterNotNull())
            .distinct()
            .filter(valid::contains)
            .take(MAX_PRIORITY_CATEGORIES)
            .ifEmpty { allProviderCategories(providerMovies, providerSeries).take(MAX_PRIORITY_CATEGORIES) }
    }

    fun remaining(
        priority: Collection<ProviderCategoryKey>,
        providerMovies: Collection<Long>,
        providerSeries: Collection<Long>,
    ): List<ProviderCategoryKey> {
        val planned = priority.toSet()
        // Keeps provider order, so the remaining list resumes exactly where a fallback priority
        // batch stopped.
        val useful = allProviderCategories(providerMovies, providerSeries)
        return useful.filterNot(planned::contains)
    }

    fun allProviderCategories(
        providerMovies: Collection<Long>,
        providerSeries: Collection<Long>,
    ): List<ProviderCategoryKey> {
        val movies = providerMovies.mapNotNull { it.takeIf { id -> id > 0 }?.let { id -> ProviderCategoryKey(CatalogType.MOVIE, id) } }
        val series = providerSeries.mapNotNull { it.takeIf { id -> id > 0 }?.let { id -> ProviderCategoryKey(CatalogType.SERIES, id) } }
        return (movies + series).distinct()
    }

    fun encode(keys: Collection<ProviderCategoryKey>): String = keys.distinct().joinToString(";") { it.encode() }
    /**
     * Malformed entries are skipped, so a null or empty string yields an empty list.
     */
    fun decode(raw: String?): List<ProviderCategoryKey> = raw.orEmpty().split(';')
        .mapNotNull(ProviderCategoryKey::decode)
        .distinct()
}
