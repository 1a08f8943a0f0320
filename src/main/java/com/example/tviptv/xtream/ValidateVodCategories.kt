/*
 * Returns the repository's vodCategories() result unchanged, adding no checks of its own.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.validateVodCategories(): List<Category> = vodCategories()
