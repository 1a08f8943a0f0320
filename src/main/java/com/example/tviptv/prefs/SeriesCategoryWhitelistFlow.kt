/*
 * Exposes the stored series category whitelist as a Flow, emitting an empty string while it is
 * unset.
 */
package com.example.tviptv.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun AppPrefs.seriesCategoryWhitelistFlow(): Flow<String> =
    context.dataStore.data.map { preferences ->
        preferences[KEY_SERIES_CAT_WHITELIST] ?: ""
    }
