package com.example.tviptv.profiles

import com.squareup.moshi.JsonClass

/**
 * Represents a profile of the application.
 * Profiles capture the content categories locked for them and an optional
 * hash of the user supplied PIN code.
 */
@JsonClass(generateAdapter = true)
data class UserProfile(
    val id: String,
    val name: String,
    val pinHash: String? = null,
    val lockedLiveCategories: List<Long> = emptyList(),
    val lockedMovieCategories: List<Long> = emptyList(),
    val lockedSeriesCategories: List<Long> = emptyList()
)
