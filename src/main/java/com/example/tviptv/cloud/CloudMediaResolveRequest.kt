/*
 * Moshi-serializable data class holding a provider title and type, an optional year and ids, and
 * two flags that default to false.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudMediaResolveRequest(
  val providerTitle: String,
  val type: String,
  val year: Int? = null,
  val tmdbId: Long? = null,
  val imdbId: String? = null,
  val forceRefresh: Boolean = false,
  val cacheOnly: Boolean = false,
)
