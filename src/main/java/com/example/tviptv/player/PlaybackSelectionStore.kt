/*
 * Keeps each content item's audio and subtitle track choices in one private SharedPreferences
 * file, under keys that start with a hashed prefix of provider scope, active profile and content
 * key. read builds that prefix and falls back to a prefix without the scope when nothing is stored
 * and the default catalog is active, then reads four values. The save methods write or remove
 * values under the scoped prefix. A null or blank content key makes read return an empty Selection
 * and makes the saves do nothing.
 */
package com.example.tviptv.player

import android.content.Context
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.providers.ProviderAccountsStore
import java.security.MessageDigest

object PlaybackSelectionStore {
    const val SUBTITLE_SOURCE_EMBEDDED = "embedded"
    const val SUBTITLE_SOURCE_EXTERNAL = "external"
    const val SUBTITLE_SOURCE_OFF = "off"

    /**
     * The defaults mean nothing is stored: no language is chosen and subtitles are on.
     */
    data class Selection(
        val audioLanguage: String? = null,
        val subtitleLanguage: String? = null,
        val subtitlesOff: Boolean = false,
        val subtitleSource: String? = null,
    )

    fun read(context: Context, contentKey: String?): Selection {
        var prefix = prefix(context, contentKey) ?: return Selection()
        val preferences = context.getSharedPreferences("playback_track_selection_v1", Context.MODE_PRIVATE)
        // Nothing stored under the scoped key: on the default catalog, fall back to the
        // older key that was built without the provider scope.
        if (
            !preferences.contains("$prefix.audio") &&
            !preferences.contains("$prefix.subtitle") &&
            !preferences.contains("$prefix.subtitle_off") &&
            !preferences.contains("$prefix.subtitle_source") &&
            ProviderAccountsStore.activeCatalogDatabaseNow(context) == "catalog.db"
        ) {
            // Values found under the legacy prefix are only read, never copied over, because saves
            // always write under the scoped prefix.
            prefix = legacyPrefix(context, contentKey) ?: prefix
        }
        return Selection(
            audioLanguage = preferences.getString("$prefix.audio", null),
            subtitleLanguage = preferences.getString("$prefix.subtitle", null),
            subtitlesOff = preferences.getBoolean("$prefix.subtitle_off", false),
            subtitleSource = preferences.getString("$prefix.subtitle_source", null),
        )
    }

    /**
     * A blank language removes the key, so read then returns null for audio.
     */
    fun saveAudio(context: Context, contentKey: String?, language: String?) {
        val prefix = prefix(context, contentKey) ?: return
        context.getSharedPreferences("playback_track_selection_v1", Context.MODE_PRIVATE)
            .edit()
            .apply { if (language.isNullOrBlank()) remove("$prefix.audio") else putString("$prefix.audio", language) }
            .apply()
    }

    fun saveSubtitle(
        context: Context,
        contentKey: String?,
        language: String?,
        off: Boolean,
        source: String? = null,
    ) {
        val prefix = prefix(context, contentKey) ?: return
        context.getSharedPreferences("playback_track_selection_v1", Context.MODE_PRIVATE)
            .edit()
            .apply {
                if (language.isNullOrBlank()) remove("$prefix.subtitle") else putString("$prefix.subtitle", language)
                // Unlike the other two keys, subtitle_off is always written, so any subtitle save
                // marks the scoped prefix as used, and read stops falling back to the legacy
                // prefix.
                putBoolean("$prefix.subtitle_off", off)
                if (source.isNullOrBlank()) remove("$prefix.subtitle_source") else putString("$prefix.subtitle_source", source)
            }
            .apply()
    }

    // Key prefix: first 12 bytes of the SHA-256 of scope, profile and content key, as hex.
    private fun prefix(context: Context, contentKey: String?): String? {
        val key = contentKey?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val scope = ProviderAccountsStore.activeScopeNow(context)
        val profileId = ProfilesStore.activeProfileIdNow(context)
        return MessageDigest.getInstance("SHA-256")
            .digest("$scope|$profileId|$key".toByteArray())
            .take(12)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * This is the same hash without the provider scope, and read uses it only when no scoped key
     * exists and the active catalog is catalog.db.
     */
    private fun legacyPrefix(context: Context, contentKey: String?): String? {
        val key = contentKey?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val profileId = ProfilesStore.activeProfileIdNow(context)
        return MessageDigest.getInstance("SHA-256")
            .digest("$profileId|$key".toByteArray())
            .take(12)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
