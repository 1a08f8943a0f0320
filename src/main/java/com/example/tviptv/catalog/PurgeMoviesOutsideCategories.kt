package com.example.tviptv.catalog

/**
 * Remove do catálogo local todos os filmes cuja `categoryId` não está na lista.
 * IDs não positivos são ignorados; sem IDs válidos nada é apagado.
 */
suspend fun CatalogRepository.purgeMoviesOutsideCategoriesInner(categoryIds: List<Long>) {
    // For example, [3, 0, 3, -1] becomes [3].
    val allowed = categoryIds.filter { it > 0L }.distinct()
    if (allowed.isEmpty()) return
    movies.clearExceptCategories(allowed)
}
