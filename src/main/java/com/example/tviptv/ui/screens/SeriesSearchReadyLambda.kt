package com.example.tviptv.ui.screens

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType

/**
 * Assure que le lookup global des séries est prêt avant une recherche.
 */
internal suspend fun CatalogRepository.ensureSeriesSearchReady() {
    // Prepares the global lookup for the series catalog only.
    ensureGlobalSearchReady(CatalogType.SERIES)
}
