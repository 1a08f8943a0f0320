package com.example.tviptv.catalog

/**
 * Remove do catálogo local séries cuja `categoryId` não está na lista.
 * IDs não positivos são ignorados; sem IDs válidos nada é apagado.
 */
suspend fun CatalogRepository.purgeSeriesOutsideCategoriesInner(categoryIds: List<Long>) {
    val allowed = categoryIds.filter { it > 0L }.distinct()
    // Input such as [0, -2] returns here and deletes nothing.
    if (allowed.isEmpty()) return
    series.clearExceptCategories(allowed)
}
