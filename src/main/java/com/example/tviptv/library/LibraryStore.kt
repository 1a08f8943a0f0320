/*
 * Keeps four per-profile lists (favorites, recently opened, continue-watching positions and the
 * items behind them) as JSON strings in the app's preferences DataStore. Each read flow combines
 * the active profile id with the stored preferences and decodes the matching list, giving an empty
 * list when the JSON is missing or malformed. Each write first takes the current profile id, then
 * reads, changes and writes the list inside one edit transaction. Reads go through scopedValue,
 * which prefers the profile-scoped key and falls back to the unscoped keys only for the "default"
 * profile. Writes always target the scoped key.
 */
package com.example.tviptv.library

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.tviptv.AppPrefs
import com.example.tviptv.profiles.ProfilesStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

object LibraryStore {
    /**
     * Caps applied with take after the newest entry is put at index 0, so the oldest entries fall
     * off the end.
     */
    private const val MAX_RECENT = 60
    private const val MAX_CONTINUE = 60

    /**
     * Unscoped keys. This object only reads them, through scopedValue for the "default" profile,
     * and never writes them.
     */
    internal val KEY_FAVORITES = stringPreferencesKey("lib_favorites_json")
    internal val KEY_RECENT = stringPreferencesKey("lib_recent_json")
    internal val KEY_CONTINUE = stringPreferencesKey("lib_continue_json")
    internal val KEY_CONTINUE_ITEMS = stringPreferencesKey("lib_continue_items_json")

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val listLibraryItemType = Types.newParameterizedType(List::class.java, LibraryItem::class.java)
    private val listContinueType = Types.newParameterizedType(List::class.java, ContinueEntry::class.java)

    /**
     * favAdapter and recentAdapter share one list type. recentAdapter also encodes the
     * continue_items list.
     */
    internal val favAdapter = moshi.adapter<List<LibraryItem>>(listLibraryItemType)
    internal val recentAdapter = moshi.adapter<List<LibraryItem>>(listLibraryItemType)
    internal val contAdapter = moshi.adapter<List<ContinueEntry>>(listContinueType)

    /**
     * combine re-emits whenever the active profile or any stored preference changes. An absent
     * value reaches the adapter as an empty string and fails to parse, and runCatching turns that
     * failure into an empty list.
     */
    fun favoritesFlow(context: Context): Flow<List<LibraryItem>> =
        combine(
            ProfilesStore.activeProfileIdFlow(context),
            AppPrefs.dataStore(context).data
        ) { profileId, prefs ->
            runCatching { favAdapter.fromJson(scopedValue(prefs, profileId, "favorites", KEY_FAVORITES)) ?: emptyList() }
                .getOrDefault(emptyList())
        }

    fun recentFlow(context: Context): Flow<List<LibraryItem>> =
        combine(
            ProfilesStore.activeProfileIdFlow(context),
            AppPrefs.dataStore(context).data
        ) { profileId, prefs ->
            runCatching { recentAdapter.fromJson(scopedValue(prefs, profileId, "recent", KEY_RECENT)) ?: emptyList() }
                .getOrDefault(emptyList())
        }

    fun continueFlow(context: Context): Flow<List<ContinueEntry>> =
        combine(
            ProfilesStore.activeProfileIdFlow(context),
            AppPrefs.dataStore(context).data
        ) { profileId, prefs ->
            runCatching { contAdapter.fromJson(scopedValue(prefs, profileId, "continue", KEY_CONTINUE)) ?: emptyList() }
                .getOrDefault(emptyList())
        }

    fun continueItemsFlow(context: Context): Flow<List<LibraryItem>> =
        combine(
            ProfilesStore.activeProfileIdFlow(context),
            AppPrefs.dataStore(context).data
        ) { profileId, prefs ->
            runCatching { recentAdapter.fromJson(scopedValue(prefs, profileId, "continue_items", KEY_CONTINUE_ITEMS)) ?: emptyList() }
                .getOrDefault(emptyList())
        }

    /**
     * Holding the read and the write in one edit keeps concurrent toggles from losing updates. An
     * item whose key is already present is removed. Otherwise it is inserted first. distinctBy
     * keeps the first copy of any duplicate keys already stored.
     */
    suspend fun toggleFavorite(context: Context, item: LibraryItem) {
        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        val key = profileKey("favorites", profileId)
        AppPrefs.dataStore(context).edit { prefs ->
            val current = runCatching {
                favAdapter.fromJson(scopedValue(prefs, profileId, "favorites", KEY_FAVORITES))
            }.getOrNull() ?: emptyList()
            val mutable = current.toMutableList()
            val idx = mutable.indexOfFirst { it.key == item.key }
            if (idx >= 0) mutable.removeAt(idx) else mutable.add(0, item)
            prefs[key] = favAdapter.toJson(mutable.distinctBy { it.key })
        }
    }

    /**
     * Moves the item to the front with a fresh addedAt. For example, an item sitting third is
     * removed and reinserted at index 0, and the list is then cut to 60.
     */
    suspend fun addRecent(context: Context, item: LibraryItem) {
        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        val key = profileKey("recent", profileId)
        AppPrefs.dataStore(context).edit { prefs ->
            val current = runCatching {
                recentAdapter.fromJson(scopedValue(prefs, profileId, "recent", KEY_RECENT))
            }.getOrNull() ?: emptyList()
            val mutable = current.toMutableList()
            mutable.removeAll { it.key == item.key }
            mutable.add(0, item.copy(addedAt = System.currentTimeMillis()))
            prefs[key] = recentAdapter.toJson(mutable.take(MAX_RECENT))
        }
    }

    /**
     * Positions under 30 s leave any stored entry untouched. Near the end the entry is dropped
     * instead. With a 600000 ms duration, a position of 580000 exceeds 570000, so removeContinue
     * runs.
     */
    suspend fun updateContinue(context: Context, entry: ContinueEntry) {
        if (entry.durationMs <= 0) return
        if (entry.positionMs < 30_000) return

        // A duration under 30 s makes this bound negative, so every position that passed the
        // earlier check ends up here.
        if (entry.positionMs > entry.durationMs - 30_000) {
            removeContinue(context, entry.key)
            return
        }

        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        val key = profileKey("continue", profileId)
        AppPrefs.dataStore(context).edit { prefs ->
            val current = runCatching {
                contAdapter.fromJson(scopedValue(prefs, profileId, "continue", KEY_CONTINUE))
            }.getOrNull() ?: emptyList()

            val mutable = current.toMutableList()
            mutable.removeAll { it.key == entry.key }
            mutable.add(0, entry.copy(updatedAt = System.currentTimeMillis()))
            prefs[key] = contAdapter.toJson(mutable.take(MAX_CONTINUE))
        }
    }

    /**
     * The guard repeats updateContinue's checks because that call returns nothing. The items list
     * therefore changes only when the entry itself was stored. The list is capped by MAX_RECENT.
     */
    suspend fun updateContinueItem(context: Context, entry: ContinueEntry, item: LibraryItem) {
        updateContinue(context, entry)
        if (entry.durationMs <= 0 || entry.positionMs < 30_000 || entry.positionMs > entry.durationMs - 30_000) return

        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        val key = profileKey("continue_items", profileId)
        AppPrefs.dataStore(context).edit { prefs ->
            val current = runCatching {
                recentAdapter.fromJson(scopedValue(prefs, profileId, "continue_items", KEY_CONTINUE_ITEMS))
            }.getOrNull() ?: emptyList()
            val mutable = current.toMutableList()
            mutable.removeAll { it.key == item.key }
            mutable.add(0, item.copy(addedAt = System.currentTimeMillis()))
            prefs[key] = recentAdapter.toJson(mutable.take(MAX_RECENT))
        }
    }

    /**
     * Removes the key from both continue lists in a single transaction so the two stay in step.
     * The scoped keys are written even when nothing matched.
     */
    suspend fun removeContinue(context: Context, key: String) {
        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        val continueKey = profileKey("continue", profileId)
        val continueItemsKey = profileKey("continue_items", profileId)
        AppPrefs.dataStore(context).edit { prefs ->
            val current = runCatching {
                contAdapter.fromJson(scopedValue(prefs, profileId, "continue", KEY_CONTINUE))
            }.getOrNull() ?: emptyList()
            val mutable = current.toMutableList()
            mutable.removeAll { it.key == key }
            prefs[continueKey] = contAdapter.toJson(mutable)

            val currentItems = runCatching {
                recentAdapter.fromJson(scopedValue(prefs, profileId, "continue_items", KEY_CONTINUE_ITEMS))
            }.getOrNull() ?: emptyList()
            prefs[continueItemsKey] = recentAdapter.toJson(currentItems.filterNot { it.key == key })
        }
    }

    /**
     * Reads only the first emission, so the answer reflects the profile active at that moment.
     */
    suspend fun isFavorite(context: Context, key: String): Boolean =
        favoritesFlow(context).first().any { it.key == key }

    /**
     * Even when the key is absent, this writes the scoped key. From then on the legacy fallback is
     * no longer consulted for this profile.
     */
    suspend fun removeFavorite(context: Context, key: String) {
        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        val prefKey = profileKey("favorites", profileId)
        AppPrefs.dataStore(context).edit { prefs ->
            val current = runCatching {
                favAdapter.fromJson(scopedValue(prefs, profileId, "favorites", KEY_FAVORITES))
            }.getOrNull() ?: emptyList()
            prefs[prefKey] = favAdapter.toJson(current.filterNot { it.key == key })
        }
    }

    /**
     * Writes an empty JSON array instead of deleting the key. Deleting it would let the "default"
     * profile see the legacy list again through scopedValue.
     */
    suspend fun clearFavorites(context: Context) {
        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        AppPrefs.dataStore(context).edit { prefs ->
            prefs[profileKey("favorites", profileId)] = favAdapter.toJson(emptyList())
        }
    }

    suspend fun clearRecent(context: Context) {
        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        AppPrefs.dataStore(context).edit { prefs ->
            prefs[profileKey("recent", profileId)] = recentAdapter.toJson(emptyList())
        }
    }

    /**
     * Clears both the positions and their items, matching removeContinue's pairing.
     */
    suspend fun clearContinue(context: Context) {
        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        AppPrefs.dataStore(context).edit { prefs ->
            prefs[profileKey("continue", profileId)] = contAdapter.toJson(emptyList())
            prefs[profileKey("continue_items", profileId)] = recentAdapter.toJson(emptyList())
        }
    }

    /**
     * Affects only the active profile. Other profiles' keys are left as they are.
     */
    suspend fun clearAllUserLibrary(context: Context) {
        val profileId = ProfilesStore.activeProfileIdFlow(context).first()
        AppPrefs.dataStore(context).edit { prefs ->
            prefs[profileKey("favorites", profileId)] = favAdapter.toJson(emptyList())
            prefs[profileKey("recent", profileId)] = recentAdapter.toJson(emptyList())
            prefs[profileKey("continue", profileId)] = contAdapter.toJson(emptyList())
            prefs[profileKey("continue_items", profileId)] = recentAdapter.toJson(emptyList())
        }
    }

    /**
     * Produces names such as "lib_favorites_profile_" followed by the 16-character token.
     */
    private fun profileKey(kind: String, profileId: String): Preferences.Key<String> =
        stringPreferencesKey("lib_${kind}_profile_${profileToken(profileId)}")

    private fun scopedValue(
        prefs: Preferences,
        profileId: String,
        kind: String,
        legacyKey: Preferences.Key<String>
    ): String {
        // A scoped value wins even when it holds an empty array, which is what makes the clear
        // methods stick.
        prefs[profileKey(kind, profileId)]?.let { return it }
        // Compatibilité: le profil par défaut lit encore les anciennes clés.
        return if (profileId == "default") prefs[legacyKey].orEmpty() else ""
    }

    /**
     * Hashes the id so that any profile id yields a fixed-length key fragment. Masking with 0xff
     * turns a signed byte such as -1 into 255, which formats as "ff" rather than "ffffffff". Eight
     * bytes give 16 lowercase hex characters.
     */
    private fun profileToken(profileId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(profileId.toByteArray(Charsets.UTF_8))
        return digest.take(8).joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
    }
}
