/*
 * Returns the repository's seriesCategories() result unchanged, adding no checks of its own.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.validateSeriesCategories(): List<Category> = seriesCategories()
