/*
 * Removes every provider-scoped preference as well as the stored base URL, user and password, so
 * no provider state remains.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearAllProviderState() {
    val scoped = asMap().keys.filter { AppPrefs.isProviderScopedKey(it.name) }
    scoped.forEach { remove(it) }
    remove(AppPrefs.KEY_BASE)
    remove(AppPrefs.KEY_USER)
    remove(AppPrefs.KEY_PASS)
}
