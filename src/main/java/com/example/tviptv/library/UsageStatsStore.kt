/*
 * Stores per-key watch counts and last-watched times as one JSON string in the app's preferences
 * DataStore and reads them back as a map. usageFlow decodes the string each time the DataStore
 * emits. bump rereads, updates and rewrites the whole JSON inside one edit. topKeys ranks one
 * snapshot taken from usageFlow.
 */
package com.example.tviptv.library

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.example.tviptv.AppPrefs
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/*
 * UsageStatsStore. Keeps a JSON map (contentKey → {count, lastWatchedMs})
 * under a single DataStore string key.
 */
object UsageStatsStore {
    internal val KEY_USAGE = stringPreferencesKey("usage_stats_json")

    private val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val mapType = Types.newParameterizedType(
        Map::class.java, String::class.java, UsageEntry::class.java,
    )
    internal val adapter: JsonAdapter<Map<String, UsageEntry>> = moshi.adapter(mapType)

    fun usageFlow(ctx: Context): Flow<Map<String, UsageEntry>> =
        AppPrefs.dataStore(ctx).data.map { prefs ->
            val json = prefs[KEY_USAGE].orEmpty()
            // A missing key becomes an empty string; a value that fails to decode falls back to an
            // empty map instead of failing the flow.
            runCatching { adapter.fromJson(json) ?: emptyMap() }
                .getOrElse { emptyMap() }
        }

    /** Increments the count of the given contentKey by one and records the current time. */
    suspend fun bump(ctx: Context, contentKey: String) {
        // Read, change and write all happen in one edit transaction, so two concurrent bumps do
        // not overwrite each other's increment.
        AppPrefs.dataStore(ctx).edit { prefs ->
            val raw = prefs[KEY_USAGE].orEmpty()
            val cur: Map<String, UsageEntry> =
                runCatching { adapter.fromJson(raw) ?: emptyMap() }.getOrElse { emptyMap() }
            val existing = cur[contentKey]
            // Copies the decoded read-only map so the one entry can be replaced.
            val mutable = HashMap(cur)
            // An entry with count 2 becomes count 3, and a new key starts at 1.
            mutable[contentKey] = UsageEntry(
                count = (existing?.count ?: 0) + 1,
                lastWatchedMs = System.currentTimeMillis(),
            )
            prefs[KEY_USAGE] = adapter.toJson(mutable)
        }
    }

    /** Keys filtered by contentKey prefix, sorted by count then last watched time, both descending. */
    suspend fun topKeys(ctx: Context, prefix: String, limit: Int = 30): List<String> {
        // first() reads one snapshot and stops collecting the flow.
        val map = usageFlow(ctx).first()
        // Count 5 ranks above count 3, and equal counts put the newer timestamp first; at most
        // limit keys are returned.
        return map.entries
            .filter { it.key.startsWith(prefix) }
            .sortedWith(
                compareByDescending<kotlin.collections.Map.Entry<String, UsageEntry>> { it.value.count }
                    .thenByDescending { it.value.lastWatchedMs },
            )
            .take(limit)
            .map { it.key }
    }
}
