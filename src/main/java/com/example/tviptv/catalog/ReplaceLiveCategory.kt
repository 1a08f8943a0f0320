/*
 * Upserts a category's live channels, first deleting that category's rows only when
 * replaceExisting is set.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.LiveChannelEntity

internal suspend fun CatalogRepository.replaceLiveCategory(
    replaceExisting: Boolean,
    categoryId: Long,
    entities: List<LiveChannelEntity>,
) {
    if (replaceExisting) {
        live.clearCategory(categoryId)
    }
    live.upsertAll(entities)
}
