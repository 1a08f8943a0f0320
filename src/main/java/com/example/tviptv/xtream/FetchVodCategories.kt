/*
 * Requests categories from api.categories with the get_vod_categories action string.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.fetchVodCategories(): List<Category> = api.categories(user, pass, action = "get_vod_categories")
