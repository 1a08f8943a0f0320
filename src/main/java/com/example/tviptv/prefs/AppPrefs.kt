/*
 * Stores the app's settings in one Preferences DataStore file and exposes each setting as a Flow
 * for reads and as a suspend edit function for writes. Readers map the shared `data` stream and
 * fill in a default when a key is absent; writers trim, clamp or normalise values before storing
 * them. Keys matched by `isProviderScopedKey` form a per-provider group: `captureProviderState`
 * serialises that group to JSON, and `activateProviderState` wipes it and restores it from JSON
 * together with the active Xtream credentials. DoH settings are also copied into a
 * SharedPreferences file so they can be read without a coroutine. Startup categories and category
 * whitelists share a setup-done flag that every write to them clears.
 */
package com.example.tviptv.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.tviptv.providers.ProviderUrlNormalizer
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

object AppPrefs {
  /**
   * Upper bound on the combined number of movie and series ids that `setStartupCategories` keeps.
   */
  private const val MAX_STARTUP_CATEGORIES = 15
  /**
   * The `preferencesDataStore` delegate gives one DataStore per process for the file name "prefs".
   * If that file is corrupt, the handler replaces it with empty preferences, so every setting
   * falls back to its reader default instead of the read failing.
   */
  internal val Context.dataStore by preferencesDataStore(
    name = "prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
  )

  /**
   * Public accessor for the same delegated instance, for callers that cannot use the `Context`
   * extension.
   */
  fun dataStore(ctx: Context): DataStore<Preferences> = ctx.dataStore

  /**
   * The three credential keys are not in the provider-scoped set, so the provider-state wipes
   * leave them alone; only the explicit clear functions remove them.
   */
  internal val KEY_BASE = stringPreferencesKey("xtream_base")
  internal val KEY_USER = stringPreferencesKey("xtream_user")
  internal val KEY_PASS = stringPreferencesKey("xtream_pass")

  /**
   * Emits null unless all three credential values are present and non-blank, so a half-written or
   * half-cleared set never reaches callers as usable credentials. It emits again on every
   * DataStore change, including changes to unrelated keys.
   */
  fun credsFlow(ctx: Context): Flow<XtreamCreds?> =
    ctx.dataStore.data.map { pref ->
      val base = pref[KEY_BASE]
      val user = pref[KEY_USER]
      val pass = pref[KEY_PASS]
      if (base.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) null
      else XtreamCreds(baseUrl = base, username = user, password = pass)
    }

  /**
   * The base URL is normalised and the user and password are trimmed outside the edit block, so
   * the transaction only assigns values.
   */
  suspend fun saveCreds(ctx: Context, baseUrl: String, user: String, pass: String) {
    val cleanBase = normalizeBaseUrl(baseUrl)

    val cleanUser = user.trim()
    val cleanPass = pass.trim()

    // All three keys go into one edit transaction, so `credsFlow` never sees a mix of old and new
    // credentials.
    ctx.dataStore.edit { pref ->
      pref[KEY_BASE] = cleanBase
      pref[KEY_USER] = cleanUser
      pref[KEY_PASS] = cleanPass
    }
  }

  /**
   * Shared by every path that writes `KEY_BASE`, so stored base URLs always carry the same
   * normalised form.
   */
  internal fun normalizeBaseUrl(raw: String): String = ProviderUrlNormalizer.normalizeXtreamBase(raw)
  suspend fun saveCreds(ctx: Context, creds: XtreamCreds) {
    saveCreds(ctx, creds.baseUrl, creds.username, creds.password)
  }

  /**
   * Cleans up the stored Xtream credentials based on the current snapshot.
   */
  suspend fun migrateCredentialsToVault(ctx: Context) {
    // The values are read from the current preferences inside the edit.
    ctx.dataStore.edit { p ->
      val base = p[KEY_BASE]?.trim().orEmpty()
      val user = p[KEY_USER]?.trim().orEmpty()
      val pass = p[KEY_PASS]?.trim().orEmpty()

      // The values are rewritten only when all three are non-blank after trimming; a partial set
      // is left exactly as stored, including its untrimmed values.
      if (base.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
        p[KEY_BASE] = normalizeBaseUrl(base)
        p[KEY_USER] = user
        p[KEY_PASS] = pass
      }
    }
  }

  /**
   * Removes only the credentials. Provider-scoped library, category and sort data stay in place.
   */
  suspend fun clearCreds(ctx: Context) {
    ctx.dataStore.edit { pref ->
      pref.remove(KEY_BASE)
      pref.remove(KEY_USER)
      pref.remove(KEY_PASS)
    }
  }

  /**
   * Takes a single snapshot with `first()` and serialises only provider-scoped keys as objects of
   * the form {name, type, value}, for example
   * [{"name":"last_sync_ms","type":"long","value":1700}]. `activateProviderState` reads this same
   * format back.
   */
  suspend fun captureProviderState(ctx: Context): String {
    val arr = JSONArray()
    ctx.dataStore.data.first().asMap().forEach { (key, value) ->
      if (!isProviderScopedKey(key.name)) return@forEach
      val item = JSONObject().put("name", key.name)
      // The type tag records which typed key to recreate on restore. A Float is written as a
      // double because JSONObject stores numbers that way, and a set keeps only its String
      // members. Any other value type is skipped and is not restored.
      when (value) {
        is String -> item.put("type", "string").put("value", value)
        is Int -> item.put("type", "int").put("value", value)
        is Long -> item.put("type", "long").put("value", value)
        is Boolean -> item.put("type", "bool").put("value", value)
        is Float -> item.put("type", "float").put("value", value.toDouble())
        is Double -> item.put("type", "double").put("value", value)
        is Set<*> -> item.put("type", "stringSet").put("value", JSONArray(value.filterIsInstance<String>()))
        else -> return@forEach
      }
      arr.put(item)
    }
    return arr.toString()
  }

  /**
   * Switches the active provider in one edit transaction: it removes the current provider-scoped
   * keys, restores the ones in the given JSON, and then writes the new credentials. Observers
   * therefore see the old provider's state or the new one, never a mix.
   */
  suspend fun activateProviderState(
    context: Context,
    baseUrl: String,
    username: String,
    password: String,
    providerStateJson: String?,
  ) {
    // Null, blank or unparsable JSON becomes an empty array. The provider-scoped keys are then
    // still cleared and the credentials still written, so the result is a fresh provider with no
    // saved state.
    val state = try {
      JSONArray(providerStateJson?.ifBlank { "[]" } ?: "[]")
    } catch (_: Throwable) {
      JSONArray()
    }
    // `filter` builds a separate list before any key is removed, so the removals do not run while
    // the key set is being iterated.
    context.dataStore.edit { pref ->
      pref.asMap().keys
        .filter { isProviderScopedKey(it.name) }
        .forEach { pref.remove(it) }
      for (index in 0 until state.length()) {
        val obj = state.optJSONObject(index) ?: continue
        val name = obj.optString("name")
        // Restored names must pass the same scope check, so a JSON entry can never overwrite
        // credentials, network or other global keys.
        if (!isProviderScopedKey(name)) continue
        // An unknown type tag is ignored. A missing value is read with org.json's `opt*`
        // fallbacks: an empty string for strings, 0 for numbers, false for booleans, and NaN for
        // the float and double cases.
        when (obj.optString("type")) {
          "string" -> pref[stringPreferencesKey(name)] = obj.optString("value")
          "int" -> pref[intPreferencesKey(name)] = obj.optInt("value")
          "long" -> pref[longPreferencesKey(name)] = obj.optLong("value")
          "bool" -> pref[booleanPreferencesKey(name)] = obj.optBoolean("value")
          "float" -> pref[floatPreferencesKey(name)] = obj.optDouble("value").toFloat()
          "double" -> pref[doublePreferencesKey(name)] = obj.optDouble("value")
          "stringSet" -> {
            val values = obj.optJSONArray("value")
            // Blank strings are dropped from a restored set, and a missing array produces an empty
            // set rather than a skipped key.
            pref[stringSetPreferencesKey(name)] = buildSet {
              values?.let { arr -> for (i in 0 until arr.length()) arr.optString(i).takeIf { s -> s.isNotBlank() }?.let { s -> add(s) } }
            }
          }
        }
      }
      // The credentials are written last and are never removed by the scoped wipe above, so these
      // values always win for the new provider.
      pref[KEY_BASE] = normalizeBaseUrl(baseUrl)
      pref[KEY_USER] = username.trim()
      pref[KEY_PASS] = password.trim()
    }
  }

  /**
   * Same three removals as `clearCreds`, leaving provider-scoped data untouched.
   */
  suspend fun clearActiveCredentialsOnly(ctx: Context) {
    ctx.dataStore.edit { pref ->
      pref.remove(KEY_BASE)
      pref.remove(KEY_USER)
      pref.remove(KEY_PASS)
    }
  }

  /**
   * Removes every provider-scoped key but keeps the credentials and all global settings.
   */
  suspend fun clearAllProviderState(ctx: Context) {
    ctx.dataStore.edit { pref ->
      pref.asMap().keys
        .filter { isProviderScopedKey(it.name) }
        .forEach { pref.remove(it) }
    }
  }

  /**
   * A key is provider-scoped if its exact name is in `PROVIDER_SCOPED_KEYS` or it starts with one
   * of the prefixes. For example, "tv_channel_order_42" and "sub_sel_<hash>" match by prefix,
   * while "xtream_base" matches neither and stays global.
   */
  internal fun isProviderScopedKey(name: String): Boolean =
    name in PROVIDER_SCOPED_KEYS || PROVIDER_SCOPED_PREFIXES.any(name::startsWith)


  // --- Download subtitles (OpenSubtitles)
  internal val KEY_OSUB_API_KEY = stringPreferencesKey("osub_api_key")
  internal val KEY_OSUB_USER = stringPreferencesKey("osub_user")
  internal val KEY_OSUB_PASS = stringPreferencesKey("osub_pass")

  /**
   * Emits null when no API key has been saved. These OpenSubtitles keys are not provider-scoped,
   * so they survive provider switches.
   */
  fun osubApiKeyFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_OSUB_API_KEY] }

  /**
   * All three values are trimmed and written in one transaction; empty strings are stored as empty
   * strings, not removed.
   */
  suspend fun saveOpenSubtitles(ctx: Context, apiKey: String, user: String, pass: String) {
    ctx.dataStore.edit {
      it[KEY_OSUB_API_KEY] = apiKey.trim()
      it[KEY_OSUB_USER] = user.trim()
      it[KEY_OSUB_PASS] = pass.trim()
    }
  }

  /** Alias of [saveOpenSubtitles]. */
  suspend fun saveOsub(ctx: Context, apiKey: String, user: String, pass: String) {
    saveOpenSubtitles(ctx, apiKey, user, pass)
  }

  fun osubUserFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_OSUB_USER] }

  fun osubPassFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_OSUB_PASS] }

  // --- Subtitles (player rendering)
  internal val KEY_SUB_FONT_PCT = intPreferencesKey("sub_font_pct")
  internal val KEY_SUB_FONT_DEFAULT_7_MIGRATED = booleanPreferencesKey("sub_font_default_7_migrated")
  /**
   * Defaults to 7 when no size has been stored.
   */
  fun subtitleFontPctFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { it[KEY_SUB_FONT_PCT] ?: 7 }

  /**
   * Runs once: inside one edit it forces the size to 7 and sets the flag, so later calls see the
   * flag and keep any size chosen afterwards. Any size stored before the first run is overwritten.
   */
  suspend fun migrateSubtitleFontDefaultToSeven(ctx: Context) {
    ctx.dataStore.edit { prefs ->
      if (prefs[KEY_SUB_FONT_DEFAULT_7_MIGRATED] != true) {
        prefs[KEY_SUB_FONT_PCT] = 7
        prefs[KEY_SUB_FONT_DEFAULT_7_MIGRATED] = true
      }
    }
  }

  suspend fun setSubtitleFontPct(ctx: Context, pct: Int) {
    ctx.dataStore.edit { it[KEY_SUB_FONT_PCT] = pct }
  }

  internal val KEY_SUB_LANGS = stringPreferencesKey("sub_langs")
  internal val KEY_SUB_AUTO = booleanPreferencesKey("sub_auto")

  /**
   * Returns the stored text as saved by `saveSubtitlePrefs`, or null when nothing has been saved.
   */
  fun subtitleLangsFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_SUB_LANGS] }

  fun subtitleAutoFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_SUB_AUTO] ?: true }

  /**
   * The language list is only trimmed here; the audio-language list in `saveAudioPrefs` is also
   * lowercased.
   */
  suspend fun saveSubtitlePrefs(ctx: Context, auto: Boolean, langs: String) {
    ctx.dataStore.edit {
      it[KEY_SUB_AUTO] = auto
      it[KEY_SUB_LANGS] = langs.trim()
    }
  }

  // Network / DoH
  internal val KEY_DOH_ENABLED = booleanPreferencesKey("net_doh_enabled")
  internal val KEY_DOH_PROVIDER = stringPreferencesKey("net_doh_provider")

  /**
   * Name of the SharedPreferences file that mirrors the DoH settings; its two keys are declared
   * below.
   */
  private const val NETWORK_MIRROR_PREFS = "delta_network_runtime"
  private const val NETWORK_MIRROR_DOH_ENABLED = "doh_enabled"
  private const val NETWORK_MIRROR_DOH_PROVIDER = "doh_provider"

  /**
   * The defaults (enabled, "cloudflare") match the ones used by the mirror reader and writer, so
   * both sources agree when nothing has been stored.
   */
  fun dohEnabledFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_DOH_ENABLED] ?: true }

  fun dohProviderFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_DOH_PROVIDER] ?: "cloudflare" }

  /**
   * Reads the DoH settings synchronously from the SharedPreferences mirror
   * that is written alongside the DataStore values.
   */
  fun networkSettingsNow(ctx: Context): Pair<Boolean, String> {
    // Reads from SharedPreferences instead of DataStore, so it returns at once without suspending.
    // It sees the last values written by `saveNetwork` or `ensureNetworkSettingsMirror`.
    val runtime = ctx.applicationContext.getSharedPreferences(
      NETWORK_MIRROR_PREFS,
      Context.MODE_PRIVATE,
    )
    // A stored provider that is blank or whitespace-only also falls back to "cloudflare", not just
    // a missing one.
    return runtime.getBoolean(NETWORK_MIRROR_DOH_ENABLED, true) to
      runtime.getString(NETWORK_MIRROR_DOH_PROVIDER, "cloudflare").orEmpty().trim()
        .ifBlank { "cloudflare" }
  }

  /**
   * Copies the current DataStore DoH values into the mirror, applying the same defaults, so the
   * synchronous reader reflects DataStore even if the mirror was never written or a previous
   * mirror write failed.
   */
  suspend fun ensureNetworkSettingsMirror(ctx: Context) {
    val prefs = ctx.dataStore.data.first()
    val enabled = prefs[KEY_DOH_ENABLED] ?: true
    val provider = prefs[KEY_DOH_PROVIDER].orEmpty().trim().ifBlank { "cloudflare" }
    val ok = ctx.applicationContext
      .getSharedPreferences(NETWORK_MIRROR_PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(NETWORK_MIRROR_DOH_ENABLED, enabled)
      .putString(NETWORK_MIRROR_DOH_PROVIDER, provider)
      .commit()
    // `commit()` writes synchronously and returns false on failure; `check` turns that into an
    // IllegalStateException for the caller.
    check(ok) { "Could not persist runtime network settings" }
  }

  /**
   * Writes DataStore first and the mirror second. If the mirror commit fails, DataStore already
   * holds the new values and the call throws; a later `ensureNetworkSettingsMirror` brings the
   * mirror back in line.
   */
  suspend fun saveNetwork(ctx: Context, dohEnabled: Boolean, dohProvider: String) {
    val normalizedProvider = dohProvider.trim().ifBlank { "cloudflare" }
    ctx.dataStore.edit {
      it[KEY_DOH_ENABLED] = dohEnabled
      it[KEY_DOH_PROVIDER] = normalizedProvider
    }
    // The mirror receives the same normalised provider as DataStore, so a blank input becomes
    // "cloudflare" in both places.
    val ok = ctx.applicationContext
      .getSharedPreferences(NETWORK_MIRROR_PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(NETWORK_MIRROR_DOH_ENABLED, dohEnabled)
      .putString(NETWORK_MIRROR_DOH_PROVIDER, normalizedProvider)
      .commit()
    check(ok) { "Could not persist runtime network settings" }
  }

  // --- TMDB
  internal val KEY_TMDB_API_KEY = stringPreferencesKey("tmdb_api_key")
  internal val KEY_TMDB_LANG = stringPreferencesKey("tmdb_lang")

  fun tmdbApiKeyFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_TMDB_API_KEY] ?: "" }

  /**
   * With no stored language the reader yields "en-US"; saving a blank language through `saveTmdb`
   * instead stores "es-ES".
   */
  fun tmdbLangFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_TMDB_LANG] ?: "en-US" }

  suspend fun readTmdbApiKey(ctx: Context): String = tmdbApiKeyFlow(ctx).first()

  suspend fun readTmdbLanguage(ctx: Context): String = tmdbLangFlow(ctx).first()

  /**
   * The API key is stored trimmed, even when empty. The language is trimmed and replaced by
   * "es-ES" when blank.
   */
  suspend fun saveTmdb(ctx: Context, apiKey: String, lang: String) {
    ctx.dataStore.edit {
      it[KEY_TMDB_API_KEY] = apiKey.trim()
      it[KEY_TMDB_LANG] = if (lang.trim().isBlank()) "es-ES" else lang.trim()
    }
  }

  internal val KEY_MOVIES_HUB_GENRE_ID = intPreferencesKey("movies_hub_genre_id")
  internal val KEY_MOVIES_HUB_GENRE_NAME = stringPreferencesKey("movies_hub_genre_name")

  // Movies hub language filter
  internal val KEY_MOVIES_HUB_LANG_CODE = stringPreferencesKey("movies_hub_lang_code")
  internal val KEY_MOVIES_HUB_LANG_NAME = stringPreferencesKey("movies_hub_lang_name")

  /**
   * Genre and language filters for the Movies hub are provider-scoped, so each provider keeps its
   * own selection.
   */
  fun moviesHubGenreIdFlow(ctx: Context): Flow<Int?> =
    ctx.dataStore.data.map { it[KEY_MOVIES_HUB_GENRE_ID] }

  fun moviesHubGenreNameFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_MOVIES_HUB_GENRE_NAME] }

  fun moviesHubLangCodeFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_MOVIES_HUB_LANG_CODE] }

  fun moviesHubLangNameFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_MOVIES_HUB_LANG_NAME] }

  // Alias of moviesHubLangCodeFlow
  fun moviesHubOrigLangFlow(ctx: Context): Flow<String?> = moviesHubLangCodeFlow(ctx)

  /**
   * Stores the id and the display name together so the name shown always belongs to the stored id.
   */
  suspend fun setMoviesHubGenre(ctx: Context, genreId: Int, genreName: String) {
    ctx.dataStore.edit {
      it[KEY_MOVIES_HUB_GENRE_ID] = genreId
      it[KEY_MOVIES_HUB_GENRE_NAME] = genreName
    }
  }

  suspend fun setMoviesHubLanguage(ctx: Context, code: String, name: String) {
    ctx.dataStore.edit {
      it[KEY_MOVIES_HUB_LANG_CODE] = code.trim()
      it[KEY_MOVIES_HUB_LANG_NAME] = name.trim()
    }
  }

  /**
   * Picks the Movies hub genre by id alone; the stored name belonged to the previous genre, so it
   * is dropped.
   */
  suspend fun setTmdbMovieGenre(ctx: Context, genreId: Int) {
    ctx.dataStore.edit {
      it[KEY_MOVIES_HUB_GENRE_ID] = genreId
      it.remove(KEY_MOVIES_HUB_GENRE_NAME)
    }
  }

  /**
   * Picks the Movies hub language by code alone; the stored name belonged to the previous code,
   * so it is dropped.
   */
  suspend fun setTmdbLanguage(ctx: Context, code: String) {
    ctx.dataStore.edit {
      it[KEY_MOVIES_HUB_LANG_CODE] = code.trim()
      it.remove(KEY_MOVIES_HUB_LANG_NAME)
    }
  }

  // --- Startup / last-sync timestamps
  internal val KEY_LAST_REFRESH_TV_MS = longPreferencesKey("last_refresh_tv_ms")
  internal val KEY_LAST_REFRESH_MOVIES_MS = longPreferencesKey("last_refresh_movies_ms")
  internal val KEY_LAST_REFRESH_SERIES_MS = longPreferencesKey("last_refresh_series_ms")
  internal val KEY_LAST_SYNC_MS = longPreferencesKey("last_sync_ms")

  // --- Startup / last context
  internal val KEY_LAST_LIVE_ID = longPreferencesKey("last_live_id")
  internal val KEY_LAST_CAT_TV = stringPreferencesKey("last_cat_tv")
  internal val KEY_LAST_CAT_MOVIES = stringPreferencesKey("last_cat_movies")
  internal val KEY_LAST_CAT_SERIES = stringPreferencesKey("last_cat_series")

  // Media category setup/preferences
  internal val KEY_TV_CAT_WHITELIST = stringPreferencesKey("tv_cat_whitelist")
  internal val KEY_MOVIE_CAT_WHITELIST = stringPreferencesKey("movie_cat_whitelist")
  internal val KEY_SERIES_CAT_WHITELIST = stringPreferencesKey("series_cat_whitelist")
  internal val KEY_MEDIA_CATEGORY_SETUP_DONE = booleanPreferencesKey("media_category_setup_done")
  internal val KEY_STARTUP_MOVIE_CATEGORIES = stringPreferencesKey("startup_movie_categories")
  internal val KEY_STARTUP_SERIES_CATEGORIES = stringPreferencesKey("startup_series_categories")

  fun lastRefreshTvMsFlow(ctx: Context): Flow<Long> =
    ctx.dataStore.data.map { it[KEY_LAST_REFRESH_TV_MS] ?: 0L }

  fun lastRefreshMoviesMsFlow(ctx: Context): Flow<Long> =
    ctx.dataStore.data.map { it[KEY_LAST_REFRESH_MOVIES_MS] ?: 0L }

  fun lastRefreshSeriesMsFlow(ctx: Context): Flow<Long> =
    ctx.dataStore.data.map { it[KEY_LAST_REFRESH_SERIES_MS] ?: 0L }

  fun lastSyncMsFlow(ctx: Context): Flow<Long> =
    ctx.dataStore.data.map { it[KEY_LAST_SYNC_MS] ?: 0L }

  fun lastLiveIdFlow(ctx: Context): Flow<Long> =
    ctx.dataStore.data.map { it[KEY_LAST_LIVE_ID] ?: 0L }

  suspend fun setLastRefreshTvMs(ctx: Context, ms: Long) {
    ctx.dataStore.edit { it[KEY_LAST_REFRESH_TV_MS] = ms }
  }

  suspend fun setLastRefreshMoviesMs(ctx: Context, ms: Long) {
    ctx.dataStore.edit { it[KEY_LAST_REFRESH_MOVIES_MS] = ms }
  }

  suspend fun setLastRefreshSeriesMs(ctx: Context, ms: Long) {
    ctx.dataStore.edit { it[KEY_LAST_REFRESH_SERIES_MS] = ms }
  }

  suspend fun setLastSyncMs(ctx: Context, ms: Long) {
    ctx.dataStore.edit { it[KEY_LAST_SYNC_MS] = ms }
  }

  suspend fun setLastLiveId(ctx: Context, id: Long) {
    ctx.dataStore.edit { it[KEY_LAST_LIVE_ID] = id }
  }

  fun lastTvCategoryFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_LAST_CAT_TV] ?: "" }

  fun lastMoviesCategoryFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_LAST_CAT_MOVIES] ?: "" }

  fun lastSeriesCategoryFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_LAST_CAT_SERIES] ?: "" }

  /**
   * A null id removes the key, and the matching flow then emits "" rather than null.
   */
  suspend fun setLastTvCategory(ctx: Context, categoryId: String?) {
    ctx.dataStore.edit {
      if (categoryId == null) it.remove(KEY_LAST_CAT_TV) else it[KEY_LAST_CAT_TV] = categoryId
    }
  }

  suspend fun setLastMoviesCategory(ctx: Context, categoryId: String?) {
    ctx.dataStore.edit {
      if (categoryId == null) it.remove(KEY_LAST_CAT_MOVIES) else it[KEY_LAST_CAT_MOVIES] = categoryId
    }
  }

  suspend fun setLastSeriesCategory(ctx: Context, categoryId: String?) {
    ctx.dataStore.edit {
      if (categoryId == null) it.remove(KEY_LAST_CAT_SERIES) else it[KEY_LAST_CAT_SERIES] = categoryId
    }
  }


  // ---- Media categories setup / visibility
  fun tvCategoryWhitelistFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_TV_CAT_WHITELIST] ?: "" }

  /**
   * All three whitelist setters go through `setCategoryWhitelist`, which also clears the
   * setup-done flag.
   */
  suspend fun setTvCategoryWhitelist(ctx: Context, idsCsv: String) {
    setCategoryWhitelist(ctx, KEY_TV_CAT_WHITELIST, idsCsv)
  }

  fun movieCategoryWhitelistFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_MOVIE_CAT_WHITELIST] ?: "" }

  fun seriesCategoryWhitelistFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_SERIES_CAT_WHITELIST] ?: "" }

  suspend fun setMovieCategoryWhitelist(ctx: Context, idsCsv: String) {
    setCategoryWhitelist(ctx, KEY_MOVIE_CAT_WHITELIST, idsCsv)
  }

  suspend fun setSeriesCategoryWhitelist(ctx: Context, idsCsv: String) {
    setCategoryWhitelist(ctx, KEY_SERIES_CAT_WHITELIST, idsCsv)
  }

  /**
   * Reads false when the flag is absent. Any whitelist or startup-category write removes the flag,
   * so it returns to false.
   */
  fun mediaCategorySetupDoneFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_MEDIA_CATEGORY_SETUP_DONE] ?: false }

  suspend fun setMediaCategorySetupDone(ctx: Context, done: Boolean) {
    ctx.dataStore.edit { it[KEY_MEDIA_CATEGORY_SETUP_DONE] = done }
  }

  fun startupMovieCategoriesFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_STARTUP_MOVIE_CATEGORIES] ?: "" }

  fun startupSeriesCategoriesFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_STARTUP_SERIES_CATEGORIES] ?: "" }

  /**
   * Both lists are parsed, merged movies-first and cut to the cap, then split back by type. For
   * example, 12 movie ids and 6 series ids keep all 12 movies and only the first 3 series.
   */
  suspend fun setStartupCategories(ctx: Context, movieIdsCsv: String, seriesIdsCsv: String) {
    val movieIds = csvToCategoryIds(movieIdsCsv)
    val seriesIds = csvToCategoryIds(seriesIdsCsv)
    // Movies first, then series, capped to MAX_STARTUP_CATEGORIES in total.
    val ordered = buildList<CatalogTypeMarker> {
      movieIds.forEach { add(CatalogTypeMarker.Movie(it)) }
      seriesIds.forEach { add(CatalogTypeMarker.Series(it)) }
    }.take(MAX_STARTUP_CATEGORIES)
    // The sealed markers keep each id tagged with its type after the cap, so the merged list can
    // be split back into the two CSV strings.
    val cappedMovies = ordered.filterIsInstance<CatalogTypeMarker.Movie>().joinToString(",") { it.id.toString() }
    val cappedSeries = ordered.filterIsInstance<CatalogTypeMarker.Series>().joinToString(",") { it.id.toString() }
    // An empty result removes the key instead of storing "", and the setup-done flag is cleared in
    // the same transaction.
    ctx.dataStore.edit { pref ->
      if (cappedMovies.isBlank()) pref.remove(KEY_STARTUP_MOVIE_CATEGORIES) else pref[KEY_STARTUP_MOVIE_CATEGORIES] = cappedMovies
      if (cappedSeries.isBlank()) pref.remove(KEY_STARTUP_SERIES_CATEGORIES) else pref[KEY_STARTUP_SERIES_CATEGORIES] = cappedSeries
      pref.remove(KEY_MEDIA_CATEGORY_SETUP_DONE)
    }
  }

  // Parses positive, unique ids from a comma-separated list, keeping first-seen order.
  fun csvToCategoryIds(csv: String): List<Long> {
    val seen = HashSet<Long>()
    // `&&` short-circuits, so only positive ids reach `seen.add`, which returns false for a
    // repeat. For example, " 5, 3,x,5,-2,7" yields [5, 3, 7].
    return csv.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L && seen.add(it) }
  }

  /**
   * Unlike `csvToCategoryIds`, entries here are only trimmed, de-blanked and de-duplicated, not
   * parsed as numbers. For example, "a, b,,a" is stored as "a,b".
   */
  private suspend fun setCategoryWhitelist(ctx: Context, key: Preferences.Key<String>, idsCsv: String) {
    val clean = idsCsv.split(',').map { it.trim() }.filter { it.isNotBlank() }.distinct().joinToString(",")
    ctx.dataStore.edit { pref ->
      if (clean.isBlank()) pref.remove(key) else pref[key] = clean
      // Any change to a whitelist invalidates the setup-done flag, so the setup is marked
      // incomplete again.
      pref.remove(KEY_MEDIA_CATEGORY_SETUP_DONE)
    }
  }

  // Manual grid order per category (comma-separated list of channel ids)
  internal fun keyTvChannelOrder(categoryId: Long) =
    stringPreferencesKey("tv_channel_order_${categoryId}")

  /**
   * A missing key becomes "", which splits into one empty token that fails to parse, so the flow
   * emits an empty list rather than null.
   */
  fun tvChannelOrderFlow(ctx: Context, categoryId: Long): Flow<List<Long>> {
    val key = keyTvChannelOrder(categoryId)
    return ctx.dataStore.data.map { pref ->
      (pref[key] ?: "")
        .split(',')
        .mapNotNull { it.trim().toLongOrNull() }
        .filter { it > 0L }
    }
  }

  /**
   * Keys are named per category with the "tv_channel_order_" prefix, which makes them
   * provider-scoped.
   */
  suspend fun setTvChannelOrder(ctx: Context, categoryId: Long, ids: List<Long>) {
    val key = keyTvChannelOrder(categoryId)
    // Duplicates are removed before non-positive ids, keeping first-seen order. An empty result
    // removes the key, and the reader then emits an empty list.
    val csv = ids.distinct().filter { it > 0L }.joinToString(",")
    ctx.dataStore.edit {
      if (csv.isBlank()) it.remove(key) else it[key] = csv
    }
  }

  // --- TV UI preferences
  internal val KEY_TV_SHOW_EPG = booleanPreferencesKey("tv_show_epg")
  internal val KEY_TV_SHOW_LOGO = booleanPreferencesKey("tv_show_logo")
  internal val KEY_TV_COMPACT = booleanPreferencesKey("tv_compact")
  internal val KEY_TV_FONT_SCALE = intPreferencesKey("tv_font_scale")
  internal val KEY_EPG_TIME_SHIFT_MINUTES = intPreferencesKey("epg_time_shift_minutes")

  fun tvShowEpgFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_TV_SHOW_EPG] ?: true }

  fun tvShowLogoFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_TV_SHOW_LOGO] ?: true }

  fun tvCompactFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_TV_COMPACT] ?: false }

  /**
   * Defaults to 1 when no scale has been stored; `saveTvUi` stores whatever value it is given
   * without checking a range.
   */
  fun tvFontScaleFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { it[KEY_TV_FONT_SCALE] ?: 1 }

  // EPG time shift in minutes.
  fun epgTimeShiftMinutesFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { it[KEY_EPG_TIME_SHIFT_MINUTES] ?: 0 }

  suspend fun setEpgTimeShiftMinutes(ctx: Context, minutes: Int) {
    ctx.dataStore.edit { it[KEY_EPG_TIME_SHIFT_MINUTES] = minutes }
  }

  /** Alias of [setEpgTimeShiftMinutes]. */
  suspend fun setEpgShiftMinutes(ctx: Context, minutes: Int) {
    setEpgTimeShiftMinutes(ctx, minutes)
  }

  /**
   * Writes all four TV display settings in one transaction, with no normalisation.
   */
  suspend fun saveTvUi(ctx: Context, showEpg: Boolean, showLogo: Boolean, compact: Boolean, fontScale: Int) {
    ctx.dataStore.edit {
      it[KEY_TV_SHOW_EPG] = showEpg
      it[KEY_TV_SHOW_LOGO] = showLogo
      it[KEY_TV_COMPACT] = compact
      it[KEY_TV_FONT_SCALE] = fontScale
    }
  }

  // -----------------------------------------------------------------------------
  // Power-user / Advanced (persisted)
  // -----------------------------------------------------------------------------

  // Live TV buffering profile
  internal val KEY_LIVE_BUFFER_PROFILE = stringPreferencesKey("live_buffer_profile")

  // Live TV playback
  internal val KEY_PLAYBACK_MAX_RETRIES = intPreferencesKey("playback_max_retries")
  internal val KEY_TV_LAST_CHANNEL_TOGGLE = booleanPreferencesKey("tv_last_channel_toggle")
  internal val KEY_DVR_ENABLED = booleanPreferencesKey("dvr_enabled")

  // Player screen
  internal val KEY_PLAYER_FILL_MODE = stringPreferencesKey("player_fill_mode") // best_fit | fill_crop | fit | stretch

  /**
   * The larger-buffer live profile, read when no profile is stored.
   */
  const val BUFFER_SAFE = "stable"

  // Subtitle rendering knobs + cache policy
  internal val KEY_SUB_OUTLINE = booleanPreferencesKey("sub_outline")
  internal val KEY_SUB_PADDING_PCT = intPreferencesKey("sub_padding_pct")
  internal val KEY_SUB_DELAY_MS = intPreferencesKey("sub_delay_ms")

  internal val KEY_SUB_BACKGROUND_ENABLED = booleanPreferencesKey("sub_background_enabled")
  internal val KEY_SUB_BACKGROUND_OPACITY_PCT = intPreferencesKey("sub_background_opacity_pct")
  internal val KEY_SUB_TEXT_COLOR = stringPreferencesKey("sub_text_color")
  internal val KEY_SUB_EDGE_STYLE = stringPreferencesKey("sub_edge_style") // none | outline | shadow
  internal val KEY_SUB_BOLD = booleanPreferencesKey("sub_bold")

  internal val KEY_SUB_CACHE_DAYS = intPreferencesKey("sub_cache_days")
  internal val KEY_SUB_CACHE_MAX_MB = intPreferencesKey("sub_cache_max_mb")

  // Audio track selection prefs
  internal val KEY_AUDIO_AUTO = booleanPreferencesKey("audio_auto")
  internal val KEY_AUDIO_LANGS = stringPreferencesKey("audio_langs")

  // Movies sorting
  internal val KEY_MOVIES_SORT = stringPreferencesKey("movies_sort")
  internal val KEY_MOVIES_YEAR_MIN = intPreferencesKey("movies_year_min")
  internal val KEY_MOVIES_YEAR_MAX = intPreferencesKey("movies_year_max")

  // Series sorts
  internal val KEY_SERIES_SORT = stringPreferencesKey("series_sort")
  internal val KEY_SERIES_YEAR_MIN = intPreferencesKey("series_year_min")
  internal val KEY_SERIES_YEAR_MAX = intPreferencesKey("series_year_max")

  /**
   * Together with the prefixes below, this set decides what `captureProviderState` saves and what
   * `activateProviderState` and `clearAllProviderState` remove. A new per-provider key must be
   * listed here, or it will leak between providers.
   */
  private val PROVIDER_SCOPED_KEYS: Set<String> = setOf(
    KEY_LAST_REFRESH_TV_MS.name,
    KEY_LAST_REFRESH_MOVIES_MS.name,
    KEY_LAST_REFRESH_SERIES_MS.name,
    KEY_LAST_SYNC_MS.name,
    KEY_LAST_LIVE_ID.name,
    KEY_LAST_CAT_TV.name,
    KEY_LAST_CAT_MOVIES.name,
    KEY_LAST_CAT_SERIES.name,
    KEY_TV_CAT_WHITELIST.name,
    KEY_MOVIE_CAT_WHITELIST.name,
    KEY_SERIES_CAT_WHITELIST.name,
    KEY_MEDIA_CATEGORY_SETUP_DONE.name,
    KEY_STARTUP_MOVIE_CATEGORIES.name,
    KEY_STARTUP_SERIES_CATEGORIES.name,
    KEY_MOVIES_HUB_GENRE_ID.name,
    KEY_MOVIES_HUB_GENRE_NAME.name,
    KEY_MOVIES_HUB_LANG_CODE.name,
    KEY_MOVIES_HUB_LANG_NAME.name,
    KEY_MOVIES_SORT.name,
    KEY_MOVIES_YEAR_MIN.name,
    KEY_MOVIES_YEAR_MAX.name,
    KEY_SERIES_SORT.name,
    KEY_SERIES_YEAR_MIN.name,
    KEY_SERIES_YEAR_MAX.name,
    KEY_EPG_TIME_SHIFT_MINUTES.name,
    // Local library, usage and profile data scoped to the active provider.
    "lib_favorites_json",
    "lib_recent_json",
    "lib_continue_json",
    "lib_continue_items_json",
    "usage_stats_json",
    "epg_reminders_json",
    "audio_sel_json",
    "sub_map_json",
    "profiles_json",
    "profiles_active_id",
  )
  /**
   * "lib_" also covers the "lib_*_json" names listed above, and "sub_sel_" covers the per-content
   * subtitle selections written by `setEmbeddedSubtitleSelection`.
   */
  private val PROVIDER_SCOPED_PREFIXES = listOf("tv_channel_order_", "lib_", "sub_sel_")

  /**
   * The allowed subtitle text colours; `normalizeSubtitleTextColor` maps anything else to "white".
   */
  private val SUBTITLE_TEXT_COLORS = setOf("white", "yellow", "cyan")
  internal val SUBTITLE_EDGE_STYLES = setOf("none", "outline", "shadow")

  fun liveBufferProfileFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_LIVE_BUFFER_PROFILE] ?: BUFFER_SAFE }

  /**
   * The range is enforced on read as well as on write, so a value stored outside 0..30 is still
   * clamped. An absent value reads as 10.
   */
  fun playbackMaxRetriesFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { (it[KEY_PLAYBACK_MAX_RETRIES] ?: 10).coerceIn(0, 30) }

  fun tvLastChannelToggleFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_TV_LAST_CHANNEL_TOGGLE] ?: false }

  fun playerFillModeFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { it[KEY_PLAYER_FILL_MODE] ?: "best_fit" }

  fun playerConnectionFlow(ctx: Context): Flow<PlayerConnectionSettings> =
    ctx.dataStore.data.map { PlayerConnectionSettings(liveBufferProfile = it[KEY_LIVE_BUFFER_PROFILE] ?: BUFFER_SAFE) }

  fun dvrEnabledFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_DVR_ENABLED] ?: false }

  suspend fun setDvrEnabled(ctx: Context, enabled: Boolean) {
    ctx.dataStore.edit { it[KEY_DVR_ENABLED] = enabled }
  }

  suspend fun saveLivePlayback(
    ctx: Context,
    bufferProfile: String,
    maxRetries: Int,
    lastChannelToggle: Boolean
  ) {
    ctx.dataStore.edit {
      // A blank profile is stored as "BALANCED", while an absent key reads as `BUFFER_SAFE`.
      it[KEY_LIVE_BUFFER_PROFILE] = bufferProfile.trim().ifBlank { "BALANCED" }
      it[KEY_PLAYBACK_MAX_RETRIES] = maxRetries.coerceIn(0, 30)
      it[KEY_TV_LAST_CHANNEL_TOGGLE] = lastChannelToggle
    }
  }

  fun subtitleOutlineFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_SUB_OUTLINE] ?: true }

  fun subtitlePaddingPctFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { it[KEY_SUB_PADDING_PCT] ?: 6 }

  fun subtitleDelayMsFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { it[KEY_SUB_DELAY_MS] ?: 0 }

  fun subtitleBackgroundEnabledFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_SUB_BACKGROUND_ENABLED] ?: true }

  fun subtitleBackgroundOpacityPctFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { (it[KEY_SUB_BACKGROUND_OPACITY_PCT] ?: 75).coerceIn(0, 100) }

  fun subtitleTextColorFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { normalizeSubtitleTextColor(it[KEY_SUB_TEXT_COLOR]) }

  /**
   * A stored style is used only if, after trimming and lowercasing, it is one of the allowed
   * styles. Otherwise the style comes from the outline flag, which itself defaults to true, so a
   * fresh install reads "outline".
   */
  fun subtitleEdgeStyleFlow(ctx: Context): Flow<String> =
    ctx.dataStore.data.map { prefs ->
      prefs[KEY_SUB_EDGE_STYLE]?.trim()?.lowercase()?.takeIf { it in SUBTITLE_EDGE_STYLES }
        ?: if (prefs[KEY_SUB_OUTLINE] ?: true) "outline" else "none"
    }

  fun subtitleBoldFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_SUB_BOLD] ?: false }

  /**
   * The Long is clamped before `toInt`, so a large input such as 50_000L is stored as 10000 and
   * cannot overflow.
   */
  suspend fun setSubtitleDelayMs(ctx: Context, delayMs: Long) {
    ctx.dataStore.edit { it[KEY_SUB_DELAY_MS] = delayMs.coerceIn(-10_000, 10_000).toInt() }
  }

  fun subtitleCacheDaysFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { it[KEY_SUB_CACHE_DAYS] ?: 30 }

  fun subtitleCacheMaxMbFlow(ctx: Context): Flow<Int> =
    ctx.dataStore.data.map { it[KEY_SUB_CACHE_MAX_MB] ?: 200 }

  suspend fun saveSubtitleStyle(
    ctx: Context,
    outline: Boolean,
    paddingPct: Int,
    delayMs: Int,
    backgroundEnabled: Boolean = true,
    backgroundOpacityPct: Int = 75,
    textColor: String = "white",
    edgeStyle: String = if (outline) "outline" else "none",
    bold: Boolean = false,
  ) {
    // An invalid style falls back to the outline flag. For example, "Shadow " becomes "shadow",
    // and then the outline key below is set to true because the style is not "none".
    val safeEdge = edgeStyle.trim().lowercase().takeIf { it in SUBTITLE_EDGE_STYLES }
      ?: if (outline) "outline" else "none"
    ctx.dataStore.edit {
      it[KEY_SUB_EDGE_STYLE] = safeEdge
      // Keep the legacy outline key in sync.
      it[KEY_SUB_OUTLINE] = safeEdge != "none"
      // Padding is kept in 0..90 and the delay in -10000..10000, the same delay range used by
      // `setSubtitleDelayMs`.
      it[KEY_SUB_PADDING_PCT] = paddingPct.coerceIn(0, 90)
      it[KEY_SUB_DELAY_MS] = delayMs.coerceIn(-10000, 10000)
      it[KEY_SUB_BACKGROUND_ENABLED] = backgroundEnabled
      it[KEY_SUB_BACKGROUND_OPACITY_PCT] = backgroundOpacityPct.coerceIn(0, 100)
      it[KEY_SUB_TEXT_COLOR] = normalizeSubtitleTextColor(textColor)
      it[KEY_SUB_BOLD] = bold
    }
  }

  /**
   * Trims and lowercases before checking the allowed set, so " Yellow " becomes "yellow", while
   * "red" or null become "white".
   */
  internal fun normalizeSubtitleTextColor(value: String?): String {
    val v = value?.trim()?.lowercase().orEmpty()
    return if (v in SUBTITLE_TEXT_COLORS) v else "white"
  }

  /**
   * The cache age is kept in 1..3650 days and the size cap in 32..5000 MB; the readers default to
   * 30 days and 200 MB.
   */
  suspend fun saveSubtitleCache(ctx: Context, days: Int, maxMb: Int) {
    ctx.dataStore.edit {
      it[KEY_SUB_CACHE_DAYS] = days.coerceIn(1, 3650)
      it[KEY_SUB_CACHE_MAX_MB] = maxMb.coerceIn(32, 5000)
    }
  }

  // Embedded subtitle selection per content key (stored under a SHA-1 of the key)
  internal fun keyEmbeddedSubSel(contentKey: String) =
    stringPreferencesKey("sub_sel_" + sha1(contentKey))

  /**
   * The content key is hashed before lookup, so the flow looks up the same key name that
   * `setEmbeddedSubtitleSelection` writes for that content.
   */
  fun embeddedSubtitleSelectionFlow(ctx: Context, contentKey: String): Flow<String?> {
    val k = keyEmbeddedSubSel(contentKey)
    return ctx.dataStore.data.map { it[k] }
  }

  /**
   * A null or blank value removes the selection instead of storing an empty string.
   */
  suspend fun setEmbeddedSubtitleSelection(ctx: Context, contentKey: String, value: String?) {
    val k = keyEmbeddedSubSel(contentKey)
    ctx.dataStore.edit {
      if (value.isNullOrBlank()) it.remove(k) else it[k] = value
    }
  }

  /**
   * Returns the SHA-1 digest as lowercase hex: each byte gives two characters, so the result is
   * always 40 characters long.
   */
  private fun sha1(input: String): String {
    val md = MessageDigest.getInstance("SHA-1")
    val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
    val sb = StringBuilder(bytes.size * 2)
    for (b in bytes) {
      // Masking with 0xFF turns a negative byte into 0..255 before it is split into two 4-bit
      // halves, high half first. For example, byte 0x0A gives "0" then "a", and byte -1 gives
      // "ff".
      val v = (b.toInt() and 0xFF)
      sb.append(Integer.toHexString(v shr 4))
      sb.append(Integer.toHexString(v and 0xF))
    }
    return sb.toString()
  }

  fun audioAutoFlow(ctx: Context): Flow<Boolean> =
    ctx.dataStore.data.map { it[KEY_AUDIO_AUTO] ?: true }

  fun audioLangsFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_AUDIO_LANGS] }

  /**
   * Languages are trimmed and lowercased before storage; no list format is checked.
   */
  suspend fun saveAudioPrefs(ctx: Context, auto: Boolean, langs: String) {
    ctx.dataStore.edit {
      it[KEY_AUDIO_AUTO] = auto
      it[KEY_AUDIO_LANGS] = langs.trim().lowercase()
    }
  }

  fun moviesSortFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_MOVIES_SORT] }

  fun moviesYearMinFlow(ctx: Context): Flow<Int?> =
    ctx.dataStore.data.map { it[KEY_MOVIES_YEAR_MIN] }

  fun moviesYearMaxFlow(ctx: Context): Flow<Int?> =
    ctx.dataStore.data.map { it[KEY_MOVIES_YEAR_MAX] }

  /**
   * A blank sort is stored as "NEW"; the years are stored as given, with no check that the minimum
   * is below the maximum.
   */
  suspend fun saveMoviesFilter(ctx: Context, sort: String, yearMin: Int, yearMax: Int) {
    ctx.dataStore.edit {
      it[KEY_MOVIES_SORT] = sort.trim().ifBlank { "NEW" }
      it[KEY_MOVIES_YEAR_MIN] = yearMin
      it[KEY_MOVIES_YEAR_MAX] = yearMax
    }
  }

  fun seriesSortFlow(ctx: Context): Flow<String?> =
    ctx.dataStore.data.map { it[KEY_SERIES_SORT] }

  fun seriesYearMinFlow(ctx: Context): Flow<Int?> =
    ctx.dataStore.data.map { it[KEY_SERIES_YEAR_MIN] }

  fun seriesYearMaxFlow(ctx: Context): Flow<Int?> =
    ctx.dataStore.data.map { it[KEY_SERIES_YEAR_MAX] }

  suspend fun saveSeriesFilter(ctx: Context, sort: String, yearMin: Int, yearMax: Int) {
    ctx.dataStore.edit {
      it[KEY_SERIES_SORT] = sort.trim().ifBlank { "NEW" }
      it[KEY_SERIES_YEAR_MIN] = yearMin
      it[KEY_SERIES_YEAR_MAX] = yearMax
    }
  }

  private fun ensureTrailingSlash(s: String): String = if (s.endsWith("/")) s else "$s/"

  // Internal marker used to persist startup categories with stable order and type.
  private sealed class CatalogTypeMarker {
    /**
     * Each marker carries only the numeric id; its class alone tells whether it is a movie or a
     * series.
     */
    data class Movie(val id: Long) : CatalogTypeMarker()
    data class Series(val id: Long) : CatalogTypeMarker()
  }

}
