package com.example.tviptv.db

/**
 * Three-column projection of live_channels, filled by LiveDao.liteByIds.
 */
data class LiveLite(
  val streamId: Long,
  val name: String,
  val logoUrl: String?
)
