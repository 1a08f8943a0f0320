/*
 * Removes only the stored base URL, user and password, leaving every provider-scoped setting in
 * place.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearActiveCredentialsOnly() {
    remove(AppPrefs.KEY_BASE)
    remove(AppPrefs.KEY_USER)
    remove(AppPrefs.KEY_PASS)
}
