/*
 * Requests the live categories directly from the API, bypassing catsCache.
 */
package com.example.tviptv.xtream

suspend fun liveCategoriesFetch(repository: XtreamRepository): List<Category> {
    return repository.api.categories(repository.user, repository.pass, "get_live_categories")
}
