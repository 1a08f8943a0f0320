/*
 * Keeps per-content subtitle selections as one JSON map under a single preferences key, which
 * every method reads and every writer rewrites whole inside a DataStore edit. Entries are keyed by
 * a hash of the active provider scope, the active profile and the trimmed content key, so one item
 * can hold separate choices per account and profile. Entries still stored under the raw content
 * key are read as a fallback and are moved to the hashed key when a write or getValid touches
 * them. Selections whose local file is missing or empty are dropped by getValid and
 * removeMissingFiles.
 */
package com.example.tviptv.subtitles

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.tviptv.AppPrefs
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.providers.ProviderAccountsStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.text.Charsets

object SubtitleStore {
    private val KEY_MAP = stringPreferencesKey("sub_map_json")

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val mapType = Types.newParameterizedType(Map::class.java, String::class.java, SubtitleSelection::class.java)
    private val adapter = moshi.adapter<Map<String, SubtitleSelection>>(mapType)

    fun mapFlow(ctx: Context): Flow<Map<String, SubtitleSelection>> =
        AppPrefs.dataStore(ctx).data.map { prefs ->
            val json = prefs[KEY_MAP].orEmpty()
            // A missing or unparsable value yields an empty map instead of an exception.
            runCatching { adapter.fromJson(json) }.getOrNull().orEmpty()
        }

    suspend fun get(ctx: Context, contentKey: String): SubtitleSelection? {
        val map = mapFlow(ctx).first()
        // The hashed key wins over a legacy raw-key entry, and nothing is migrated here.
        return map[storageKey(ctx, contentKey)] ?: map[contentKey]
    }

    /** Valida o arquivo selecionado e migra chaves v1 preservando as escolhas antigas. */
    suspend fun getValid(ctx: Context, contentKey: String): SubtitleSelection? {
        val map = mapFlow(ctx).first()
        val k = storageKey(ctx, contentKey)
        val sel = map[k] ?: map[contentKey] ?: return null
        val f = localFile(sel.localPath)
        // A missing, non-regular or zero-length file deletes the entry under both keys and returns
        // null.
        if (f == null || !f.isFile || f.length() <= 0L) {
            remove(ctx, contentKey)
            return null
        }
        // A selection found only under the raw key is rewritten under the hashed key, and put
        // drops the raw entry.
        if (!map.containsKey(k)) {
            put(ctx, contentKey, sel)
        }
        return sel
    }

    suspend fun put(ctx: Context, contentKey: String, sel: SubtitleSelection) {
        AppPrefs.dataStore(ctx).edit { prefs ->
            val json = prefs[KEY_MAP].orEmpty()
            // If parsing fails the edit starts from an empty map, so stored entries that could not
            // be read are overwritten.
            val cur = (runCatching { adapter.fromJson(json) }.getOrNull() ?: emptyMap()).toMutableMap()
            cur[storageKey(ctx, contentKey)] = sel
            // Removing the raw key completes the migration to the scoped key.
            cur.remove(contentKey)
            prefs[KEY_MAP] = adapter.toJson(cur)
        }
    }

    suspend fun remove(ctx: Context, contentKey: String) {
        AppPrefs.dataStore(ctx).edit { prefs ->
            val json = prefs[KEY_MAP].orEmpty()
            val cur = (runCatching { adapter.fromJson(json) }.getOrNull() ?: emptyMap()).toMutableMap()
            cur.remove(storageKey(ctx, contentKey))
            cur.remove(contentKey)
            prefs[KEY_MAP] = adapter.toJson(cur)
        }
    }

    /** Atualiza o último uso da seleção e a data de modificação do arquivo local. */
    suspend fun touch(ctx: Context, contentKey: String) {
        AppPrefs.dataStore(ctx).edit { prefs ->
            val json = prefs[KEY_MAP].orEmpty()
            val cur = (runCatching { adapter.fromJson(json) }.getOrNull() ?: emptyMap()).toMutableMap()
            val scoped = storageKey(ctx, contentKey)
            // The scoped entry is preferred and the legacy entry is the fallback; if neither
            // exists the edit returns without writing.
            val key = if (cur.containsKey(scoped)) scoped else contentKey
            val current = cur[key] ?: return@edit
            cur[scoped] = current.copy(lastUsedMs = System.currentTimeMillis())
            if (key != scoped) cur.remove(key)
            prefs[KEY_MAP] = adapter.toJson(cur)
            // Only file-scheme or scheme-less paths get their modification time bumped.
            localFile(current.localPath)?.let { it.setLastModified(System.currentTimeMillis()) }
        }
    }

    /** Persiste o ajuste de sincronia, limitado a ±5 minutos. */
    suspend fun updateDelay(ctx: Context, contentKey: String, delayMs: Long) {
        AppPrefs.dataStore(ctx).edit { prefs ->
            val json = prefs[KEY_MAP].orEmpty()
            val cur = (runCatching { adapter.fromJson(json) }.getOrNull() ?: emptyMap()).toMutableMap()
            val scoped = storageKey(ctx, contentKey)
            val key = if (cur.containsKey(scoped)) scoped else contentKey
            val current = cur[key] ?: return@edit
            cur[scoped] = current.copy(
                delayMs = delayMs.coerceIn(-300_000L, 300_000L),
                lastUsedMs = System.currentTimeMillis(),
            )
            if (key != scoped) cur.remove(key)
            prefs[KEY_MAP] = adapter.toJson(cur)
        }
    }

    /** Apaga todas as seleções salvas. */
    suspend fun clear(ctx: Context) {
        AppPrefs.dataStore(ctx).edit { prefs -> prefs[KEY_MAP] = adapter.toJson(emptyMap()) }
    }

    /** Remove metadados cujo arquivo local foi apagado ou está vazio. */
    suspend fun removeMissingFiles(ctx: Context) {
        AppPrefs.dataStore(ctx).edit { prefs ->
            val json = prefs[KEY_MAP].orEmpty()
            val cur = runCatching { adapter.fromJson(json) }.getOrNull().orEmpty()
            val cleaned = cur.filterValues { sel ->
                val f = localFile(sel.localPath)
                f != null && f.isFile && f.length() > 0L
            }
            // Preferences are written only when at least one entry was removed.
            if (cleaned.size != cur.size) prefs[KEY_MAP] = adapter.toJson(cleaned)
        }
    }

    private fun storageKey(ctx: Context, contentKey: String): String {
        // Scope and profile are read at call time, so the same content key hashes differently
        // after a switch of account or profile.
        val scope = ProviderAccountsStore.activeScopeNow(ctx)
        val profile = ProfilesStore.activeProfileIdNow(ctx)
        val body = "$scope|$profile|${contentKey.trim()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8))
        // The first 16 of the 32 digest bytes become 32 hex characters after "v2:"; masking with
        // 0xff makes a byte of -1 print as "ff".
        return "v2:" + digest.take(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Values with a content or other scheme return null, so those selections count as missing in
     * getValid and removeMissingFiles.
     */
    private fun localFile(value: String): File? {
        val uri = runCatching { Uri.parse(value) }.getOrNull()
        return when (uri?.scheme?.lowercase()) {
            "file" -> uri?.path?.let(::File)
            null, "" -> File(value)
            else -> null
        }
    }
}
