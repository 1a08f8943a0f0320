/*
 * Holds movie and series rail bundles; a missing list decodes as empty.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudDiscoveryBootstrapRails(
  val movie: List<CloudDiscoveryRailBundle> = emptyList(),
  val series: List<CloudDiscoveryRailBundle> = emptyList()
)
