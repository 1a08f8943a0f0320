/*
 * Requests series categories from api.categories with the get_series_categories action string.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.fetchSeriesCategories(): List<Category> {
    return api.categories(user, pass, action = "get_series_categories")
}
