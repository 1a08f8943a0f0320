package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType

import java.util.concurrent.CancellationException

internal class RefreshCategoriesOrFalse(
    private val repository: CatalogRepository,
    private val type: CatalogType,
) {
    /** Refreshes the categories of [type]; any failure other than cancellation yields false. */
    suspend operator fun invoke(): Boolean =
        try {
            repository.refreshCategories(type)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            false
        }
}
