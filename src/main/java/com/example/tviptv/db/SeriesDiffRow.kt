/*
 * Row shape filled by SeriesDao.diffRowsByIds, whose column aliases match these property names.
 */
package com.example.tviptv.db

data class SeriesDiffRow(
    val seriesId: Long,
    val name: String,
    val providerTitle: String?,
    val posterUrl: String?,
    val tmdbId: Long?,
    val addedAt: Long?,
    val year: Int?,
    val categoryId: Long
)
