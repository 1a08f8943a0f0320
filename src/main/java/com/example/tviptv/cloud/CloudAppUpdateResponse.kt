/*
 * Holds the result of an app update check: version numbers, size, digests, signature schemes,
 * download link and error text. Every field has a default, so keys missing from the JSON still
 * decode.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudAppUpdateResponse(
  val ok: Boolean = false,
  val available: Boolean = false,
  val currentVersionCode: Long = 0,
  val versionName: String? = null,
  val versionCode: Long = 0,
  val sizeBytes: Long = 0,
  val sha256: String? = null,
  val certificateSha256: String? = null,
  val signatureSchemes: List<String> = emptyList(),
  val downloadUrl: String? = null,
  val notes: String? = null,
  val publishedAt: Long = 0,
  val error: String? = null,
  val message: String? = null,
)
