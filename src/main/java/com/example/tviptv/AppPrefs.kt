/*
 * Gives code in com.example.tviptv one entry point to the app's stored settings. Each method here
 * calls the same-named member of com.example.tviptv.prefs.AppPrefs with its arguments unchanged
 * and hands back that member's result. Settings are grouped by area: Xtream credentials,
 * OpenSubtitles, subtitle UI and style, DoH, TMDB, hub and list filters, refresh timestamps, last
 * categories, TV and player options, DVR, audio and category whitelists. Reads come back as Flow
 * values to collect or as suspend one-shot reads, and writes are suspend functions that must run
 * in a coroutine. The object declares no fields, so every value a caller sees comes from the
 * delegate.
 */
package com.example.tviptv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.example.tviptv.prefs.PlayerConnectionSettings
import com.example.tviptv.prefs.XtreamCreds
import kotlinx.coroutines.flow.Flow

// Delegates every call to com.example.tviptv.prefs.AppPrefs.
object AppPrefs {
    /**
     * Every call spells out the full package path because a bare AppPrefs inside this object would
     * resolve to this object itself, which would make the call recurse instead of reaching the
     * prefs version. This method returns whatever DataStore the delegate hands back, for callers
     * that need raw Preferences access.
     */
    fun dataStore(context: Context): DataStore<Preferences> = com.example.tviptv.prefs.AppPrefs.dataStore(context)

    // ---- iptv creds ----
    fun credsFlow(context: Context): Flow<XtreamCreds?> = com.example.tviptv.prefs.AppPrefs.credsFlow(context)

    /**
     * Expression body, so the return type is inferred from the delegate's saveCreds, and changing
     * that type changes this one along with it.
     */
    suspend fun saveCreds(context: Context, creds: XtreamCreds) = com.example.tviptv.prefs.AppPrefs.saveCreds(context, creds)

    /**
     * The block body makes this return Unit whatever the delegate returns, unlike the
     * expression-bodied writers around it.
     */
    suspend fun migrateCredentialsToVault(context: Context) {
        com.example.tviptv.prefs.AppPrefs.migrateCredentialsToVault(context)
    }

    suspend fun clearCreds(context: Context) = com.example.tviptv.prefs.AppPrefs.clearCreds(context)

    // ---- subtitles: OpenSubtitles ----
    fun osubApiKeyFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.osubApiKeyFlow(context)

    /**
     * The user and password flows are nullable like the key flow, so a collector has to handle a
     * null in each of the three separately.
     */
    fun osubUserFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.osubUserFlow(context)
    fun osubPassFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.osubPassFlow(context)

    /**
     * Takes the same three strings as saveOsub below but calls a different delegate method, so at
     * this layer the two names are not interchangeable.
     */
    suspend fun saveOpenSubtitles(
        context: Context,
        apiKey: String,
        user: String,
        pass: String
    ) = com.example.tviptv.prefs.AppPrefs.saveOpenSubtitles(context, apiKey, user, pass)

    suspend fun saveOsub(context: Context, apiKey: String, user: String, pass: String) =
        com.example.tviptv.prefs.AppPrefs.saveOsub(context, apiKey, user, pass)

    // ---- subtitles: UI ----
    fun subtitleFontPctFlow(context: Context): Flow<Int> = com.example.tviptv.prefs.AppPrefs.subtitleFontPctFlow(context)

    /**
     * The block body returns Unit, and the call only passes the Context on.
     */
    suspend fun migrateSubtitleFontDefaultToSeven(context: Context) {
        com.example.tviptv.prefs.AppPrefs.migrateSubtitleFontDefaultToSeven(context)
    }

    /**
     * pct reaches the delegate unchanged, and no range check is made at this layer.
     */
    suspend fun setSubtitleFontPct(context: Context, pct: Int) =
        com.example.tviptv.prefs.AppPrefs.setSubtitleFontPct(context, pct)

    /**
     * The languages arrive as one nullable String rather than a list, and saveSubtitlePrefs takes
     * them back in the same form.
     */
    fun subtitleLangsFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.subtitleLangsFlow(context)

    fun subtitleAutoFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.subtitleAutoFlow(context)

    /**
     * Writes the auto flag and the language string in a single call, matching subtitleAutoFlow and
     * subtitleLangsFlow.
     */
    suspend fun saveSubtitlePrefs(context: Context, auto: Boolean, langs: String) =
        com.example.tviptv.prefs.AppPrefs.saveSubtitlePrefs(context, auto, langs)

    /**
     * Keyed by contentKey. A value set with setEmbeddedSubtitleSelection under key k pairs with a
     * flow opened for the same k, and the element type admits null.
     */
    fun embeddedSubtitleSelectionFlow(context: Context, contentKey: String): Flow<String?> =
        com.example.tviptv.prefs.AppPrefs.embeddedSubtitleSelectionFlow(context, contentKey)

    suspend fun setEmbeddedSubtitleSelection(context: Context, contentKey: String, value: String) =
        com.example.tviptv.prefs.AppPrefs.setEmbeddedSubtitleSelection(context, contentKey, value)

    // ---- network (DoH) ----
    fun dohEnabledFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.dohEnabledFlow(context)
    /**
     * The provider is a non-null String, while the enabled flag comes from its own Boolean flow.
     */
    fun dohProviderFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.dohProviderFlow(context)

    /**
     * Not a suspend function, so code outside a coroutine can read both DoH values at once as a
     * Pair. Any wait the read needs happens on the calling thread.
     */
    fun networkSettingsNow(context: Context): Pair<Boolean, String> =
        com.example.tviptv.prefs.AppPrefs.networkSettingsNow(context)

    suspend fun ensureNetworkSettingsMirror(context: Context) =
        com.example.tviptv.prefs.AppPrefs.ensureNetworkSettingsMirror(context)

    /**
     * Both DoH values are written in one call, so callers change the enabled flag and the provider
     * together rather than one at a time.
     */
    suspend fun saveNetwork(context: Context, dohEnabled: Boolean, dohProvider: String) =
        com.example.tviptv.prefs.AppPrefs.saveNetwork(context, dohEnabled, dohProvider)

    // ---- TMDB ----
    fun tmdbApiKeyFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.tmdbApiKeyFlow(context)

    /**
     * The language flow is non-null like the key flow, so collectors need no null handling here.
     */
    fun tmdbLangFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.tmdbLangFlow(context)

    /**
     * A suspend one-shot read of the current key, for callers that need the value once rather than
     * collecting tmdbApiKeyFlow.
     */
    suspend fun readTmdbApiKey(context: Context): String = com.example.tviptv.prefs.AppPrefs.readTmdbApiKey(context)

    suspend fun readTmdbLanguage(context: Context): String = com.example.tviptv.prefs.AppPrefs.readTmdbLanguage(context)

    suspend fun saveTmdb(context: Context, apiKey: String, lang: String) =
        com.example.tviptv.prefs.AppPrefs.saveTmdb(context, apiKey, lang)

    // ---- Movies Hub filters ----
    fun moviesHubGenreIdFlow(context: Context): Flow<Int?> = com.example.tviptv.prefs.AppPrefs.moviesHubGenreIdFlow(context)

    /**
     * The genre id and name are separate flows, while setMoviesHubGenre writes both in one call,
     * so code that needs them together must combine the two flows.
     */
    fun moviesHubGenreNameFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.moviesHubGenreNameFlow(context)

    fun moviesHubLangCodeFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.moviesHubLangCodeFlow(context)

    fun moviesHubLangNameFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.moviesHubLangNameFlow(context)

    /**
     * No setter in this object takes an original-language value, so it can only be read here.
     */
    fun moviesHubOrigLangFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.moviesHubOrigLangFlow(context)

    suspend fun setMoviesHubGenre(context: Context, genreId: Int, genreName: String) =
        com.example.tviptv.prefs.AppPrefs.setMoviesHubGenre(context, genreId, genreName)

    /**
     * Stores a code together with its display name, matching moviesHubLangCodeFlow and
     * moviesHubLangNameFlow.
     */
    suspend fun setMoviesHubLanguage(context: Context, code: String, name: String) =
        com.example.tviptv.prefs.AppPrefs.setMoviesHubLanguage(context, code, name)

    /**
     * Takes only a genre id with no name and calls a different delegate method from
     * setMoviesHubGenre.
     */
    suspend fun setTmdbMovieGenre(context: Context, genreId: Int) =
        com.example.tviptv.prefs.AppPrefs.setTmdbMovieGenre(context, genreId)

    suspend fun setTmdbLanguage(context: Context, code: String) =
        com.example.tviptv.prefs.AppPrefs.setTmdbLanguage(context, code)

    // ---- Refresh / sync ----
    fun lastRefreshTvMsFlow(context: Context): Flow<Long> = com.example.tviptv.prefs.AppPrefs.lastRefreshTvMsFlow(context)

    /**
     * Each media type has its own Long millisecond timestamp flow and its own setter below.
     */
    fun lastRefreshMoviesMsFlow(context: Context): Flow<Long> = com.example.tviptv.prefs.AppPrefs.lastRefreshMoviesMsFlow(context)

    fun lastRefreshSeriesMsFlow(context: Context): Flow<Long> = com.example.tviptv.prefs.AppPrefs.lastRefreshSeriesMsFlow(context)

    fun lastSyncMsFlow(context: Context): Flow<Long> = com.example.tviptv.prefs.AppPrefs.lastSyncMsFlow(context)

    fun lastLiveIdFlow(context: Context): Flow<Long> = com.example.tviptv.prefs.AppPrefs.lastLiveIdFlow(context)

    /**
     * ms is passed through unchanged, so the caller chooses the clock the value is measured
     * against.
     */
    suspend fun setLastRefreshTvMs(context: Context, ms: Long) =
        com.example.tviptv.prefs.AppPrefs.setLastRefreshTvMs(context, ms)

    suspend fun setLastRefreshMoviesMs(context: Context, ms: Long) =
        com.example.tviptv.prefs.AppPrefs.setLastRefreshMoviesMs(context, ms)

    suspend fun setLastRefreshSeriesMs(context: Context, ms: Long) =
        com.example.tviptv.prefs.AppPrefs.setLastRefreshSeriesMs(context, ms)

    suspend fun setLastSyncMs(context: Context, ms: Long) =
        com.example.tviptv.prefs.AppPrefs.setLastSyncMs(context, ms)

    /**
     * Takes the id as a Long, matching lastLiveIdFlow.
     */
    suspend fun setLastLiveId(context: Context, id: Long) =
        com.example.tviptv.prefs.AppPrefs.setLastLiveId(context, id)

    // ---- Last categories ----
    fun lastTvCategoryFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.lastTvCategoryFlow(context)

    fun lastMoviesCategoryFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.lastMoviesCategoryFlow(context)

    fun lastSeriesCategoryFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.lastSeriesCategoryFlow(context)

    /**
     * Accepts null although lastTvCategoryFlow emits a non-null String, so how a null id is stored
     * and read back is decided by the delegate.
     */
    suspend fun setLastTvCategory(context: Context, categoryId: String?) =
        com.example.tviptv.prefs.AppPrefs.setLastTvCategory(context, categoryId)

    /**
     * Like the TV setter, this takes a nullable id while its flow emits non-null.
     */
    suspend fun setLastMoviesCategory(context: Context, categoryId: String?) =
        com.example.tviptv.prefs.AppPrefs.setLastMoviesCategory(context, categoryId)

    suspend fun setLastSeriesCategory(context: Context, categoryId: String?) =
        com.example.tviptv.prefs.AppPrefs.setLastSeriesCategory(context, categoryId)

    // ---- TV UI ----
    fun tvShowEpgFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.tvShowEpgFlow(context)

    fun tvShowLogoFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.tvShowLogoFlow(context)

    fun tvCompactFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.tvCompactFlow(context)

    /**
     * The font scale is an Int, the same type saveTvUi takes for fontScale.
     */
    fun tvFontScaleFlow(context: Context): Flow<Int> = com.example.tviptv.prefs.AppPrefs.tvFontScaleFlow(context)

    /** EPG time shift in minutes (may be negative). */
    fun epgTimeShiftMinutesFlow(context: Context): Flow<Int> =
        com.example.tviptv.prefs.AppPrefs.epgTimeShiftMinutesFlow(context)

    /**
     * Two EPG shift setters exist, and this one and setEpgShiftMinutes call different delegate
     * methods. Both return Unit through their block bodies.
     */
    suspend fun setEpgTimeShiftMinutes(context: Context, minutes: Int) {
        com.example.tviptv.prefs.AppPrefs.setEpgTimeShiftMinutes(context, minutes)
    }

    /**
     * Takes minutes as an Int, the same as setEpgTimeShiftMinutes.
     */
    suspend fun setEpgShiftMinutes(context: Context, minutes: Int) {
        com.example.tviptv.prefs.AppPrefs.setEpgShiftMinutes(context, minutes)
    }

    /**
     * Writes all four TV list options in one call, so changing one of them means passing the
     * current values of the other three.
     */
    suspend fun saveTvUi(context: Context, showEpg: Boolean, showLogo: Boolean, compact: Boolean, fontScale: Int) =
        com.example.tviptv.prefs.AppPrefs.saveTvUi(context, showEpg, showLogo, compact, fontScale)

    // ---- Live playback settings ----
    fun liveBufferProfileFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.liveBufferProfileFlow(context)

    /**
     * The retry count is an Int and is written by saveLivePlayback together with the buffer
     * profile.
     */
    fun playbackMaxRetriesFlow(context: Context): Flow<Int> = com.example.tviptv.prefs.AppPrefs.playbackMaxRetriesFlow(context)

    fun tvLastChannelToggleFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.tvLastChannelToggleFlow(context)

    // ---- Player screen ----
    const val BUFFER_SAFE = com.example.tviptv.prefs.AppPrefs.BUFFER_SAFE

    fun playerFillModeFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.playerFillModeFlow(context)

    /**
     * Player connection options arrive as one PlayerConnectionSettings value rather than as
     * separate flows.
     */
    fun playerConnectionFlow(context: Context): Flow<PlayerConnectionSettings> =
        com.example.tviptv.prefs.AppPrefs.playerConnectionFlow(context)

    // ---- Live TV DVR (time-shift / rewind) ----
    fun dvrEnabledFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.dvrEnabledFlow(context)

    /**
     * The block body returns Unit whatever the delegate's setter returns.
     */
    suspend fun setDvrEnabled(context: Context, enabled: Boolean) {
        com.example.tviptv.prefs.AppPrefs.setDvrEnabled(context, enabled)
    }

    /**
     * Writes the buffer profile, retry count and last-channel toggle in one call, matching the
     * three flows above.
     */
    suspend fun saveLivePlayback(
        context: Context,
        bufferProfile: String,
        maxRetries: Int,
        lastChannelToggle: Boolean
    ) = com.example.tviptv.prefs.AppPrefs.saveLivePlayback(context, bufferProfile, maxRetries, lastChannelToggle)

    // ---- Subtitle style ----
    fun subtitleOutlineFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.subtitleOutlineFlow(context)

    /**
     * The padding is a percentage Int, and it is written only through saveSubtitleStyle.
     */
    fun subtitlePaddingPctFlow(context: Context): Flow<Int> = com.example.tviptv.prefs.AppPrefs.subtitlePaddingPctFlow(context)

    /**
     * Emits the delay as an Int, while setSubtitleDelayMs below takes a Long and saveSubtitleStyle
     * takes an Int.
     */
    fun subtitleDelayMsFlow(context: Context): Flow<Int> = com.example.tviptv.prefs.AppPrefs.subtitleDelayMsFlow(context)

    fun subtitleBackgroundEnabledFlow(context: Context): Flow<Boolean> =
        com.example.tviptv.prefs.AppPrefs.subtitleBackgroundEnabledFlow(context)

    /**
     * The opacity is a percentage Int whose default at this layer is 75, set in saveSubtitleStyle.
     */
    fun subtitleBackgroundOpacityPctFlow(context: Context): Flow<Int> =
        com.example.tviptv.prefs.AppPrefs.subtitleBackgroundOpacityPctFlow(context)

    /**
     * The text colour and edge style are plain Strings, and saveSubtitleStyle supplies "white" and
     * "outline" or "none" when the caller omits them.
     */
    fun subtitleTextColorFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.subtitleTextColorFlow(context)
    fun subtitleEdgeStyleFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.subtitleEdgeStyleFlow(context)
    fun subtitleBoldFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.subtitleBoldFlow(context)

    /**
     * delayMs is passed through as a Long with no conversion at this layer.
     */
    suspend fun setSubtitleDelayMs(context: Context, delayMs: Long) =
        com.example.tviptv.prefs.AppPrefs.setSubtitleDelayMs(context, delayMs)

    fun subtitleCacheDaysFlow(context: Context): Flow<Int> = com.example.tviptv.prefs.AppPrefs.subtitleCacheDaysFlow(context)

    /**
     * The cache size in megabytes is an Int and is written together with the day count by
     * saveSubtitleCache.
     */
    fun subtitleCacheMaxMbFlow(context: Context): Flow<Int> = com.example.tviptv.prefs.AppPrefs.subtitleCacheMaxMbFlow(context)

    /**
     * Defaults are filled in here, because every argument is passed to the delegate explicitly, so
     * any defaults the delegate declares never apply to calls made through this method. For
     * example, with outline = true and edgeStyle omitted the call sends "outline", with outline =
     * false it sends "none", and an omitted opacity sends 75.
     */
    suspend fun saveSubtitleStyle(
        context: Context,
        outline: Boolean,
        paddingPct: Int,
        delayMs: Int,
        backgroundEnabled: Boolean = true,
        backgroundOpacityPct: Int = 75,
        textColor: String = "white",
        edgeStyle: String = if (outline) "outline" else "none",
        bold: Boolean = false
    ) = com.example.tviptv.prefs.AppPrefs.saveSubtitleStyle(
        context,
        outline,
        paddingPct,
        delayMs,
        backgroundEnabled,
        backgroundOpacityPct,
        textColor,
        edgeStyle,
        bold
    )

    /**
     * Writes the retention days and the size cap in one call.
     */
    suspend fun saveSubtitleCache(context: Context, days: Int, maxMb: Int) =
        com.example.tviptv.prefs.AppPrefs.saveSubtitleCache(context, days, maxMb)

    // ---- Audio language prefs ----
    fun audioAutoFlow(context: Context): Flow<Boolean> = com.example.tviptv.prefs.AppPrefs.audioAutoFlow(context)

    fun audioLangsFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.audioLangsFlow(context)

    /**
     * Mirrors saveSubtitlePrefs: one auto flag plus a single language String.
     */
    suspend fun saveAudioPrefs(context: Context, auto: Boolean, langs: String) =
        com.example.tviptv.prefs.AppPrefs.saveAudioPrefs(context, auto, langs)

    // ---- Movies list filters/sort ----
    fun moviesSortFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.moviesSortFlow(context)

    /**
     * The year bounds are nullable in the flows, but saveMoviesFilter requires non-null Ints, so
     * this object offers no way to write an absent bound.
     */
    fun moviesYearMinFlow(context: Context): Flow<Int?> = com.example.tviptv.prefs.AppPrefs.moviesYearMinFlow(context)

    fun moviesYearMaxFlow(context: Context): Flow<Int?> = com.example.tviptv.prefs.AppPrefs.moviesYearMaxFlow(context)

    /**
     * Writes the sort and both year bounds together.
     */
    suspend fun saveMoviesFilter(context: Context, sort: String, yearMin: Int, yearMax: Int) =
        com.example.tviptv.prefs.AppPrefs.saveMoviesFilter(context, sort, yearMin, yearMax)

    // ---- Series list filters/sort ----
    fun seriesSortFlow(context: Context): Flow<String?> = com.example.tviptv.prefs.AppPrefs.seriesSortFlow(context)

    fun seriesYearMinFlow(context: Context): Flow<Int?> = com.example.tviptv.prefs.AppPrefs.seriesYearMinFlow(context)

    /**
     * Same shape as the movie filters: nullable reads and one non-null write.
     */
    fun seriesYearMaxFlow(context: Context): Flow<Int?> = com.example.tviptv.prefs.AppPrefs.seriesYearMaxFlow(context)

    suspend fun saveSeriesFilter(context: Context, sort: String, yearMin: Int, yearMax: Int) =
        com.example.tviptv.prefs.AppPrefs.saveSeriesFilter(context, sort, yearMin, yearMax)

    // ---- Startup category selection ----
    fun tvCategoryWhitelistFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.tvCategoryWhitelistFlow(context)
    /**
     * Ids travel as one CSV String, and csvToCategoryIds turns such a string into a List of Long.
     */
    suspend fun setTvCategoryWhitelist(context: Context, idsCsv: String) =
        com.example.tviptv.prefs.AppPrefs.setTvCategoryWhitelist(context, idsCsv)

    /**
     * The movie and series whitelists are read as non-null CSV Strings like the TV one.
     */
    fun movieCategoryWhitelistFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.movieCategoryWhitelistFlow(context)
    fun seriesCategoryWhitelistFlow(context: Context): Flow<String> = com.example.tviptv.prefs.AppPrefs.seriesCategoryWhitelistFlow(context)

    suspend fun setMovieCategoryWhitelist(context: Context, idsCsv: String) =
        com.example.tviptv.prefs.AppPrefs.setMovieCategoryWhitelist(context, idsCsv)

    /**
     * Takes the ids in the same CSV form as the other whitelist setters.
     */
    suspend fun setSeriesCategoryWhitelist(context: Context, idsCsv: String) =
        com.example.tviptv.prefs.AppPrefs.setSeriesCategoryWhitelist(context, idsCsv)

    fun mediaCategorySetupDoneFlow(context: Context): Flow<Boolean> =
        com.example.tviptv.prefs.AppPrefs.mediaCategorySetupDoneFlow(context)

    /**
     * The block body returns Unit, and done is passed unchanged, so false can be written as well
     * as true.
     */
    suspend fun setMediaCategorySetupDone(context: Context, done: Boolean) {
        com.example.tviptv.prefs.AppPrefs.setMediaCategorySetupDone(context, done)
    }

    // ---- Startup prefetch selections (Movies / Series) ----
    fun startupMovieCategoriesFlow(context: Context): Flow<String> =
        com.example.tviptv.prefs.AppPrefs.startupMovieCategoriesFlow(context)

    /**
     * Returns a CSV String like the whitelist flows, which csvToCategoryIds can parse.
     */
    fun startupSeriesCategoriesFlow(context: Context): Flow<String> =
        com.example.tviptv.prefs.AppPrefs.startupSeriesCategoriesFlow(context)

    /**
     * Both lists are written in one call.
     */
    suspend fun setStartupCategories(context: Context, movieIdsCsv: String, seriesIdsCsv: String) =
        com.example.tviptv.prefs.AppPrefs.setStartupCategories(context, movieIdsCsv, seriesIdsCsv)

    /**
     * Needs no Context, so it can parse any CSV of category ids, such as a string collected from
     * the flows above.
     */
    fun csvToCategoryIds(csv: String): List<Long> =
        com.example.tviptv.prefs.AppPrefs.csvToCategoryIds(csv)

    // ---- Manual channel order (TV) ----
    suspend fun setTvChannelOrder(context: Context, categoryId: Long, ids: List<Long>) =
        com.example.tviptv.prefs.AppPrefs.setTvChannelOrder(context, categoryId, ids)

    /**
     * Pairs with setTvChannelOrder by categoryId: an order saved for category c matches a flow
     * opened for c. The element type admits null, so collectors must handle a missing order.
     */
    fun tvChannelOrderFlow(context: Context, categoryId: Long): Flow<List<Long>?> =
        com.example.tviptv.prefs.AppPrefs.tvChannelOrderFlow(context, categoryId)
}
