package com.example.tviptv.xtream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Both keys are required; CategoryJsonAdapter rejects a missing or null id or name.
 */
@JsonClass(generateAdapter = true)
data class Category(
    @Json(name = "category_id") val categoryId: String,
    @Json(name = "category_name") val categoryName: String
)
