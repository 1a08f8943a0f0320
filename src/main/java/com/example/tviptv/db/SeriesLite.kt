/*
 * Subset of series columns that leaves out category, backdrop and timestamp fields.
 */
package com.example.tviptv.db

data class SeriesLite(
  val seriesId: Long,
  val name: String,
  val posterUrl: String?,
  val year: Int? = null,
  val overview: String? = null,
  val rating: Double? = null,
  val tmdbId: Long? = null
)
