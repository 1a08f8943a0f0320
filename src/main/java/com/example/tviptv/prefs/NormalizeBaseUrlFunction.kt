/*
 * Lets an AppPrefs instance be passed as a (String) -> String value, with each invoke calling its
 * normalizeBaseUrl.
 */
package com.example.tviptv.prefs

/** Function reference to [AppPrefs.normalizeBaseUrl]. */
internal class NormalizeBaseUrlFunction(private val receiver: AppPrefs) : (String) -> String {
    override fun invoke(p1: String): String {
        return receiver.normalizeBaseUrl(p1)
    }
}
