/*
 * Saves and restores where focus sat on a TV screen, as a section id, item key and position kept
 * per scope string in a private SharedPreferences file. Each scope uses three keys: the scope
 * followed by ".section", ".item" and ".position". Values never saved read back as empty strings
 * and 0, and negative positions are clamped to 0 both when saving and when reading.
 */
package com.example.tviptv.util

import android.content.Context

object TvFocusMemory {
    private const val PREFS = "tv_focus_memory_v1"

    data class Snapshot(
        val sectionId: String = "",
        val itemKey: String = "",
        val position: Int = 0
    )

    fun read(context: Context, scope: String): Snapshot {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Snapshot(
            sectionId = prefs.getString("$scope.section", "").orEmpty(),
            itemKey = prefs.getString("$scope.item", "").orEmpty(),
            position = prefs.getInt("$scope.position", 0).coerceAtLeast(0)
        )
    }

    fun save(
        context: Context,
        scope: String,
        sectionId: String = "",
        itemKey: String = "",
        position: Int = 0
    ) {
        // apply() writes to disk in the background, but a read made right after it already sees
        // the new values.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("$scope.section", sectionId)
            .putString("$scope.item", itemKey)
            .putInt("$scope.position", position.coerceAtLeast(0))
            .apply()
    }
}
