/*
 * Keeps EPG reminders as one JSON array string in the app's preferences DataStore and converts it
 * with a Moshi list adapter. Reads go through remindersFlow, which decodes the array and sorts it
 * by start time; list takes a single snapshot of that flow. Each write runs inside a DataStore
 * edit that decodes the current array, changes it and writes the whole array back, so writes do
 * not overwrite each other's changes. Missing or unreadable JSON counts as an empty list on both
 * the read and write paths.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.tviptv.AppPrefs
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object EpgReminderStore {

    private val KEY_JSON = stringPreferencesKey("epg_reminders_json")

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val listType: ParameterizedType = Types.newParameterizedType(
        MutableList::class.java,
        EpgReminder::class.java
    )
    private val adapter = moshi.adapter<List<EpgReminder>>(listType)

    fun remindersFlow(ctx: Context): Flow<List<EpgReminder>> =
        AppPrefs.dataStore(ctx).data.map { prefs ->
            val raw = prefs[KEY_JSON].orEmpty()
            // Unreadable or missing JSON yields an empty list
            runCatching { adapter.fromJson(raw).orEmpty() }.getOrElse { emptyList() }
                .sortedBy { it.startMs }
        }

    suspend fun list(ctx: Context): List<EpgReminder> = remindersFlow(ctx).first()

    suspend fun upsert(ctx: Context, r: EpgReminder) {
        AppPrefs.dataStore(ctx).edit { prefs ->
            val current = runCatching { adapter.fromJson(prefs[KEY_JSON].orEmpty()).orEmpty() }
                .getOrElse { emptyList() }
                .toMutableList()
            // A reminder with the same id is replaced in place and keeps its position; otherwise
            // it is appended, since sorting happens only on read.
            val idx = current.indexOfFirst { it.id == r.id }
            if (idx >= 0) current[idx] = r else current.add(r)
            prefs[KEY_JSON] = adapter.toJson(current)
        }
    }

    /**
     * Removing an unknown id writes the same list back; unreadable stored JSON is overwritten with
     * an empty array.
     */
    suspend fun remove(ctx: Context, id: String) {
        AppPrefs.dataStore(ctx).edit { prefs ->
            val current = runCatching { adapter.fromJson(prefs[KEY_JSON].orEmpty()).orEmpty() }
                .getOrElse { emptyList() }
                .filterNot { it.id == id }
            prefs[KEY_JSON] = adapter.toJson(current)
        }
    }

    /**
     * Writes an empty JSON array rather than removing the key, so readers see an empty list either
     * way.
     */
    suspend fun clear(ctx: Context) {
        AppPrefs.dataStore(ctx).edit { prefs ->
            prefs[KEY_JSON] = adapter.toJson(emptyList())
        }
    }
}
