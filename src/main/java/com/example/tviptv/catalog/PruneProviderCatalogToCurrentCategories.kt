package com.example.tviptv.catalog

/**
 * Alinha o catálogo local com as categorias indicadas: remove filmes e séries fora delas.
 * Uma lista vazia não apaga nada desse tipo.
 */
suspend fun CatalogRepository.pruneProviderCatalogToCurrentCategories(
    movieIds: List<Long>,
    seriesIds: List<Long>,
) {
    // An empty list never reaches clearExceptCategories; movies and series are pruned
    // independently.
    if (movieIds.isNotEmpty()) movies.clearExceptCategories(movieIds)
    if (seriesIds.isNotEmpty()) series.clearExceptCategories(seriesIds)
}
