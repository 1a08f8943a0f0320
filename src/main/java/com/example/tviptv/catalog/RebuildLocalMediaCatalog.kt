package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType

/**
 * Não reconstrói listas: garante as categorias carregadas, conta-as, reporta progresso
 * e grava a hora da reconstrução nos metadados do catálogo.
 */
suspend fun CatalogRepository.rebuildLocalMediaCatalogWork(
    type: CatalogType,
    onProgress: ((done: Int, total: Int, items: Int) -> Unit)? = null,
): CatalogRepository.LocalCatalogBuildResult {
    // Other types get a default result, with no loading and no timestamp written.
    if (type != CatalogType.MOVIE && type != CatalogType.SERIES) {
        return CatalogRepository.LocalCatalogBuildResult(type)
    }

    ensureCategoriesLoaded(type)
    val totalCategories = cats.count(type)
    // No lists are built, so progress is a single step with zero items.
    onProgress?.invoke(1, 1, 0)
    // The timestamp is stored as epoch-millisecond text, only after the categories are loaded.
    meta.put(
        CatalogMetaEntity(
            key = localCatalogKey(type),
            value = System.currentTimeMillis().toString(),
        ),
    )

    return CatalogRepository.LocalCatalogBuildResult(
        type = type,
        categories = totalCategories,
        items = 0,
        failedCategories = 0,
    )
}
