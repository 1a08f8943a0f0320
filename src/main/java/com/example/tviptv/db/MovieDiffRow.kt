/*
 * Projection of movie columns loaded by MovieDao.diffRowsByIds, one per matching streamId.
 */
package com.example.tviptv.db

data class MovieDiffRow(
  val streamId: Long,
  val name: String,
  val providerTitle: String?,
  val posterUrl: String?,
  val tmdbId: Long?,
  val addedAt: Long?,
  val containerExt: String?,
  val year: Int?,
  val categoryId: Long
)
