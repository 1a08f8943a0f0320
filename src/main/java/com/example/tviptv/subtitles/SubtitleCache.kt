/*
 * Maps a content key and a language to a fixed file path under the app's files directory, so the
 * same subtitle is found again on later runs.
 */
package com.example.tviptv.subtitles

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Disk cache za preuzete titlove.
 * - Ključ: prvih 16 hex znakova od SHA1(contentKey|language).
 */
object SubtitleCache {
    /** Direktorij gdje držimo cached titlove. */
    fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, "subtitles")
        d.mkdirs()
        return d
    }

    fun fileFor(ctx: Context, contentKey: String, language: String, suffix: String = "srt"): File {
        // A blank language becomes und and is lowercased before hashing, so "EN" and "en" share
        // one file.
        val lang = language.trim().ifBlank { "und" }.lowercase()
        val hash = sha1("$contentKey|$lang").take(16)
        return File(dir(ctx), "sub_${hash}_$lang.$suffix")
    }

    private fun sha1(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        val b = md.digest(s.toByteArray(Charsets.UTF_8))
        return b.joinToString("") { String.format("%02x", it) }
    }
}
