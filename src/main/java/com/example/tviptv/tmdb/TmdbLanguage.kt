/*
 * Holds one language entry; any of its fields may be missing or null.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TmdbLanguage(
    @Json(name = "iso_639_1") val iso6391: String? = null,
    @Json(name = "english_name") val englishName: String? = null,
    @Json(name = "name") val name: String? = null,
) {
    /**
     * Trimmed iso6391, empty when null; " en " gives "en".
     */
    val code: String
        get() = iso6391?.trim().orEmpty()
}
