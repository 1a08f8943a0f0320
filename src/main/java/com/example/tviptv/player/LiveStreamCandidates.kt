/*
 * Builds the ordered list of URLs to try for one live stream: the given URL, then the same path
 * with its extension swapped, dropped or appended, each with the original query and fragment put
 * back on.
 */
package com.example.tviptv.player

internal object LiveStreamCandidates {
    // Returns the URL itself first, then variants of its path with alternative stream
    // extensions; query and fragment are kept on each variant.
    fun candidates(resolvedUrl: String): List<String> {
        val url = resolvedUrl.trim()
        if (url.isBlank()) return emptyList()
        val fragmentIndex = url.indexOf('#').takeIf { it >= 0 } ?: url.length
        // A '?' after the '#' is part of the fragment, so it only counts before it: for
        // "a/b.ts#x?y" the path is "a/b.ts" and the suffix is "#x?y".
        val queryIndex = url.indexOf('?').takeIf { it in 0..fragmentIndex }
        val pathEnd = minOf(queryIndex ?: fragmentIndex, fragmentIndex)
        val path = url.substring(0, pathEnd)
        val suffix = url.substring(pathEnd)
        val slash = path.lastIndexOf('/')
        val dot = path.lastIndexOf('.').takeIf { it > slash }
        val extension = dot?.let { path.substring(it + 1).lowercase() }.orEmpty()
        val base = if (dot == null) path else path.substring(0, dot)
        val result = linkedSetOf<String>()
        fun add(value: String) {
            if (value.isNotBlank()) result += value + suffix
        }

        result += url
        when (extension) {
            "m3u8" -> {
                add("$base.ts")
                add(base)
            }
            "ts" -> {
                add("$base.m3u8")
                add(base)
            }
            "mp4", "mkv", "avi" -> {
                add("$base.m3u8")
                add("$base.ts")
                add(base)
            }
            else -> {
                add("$path.m3u8")
                add("$path.ts")
            }
        }
        return result.toList()
    }
}
