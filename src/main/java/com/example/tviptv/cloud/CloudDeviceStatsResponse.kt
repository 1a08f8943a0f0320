/*
 * Reply shape for device stats; every field has a default, so partial JSON still decodes.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudDeviceStatsResponse(
  val ok: Boolean = false,
  val onlineUsers: Int = 0,
  val installedDevices: Int = 0,
  val onlineWindowSeconds: Int = 120,
  val generatedAt: Long = 0L,
  val error: String? = null,
  val message: String? = null
)
