/*
 * Carries an installation id and app version for a heartbeat; platform defaults to "android-tv".
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudDeviceHeartbeatRequest(
  val installationId: String,
  val appVersionCode: Long,
  val appVersionName: String,
  val platform: String = "android-tv",
)
