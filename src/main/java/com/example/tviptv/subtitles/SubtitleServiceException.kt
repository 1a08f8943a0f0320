/*
 * Signals a failure in the subtitle service, with an optional underlying cause.
 */
package com.example.tviptv.subtitles

class SubtitleServiceException(message: String, cause: Throwable? = null) : Exception(message, cause)
