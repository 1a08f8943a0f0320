/*
 * Tags which input supplied a resolved season or episode number, or that none did.
 */
package com.example.tviptv.ui.episodes

enum class EpisodeNumberSource {
    PROVIDER_FIELD,
    PROVIDER_SEASON_GROUP,
    TITLE_CODE,
    MISSING,
}
