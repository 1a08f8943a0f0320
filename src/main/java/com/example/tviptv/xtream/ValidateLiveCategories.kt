/*
 * Returns the repository's liveCategories() result unchanged, adding no checks of its own.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.validateLiveCategories(): List<Category> = liveCategories()
