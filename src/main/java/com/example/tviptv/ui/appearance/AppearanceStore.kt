/*
 * Stores appearance profiles in the app's DataStore preferences as JSON text, under two keys: the
 * active profile id and an array of custom profiles. It also keeps the full JSON of the active
 * profile in SharedPreferences so the active profile can be read without suspending. Every write
 * path (activate, saveCustom, deleteCustom, syncRuntimeMirror) first finishes its DataStore edit
 * or read and then rewrites that mirror. Every read of stored JSON goes through decodeProfile,
 * which renames the legacy retro id, fills any missing key with a default and passes the result
 * through normalized(). Built-in profiles are never stored in DataStore; they are rebuilt in code
 * and looked up by id ahead of the custom ones.
 */
package com.example.tviptv.ui.appearance

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.example.tviptv.AppPrefs
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists built-in and custom appearance profiles.  The active profile is also
 * mirrored synchronously to SharedPreferences so it can be read without suspending
 * (see [currentNow]).
 */
object AppearanceStore {
    /**
     * Holds only an id string. A missing or blank value is read as the default profile's id, and
     * an id that matches no profile also falls back to the default.
     */
    private val KEY_ACTIVE_ID = stringPreferencesKey("appearance_active_id_v1")
    /**
     * Holds a JSON array of encoded custom profiles in insertion order, oldest first, because
     * saveCustom appends each saved profile at the end.
     */
    private val KEY_CUSTOM_PROFILES = stringPreferencesKey("appearance_custom_profiles_v1")
    /**
     * Names the SharedPreferences file and key used by the mirror; only writeRuntimeMirror writes
     * them and only currentNow reads them.
     */
    private const val RUNTIME_PREFS = "delta_appearance_runtime"
    private const val RUNTIME_PROFILE_JSON = "active_profile_json"
    /**
     * saveCustom enforces this limit with takeLast, so once it is exceeded the oldest stored
     * profiles are dropped.
     */
    private const val MAX_CUSTOM_PROFILES = 30
    /**
     * An id still accepted from older data. migrateLegacyThemeId maps it to "retro_crt" wherever
     * an id is read.
     */
    private const val LEGACY_RETRO_THEME_ID = "retro_348"

    /**
     * Order matters here: the first entry is the default profile, and lookups use firstOrNull over
     * this list followed by the custom ones. A custom profile that reuses one of these ids is
     * therefore never returned by activeProfile. Each entry is built by profile(), which marks it
     * builtIn.
     */
    val builtInProfiles: List<AppearanceProfile> = listOf(
        profile(
            id = "delta_neon",
            name = "Delta Neon — Original",
            palette = AppearancePalette.CYAN,
            focusColor = AppearanceFocusColor.CYAN,
            menuLayout = HomeMenuLayout.VERTICAL,
            menuPosition = MenuPosition.LEFT,
            background = AppearanceBackground.CINEMATIC,
        ),
        profile(
            id = "retro_crt",
            name = "Retro CRT",
            palette = AppearancePalette.RETRO,
            focusColor = AppearanceFocusColor.AUTO,
            menuLayout = HomeMenuLayout.VERTICAL,
            menuPosition = MenuPosition.LEFT,
            background = AppearanceBackground.RETRO_CRT,
            backgroundDimPercent = 8,
            panelOpacityPercent = 96,
            menuTextSp = 20,
            corners = AppearanceCorners.SHARP,
            focus = AppearanceFocus.NEON,
            focusStyle = AppearanceFocusStyle.OUTLINE,
            animations = false,
        ),
        profile(
            id = "arctic_horizon",
            name = "Arctic Horizon",
            palette = AppearancePalette.STEEL,
            focusColor = AppearanceFocusColor.CYAN,
            menuLayout = HomeMenuLayout.HORIZONTAL,
            menuPosition = MenuPosition.BOTTOM,
            background = AppearanceBackground.AURORA,
            corners = AppearanceCorners.ROUND,
            focusStyle = AppearanceFocusStyle.GLASS,
        ),
        profile(
            id = "violet_cinema",
            name = "Violet Cinema",
            palette = AppearancePalette.PURPLE,
            focusColor = AppearanceFocusColor.ICE,
            menuLayout = HomeMenuLayout.HORIZONTAL,
            menuPosition = MenuPosition.TOP,
            background = AppearanceBackground.NEBULA,
            focusStyle = AppearanceFocusStyle.NEON,
        ),
        profile(
            id = "emerald_catalog",
            name = "Emerald Catalog",
            palette = AppearancePalette.FOREST,
            focusColor = AppearanceFocusColor.GOLD,
            menuLayout = HomeMenuLayout.CATALOG,
            menuPosition = MenuPosition.LEFT,
            background = AppearanceBackground.CINEMATIC,
            corners = AppearanceCorners.ROUND,
        ),
        profile(
            id = "amber_list",
            name = "Amber Wide List",
            palette = AppearancePalette.AMBER,
            focusColor = AppearanceFocusColor.ELECTRIC_BLUE,
            menuLayout = HomeMenuLayout.LIST,
            menuPosition = MenuPosition.RIGHT,
            background = AppearanceBackground.MINIMAL,
            textScalePercent = 110,
            menuTextSp = 22,
            focusStyle = AppearanceFocusStyle.OUTLINE,
        ),
        profile(
            id = "cinema_ruby",
            name = "Cinema Ruby",
            palette = AppearancePalette.RUBY,
            focusColor = AppearanceFocusColor.CYAN,
            menuLayout = HomeMenuLayout.HORIZONTAL,
            menuPosition = MenuPosition.BOTTOM,
            background = AppearanceBackground.CINEMATIC,
        ),
        profile(
            id = "ocean_lime",
            name = "Ocean Lime",
            palette = AppearancePalette.OCEAN,
            focusColor = AppearanceFocusColor.LIME,
            menuLayout = HomeMenuLayout.CATALOG,
            menuPosition = MenuPosition.LEFT,
            background = AppearanceBackground.AURORA,
            focusStyle = AppearanceFocusStyle.SOLID,
        ),
        profile(
            id = "carbon_ice",
            name = "Carbon Ice",
            palette = AppearancePalette.MONOCHROME,
            focusColor = AppearanceFocusColor.ICE,
            menuLayout = HomeMenuLayout.LIST,
            menuPosition = MenuPosition.RIGHT,
            background = AppearanceBackground.CARBON,
            focusStyle = AppearanceFocusStyle.OUTLINE,
            animations = false,
        ),
        profile(
            id = "magenta_night",
            name = "Magenta Night",
            palette = AppearancePalette.BLUE,
            focusColor = AppearanceFocusColor.MAGENTA,
            menuLayout = HomeMenuLayout.VERTICAL,
            menuPosition = MenuPosition.RIGHT,
            background = AppearanceBackground.NEBULA,
            focusStyle = AppearanceFocusStyle.NEON,
        ),
        profile(
            id = "monochrome",
            name = "Monochrome",
            palette = AppearancePalette.MONOCHROME,
            focusColor = AppearanceFocusColor.WHITE,
            menuLayout = HomeMenuLayout.VERTICAL,
            menuPosition = MenuPosition.LEFT,
            background = AppearanceBackground.MINIMAL,
            corners = AppearanceCorners.SHARP,
            focus = AppearanceFocus.BALANCED,
            focusStyle = AppearanceFocusStyle.OUTLINE,
            showTopBar = false,
            animations = false,
        ),
    )

    /**
     * Resolves to "delta_neon". It is the fallback whenever the stored id, the mirror or the
     * decoded JSON gives no usable profile.
     */
    val defaultProfile: AppearanceProfile get() = builtInProfiles.first()

    /**
     * Reads only the SharedPreferences mirror and never DataStore, so it returns the default until
     * some write path or syncRuntimeMirror has stored a mirror. Any exception from
     * getSharedPreferences becomes null through runCatching. A mirror that fails to decode also
     * yields the default.
     */
    fun currentNow(context: Context): AppearanceProfile {
        val raw = runCatching {
            context.applicationContext
                .getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE)
                .getString(RUNTIME_PROFILE_JSON, null)
        }.getOrNull()
        return raw?.let(::decodeProfile) ?: defaultProfile
    }

    /**
     * Takes one snapshot of the DataStore data with first(). It returns the built-ins followed by
     * the custom profiles in stored order, with entries that cannot be decoded left out.
     */
    suspend fun allProfiles(context: Context): List<AppearanceProfile> {
        val prefs = AppPrefs.dataStore(context).data.first()
        return builtInProfiles + decodeProfiles(prefs[KEY_CUSTOM_PROFILES].orEmpty())
    }

    /**
     * Blank ids become the default id before migration. For example, a stored "retro_348" becomes
     * "retro_crt" and resolves to the built-in Retro CRT, while an id whose profile was removed
     * resolves to defaultProfile.
     */
    suspend fun activeProfile(context: Context): AppearanceProfile {
        val prefs = AppPrefs.dataStore(context).data.first()
        val id = migrateLegacyThemeId(prefs[KEY_ACTIVE_ID].orEmpty().ifBlank { defaultProfile.id })
        val custom = decodeProfiles(prefs[KEY_CUSTOM_PROFILES].orEmpty())
        return (builtInProfiles + custom).firstOrNull { it.id == id } ?: defaultProfile
    }

    /**
     * Activates a profile.  Non-built-in profiles are saved as custom profiles and made
     * active; built-in profiles only update the active id.
     */
    suspend fun activate(context: Context, profile: AppearanceProfile) {
        // The profile is normalized before branching, so both paths store the same normalized
        // form.
        val normalized = profile.normalized()
        // A non-built-in profile goes entirely through saveCustom with activate = true. That call
        // stores it, sets the active id and writes the mirror, so returning here skips nothing.
        if (!normalized.builtIn) {
            saveCustom(context, normalized, activate = true)
            return
        }
        // A built-in profile is rebuilt from code on every read, so only its id is persisted. The
        // mirror still receives the full JSON because currentNow cannot rebuild it from an id.
        AppPrefs.dataStore(context).edit { prefs -> prefs[KEY_ACTIVE_ID] = normalized.id }
        writeRuntimeMirror(context, normalized)
    }

    suspend fun saveCustom(context: Context, profile: AppearanceProfile, activate: Boolean) {
        // The profile is copied and normalized before it enters the edit lambda. The lambda always
        // stores that normalized copy.
        val normalized = profile.copy().normalized()
        val store = AppPrefs.dataStore(context)
        // DataStore runs this read-modify-write as a single transaction. The custom list is
        // decoded from the editor's current value rather than from an earlier snapshot.
        store.edit { editor ->
            val custom = decodeProfiles(editor[KEY_CUSTOM_PROFILES].orEmpty())
                .filterNot { it.id == normalized.id }
                .toMutableList()
            // Appending at the end ensures takeLast(MAX_CUSTOM_PROFILES) always keeps the profile
            // just saved.
            custom += normalized
            // For example, 30 stored profiles plus a new id gives 31 entries, and takeLast keeps
            // the last 30, dropping the oldest. Re-saving an existing id keeps the count at 30.
            val encoded = encodeProfiles(custom.takeLast(MAX_CUSTOM_PROFILES))
            editor[KEY_CUSTOM_PROFILES] = encoded
            // The active id is set in the same transaction as the list, so no reader sees the id
            // before its profile has been stored.
            if (activate) editor[KEY_ACTIVE_ID] = normalized.id
        }
        // The mirror is written only after the edit has returned, so it never holds a profile
        // whose DataStore transaction did not complete.
        if (activate) writeRuntimeMirror(context, normalized)
    }

    /**
     * Returns the profile that is active once the delete finishes, which is either the default or
     * the unchanged active profile.
     */
    suspend fun deleteCustom(context: Context, profileId: String): AppearanceProfile {
        val store = AppPrefs.dataStore(context)
        // This flag is set inside the edit lambda and read after edit returns to choose the next
        // profile.
        var activeWasDeleted = false
        store.edit { editor ->
            val custom = decodeProfiles(editor[KEY_CUSTOM_PROFILES].orEmpty())
                .filterNot { it.id == profileId }
            // This compares the raw stored id without migration. If the active id equals
            // profileId, the active id is reset even when no custom entry was removed.
            activeWasDeleted = editor[KEY_ACTIVE_ID] == profileId
            editor[KEY_CUSTOM_PROFILES] = encodeProfiles(custom)
            if (activeWasDeleted) editor[KEY_ACTIVE_ID] = defaultProfile.id
        }
        // When the deleted profile was not the active one, the active profile is read again after
        // the edit so the mirror reflects what DataStore now holds.
        val next = if (activeWasDeleted) defaultProfile else activeProfile(context)
        writeRuntimeMirror(context, next)
        return next
    }

    /**
     * Rebuilds the mirror from DataStore. Callers can use it to bring currentNow in line with the
     * stored active profile.
     */
    suspend fun syncRuntimeMirror(context: Context) {
        writeRuntimeMirror(context, activeProfile(context))
    }

    /**
     * commit() writes synchronously on the calling thread; its boolean result is not checked.
     */
    private fun writeRuntimeMirror(context: Context, profile: AppearanceProfile) {
        context.applicationContext
            .getSharedPreferences(RUNTIME_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(RUNTIME_PROFILE_JSON, encodeProfile(profile))
            .commit()
    }

    /**
     * Each profile is encoded to a string and then parsed back into a JSONObject, so the array
     * holds nested objects rather than quoted strings. That is the shape decodeProfiles reads with
     * optJSONObject.
     */
    private fun encodeProfiles(profiles: List<AppearanceProfile>): String {
        val array = JSONArray()
        profiles.forEach { profile -> array.put(JSONObject(encodeProfile(profile))) }
        return array.toString()
    }

    /**
     * A blank input is treated as "[]". If the text is not a JSON array, the whole result becomes
     * an empty list. Elements that are not objects turn into "" and are skipped, because
     * decodeProfile returns null for blank input.
     */
    private fun decodeProfiles(raw: String): List<AppearanceProfile> = runCatching {
        val array = JSONArray(raw.ifBlank { "[]" })
        buildList {
            for (index in 0 until array.length()) {
                decodeProfile(array.optJSONObject(index)?.toString().orEmpty())?.let { add(it.copy()) }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Enum fields are stored by constant name and read back with enumValueOf, so renaming a
     * constant makes older data fall back to that field's default. With the org.json JSONObject,
     * putting a null URI leaves the key absent, and the decoder reads an absent key as null.
     */
    private fun encodeProfile(profile: AppearanceProfile): String {
        return JSONObject()
            .put("id", profile.id)
            .put("name", profile.name)
            .put("palette", profile.palette.name)
            .put("focusColor", profile.focusColor.name)
            .put("menuLayout", profile.menuLayout.name)
            .put("menuPosition", profile.menuPosition.name)
            .put("menuDensity", profile.menuDensity.name)
            .put("background", profile.background.name)
            .put("customBackgroundUri", profile.customBackgroundUri)
            .put("customLogoUri", profile.customLogoUri)
            .put("backgroundDimPercent", profile.backgroundDimPercent)
            .put("panelOpacityPercent", profile.panelOpacityPercent)
            .put("textScalePercent", profile.textScalePercent)
            .put("menuTextSp", profile.menuTextSp)
            .put("logoScalePercent", profile.logoScalePercent)
            .put("menuWidthDp", profile.menuWidthDp)
            .put("menuHeightDp", profile.menuHeightDp)
            .put("menuItemWidthDp", profile.menuItemWidthDp)
            .put("menuItemHeightDp", profile.menuItemHeightDp)
            .put("componentScalePercent", profile.componentScalePercent)
            .put("tvCategoryWidthDp", profile.tvCategoryWidthDp)
            .put("tvCategoryTextSp", profile.tvCategoryTextSp)
            .put("tvCategoryRowHeightDp", profile.tvCategoryRowHeightDp)
            .put("tvChannelTextSp", profile.tvChannelTextSp)
            .put("tvChannelRowHeightDp", profile.tvChannelRowHeightDp)
            .put("tvEpgWidthPercent", profile.tvEpgWidthPercent)
            .put("tvDisplayStyle", profile.tvDisplayStyle.name)
            .put("tvListWidthDp", profile.tvListWidthDp)
            .put("tvDetailWidthDp", profile.tvDetailWidthDp)
            .put("moviesDisplayStyle", profile.moviesDisplayStyle.name)
            .put("moviesCardWidthDp", profile.moviesCardWidthDp)
            .put("moviesCardHeightDp", profile.moviesCardHeightDp)
            .put("seriesDisplayStyle", profile.seriesDisplayStyle.name)
            .put("seriesCardWidthDp", profile.seriesCardWidthDp)
            .put("seriesCardHeightDp", profile.seriesCardHeightDp)
            .put("vodCategoryWidthDp", profile.vodCategoryWidthDp)
            .put("vodListWidthDp", profile.vodListWidthDp)
            .put("vodDetailWidthDp", profile.vodDetailWidthDp)
            .put("vodListTextSp", profile.vodListTextSp)
            .put("vodListRowHeightDp", profile.vodListRowHeightDp)
            .put("corners", profile.corners.name)
            .put("focus", profile.focus.name)
            .put("focusStyle", profile.focusStyle.name)
            .put("showTopBar", profile.showTopBar)
            .put("showMenuIcons", profile.showMenuIcons)
            .put("animations", profile.animations)
            .put("builtIn", profile.builtIn)
            .toString()
    }

    /**
     * Returns null for blank input, for malformed JSON (through getOrNull) and for a missing or
     * blank id. The `return null` inside runCatching returns from decodeProfile itself, because
     * runCatching is inline.
     */
    private fun decodeProfile(raw: String): AppearanceProfile? {
        if (raw.isBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            val id = json.optString("id").trim()
            if (id.isBlank()) return null
            // The id is always migrated. The name is forced to "Retro CRT" only when the JSON is
            // flagged builtIn and carries the legacy id; a custom profile keeps its own name.
            val migratedId = migrateLegacyThemeId(id)
            val isLegacyBuiltInRetro = json.optBoolean("builtIn", false) && id == LEGACY_RETRO_THEME_ID
            // Missing keys get defaults that mostly match profile(), with two differences. focus
            // defaults to BALANCED here but to NEON in profile(). menuWidthDp defaults to 274 only
            // for "delta_neon" and to 360 otherwise, whatever the layout, whereas profile() picks
            // the width by layout. URI strings that are blank or the literal "null" become null.
            AppearanceProfile(
                id = migratedId,
                name = if (isLegacyBuiltInRetro) "Retro CRT" else json.optString("name").ifBlank { "Custom theme" },
                palette = decodePalette(json.optString("palette")),
                focusColor = enumValueOrDefault(json.optString("focusColor"), AppearanceFocusColor.AUTO),
                menuLayout = enumValueOrDefault(json.optString("menuLayout"), HomeMenuLayout.VERTICAL),
                menuPosition = enumValueOrDefault(json.optString("menuPosition"), MenuPosition.LEFT),
                menuDensity = enumValueOrDefault(json.optString("menuDensity"), MenuDensity.COMFORTABLE),
                background = decodeBackground(json.optString("background")),
                customBackgroundUri = json.optString("customBackgroundUri").takeUnless { it.isBlank() || it == "null" },
                customLogoUri = json.optString("customLogoUri").takeUnless { it.isBlank() || it == "null" },
                backgroundDimPercent = json.optInt("backgroundDimPercent", 32),
                panelOpacityPercent = json.optInt("panelOpacityPercent", 92),
                textScalePercent = json.optInt("textScalePercent", 100),
                menuTextSp = json.optInt("menuTextSp", 20),
                logoScalePercent = json.optInt("logoScalePercent", 100),
                menuWidthDp = json.optInt("menuWidthDp", if (migratedId == "delta_neon") 274 else 360),
                menuHeightDp = json.optInt("menuHeightDp", 108),
                menuItemWidthDp = json.optInt("menuItemWidthDp", 178),
                menuItemHeightDp = json.optInt("menuItemHeightDp", 72),
                componentScalePercent = json.optInt("componentScalePercent", 100),
                tvCategoryWidthDp = json.optInt("tvCategoryWidthDp", 400),
                tvCategoryTextSp = json.optInt("tvCategoryTextSp", 22),
                tvCategoryRowHeightDp = json.optInt("tvCategoryRowHeightDp", 58),
                tvChannelTextSp = json.optInt("tvChannelTextSp", 17),
                tvChannelRowHeightDp = json.optInt("tvChannelRowHeightDp", 72),
                tvEpgWidthPercent = json.optInt("tvEpgWidthPercent", 62),
                tvDisplayStyle = enumValueOrDefault(json.optString("tvDisplayStyle"), TvDisplayStyle.ORIGINAL),
                tvListWidthDp = json.optInt("tvListWidthDp", 470),
                tvDetailWidthDp = json.optInt("tvDetailWidthDp", 430),
                moviesDisplayStyle = enumValueOrDefault(json.optString("moviesDisplayStyle"), CatalogDisplayStyle.POSTER_CATALOG),
                moviesCardWidthDp = json.optInt("moviesCardWidthDp", 182),
                moviesCardHeightDp = json.optInt("moviesCardHeightDp", 266),
                seriesDisplayStyle = enumValueOrDefault(json.optString("seriesDisplayStyle"), CatalogDisplayStyle.POSTER_CATALOG),
                seriesCardWidthDp = json.optInt("seriesCardWidthDp", 182),
                seriesCardHeightDp = json.optInt("seriesCardHeightDp", 266),
                vodCategoryWidthDp = json.optInt("vodCategoryWidthDp", 300),
                vodListWidthDp = json.optInt("vodListWidthDp", 430),
                vodDetailWidthDp = json.optInt("vodDetailWidthDp", 440),
                vodListTextSp = json.optInt("vodListTextSp", 18),
                vodListRowHeightDp = json.optInt("vodListRowHeightDp", 96),
                corners = enumValueOrDefault(json.optString("corners"), AppearanceCorners.SOFT),
                focus = enumValueOrDefault(json.optString("focus"), AppearanceFocus.BALANCED),
                focusStyle = enumValueOrDefault(json.optString("focusStyle"), AppearanceFocusStyle.NEON),
                showTopBar = json.optBoolean("showTopBar", true),
                showMenuIcons = json.optBoolean("showMenuIcons", true),
                animations = json.optBoolean("animations", true),
                builtIn = json.optBoolean("builtIn", false),
            ).normalized()
        }.getOrNull()
    }

    /**
     * The legacy name "RETRO_348" maps to RETRO. Empty or unknown names, including differences in
     * case, fall back to CYAN.
     */
    private fun decodePalette(raw: String): AppearancePalette = when (raw) {
        "RETRO_348" -> AppearancePalette.RETRO
        else -> enumValueOrDefault(raw, AppearancePalette.CYAN)
    }

    /**
     * The legacy name "RETRO_348" maps to RETRO_CRT, and any other unrecognised name falls back to
     * CINEMATIC.
     */
    private fun decodeBackground(raw: String): AppearanceBackground = when (raw) {
        "RETRO_348" -> AppearanceBackground.RETRO_CRT
        else -> enumValueOrDefault(raw, AppearanceBackground.CINEMATIC)
    }

    /**
     * Only an exact match is renamed; all other ids pass through unchanged.
     */
    private fun migrateLegacyThemeId(id: String): String = if (id == LEGACY_RETRO_THEME_ID) "retro_crt" else id

    /**
     * enumValueOf throws for an empty or unknown name, and the match is case-sensitive.
     * runCatching turns that failure into the fallback.
     */
    private inline fun <reified T : Enum<T>> enumValueOrDefault(raw: String, fallback: T): T =
        runCatching { enumValueOf<T>(raw) }.getOrDefault(fallback)

    /**
     * Builds the built-in profiles. Layout, colours and a few visual settings come from the
     * arguments. All size fields are fixed, except menu width and item height, which depend on the
     * layout. URIs are null and builtIn is true.
     */
    private fun profile(
        id: String,
        name: String,
        palette: AppearancePalette,
        focusColor: AppearanceFocusColor,
        menuLayout: HomeMenuLayout,
        menuPosition: MenuPosition,
        background: AppearanceBackground,
        menuDensity: MenuDensity = MenuDensity.COMFORTABLE,
        backgroundDimPercent: Int = 32,
        panelOpacityPercent: Int = 92,
        textScalePercent: Int = 100,
        menuTextSp: Int = 20,
        corners: AppearanceCorners = AppearanceCorners.SOFT,
        focus: AppearanceFocus = AppearanceFocus.NEON,
        focusStyle: AppearanceFocusStyle = AppearanceFocusStyle.NEON,
        showTopBar: Boolean = true,
        showMenuIcons: Boolean = true,
        animations: Boolean = true,
    ): AppearanceProfile = AppearanceProfile(
        id = id,
        name = name,
        palette = palette,
        focusColor = focusColor,
        menuLayout = menuLayout,
        menuPosition = menuPosition,
        menuDensity = menuDensity,
        background = background,
        customBackgroundUri = null,
        customLogoUri = null,
        backgroundDimPercent = backgroundDimPercent,
        panelOpacityPercent = panelOpacityPercent,
        textScalePercent = textScalePercent,
        menuTextSp = menuTextSp,
        logoScalePercent = 100,
        menuWidthDp = when (menuLayout) {
            // For example, CATALOG gets a 520 dp menu width, VERTICAL gets 274, and LIST and
            // HORIZONTAL both get 360.
            HomeMenuLayout.LIST -> 360
            HomeMenuLayout.HORIZONTAL -> 360
            HomeMenuLayout.CATALOG -> 520
            HomeMenuLayout.VERTICAL -> 274
        },
        menuHeightDp = 108,
        menuItemWidthDp = 178,
        menuItemHeightDp = when (menuLayout) {
            // The item height also depends on the layout: LIST 76, CATALOG 112, VERTICAL 64 and
            // HORIZONTAL 72 dp. The item width stays fixed at 178.
            HomeMenuLayout.LIST -> 76
            HomeMenuLayout.CATALOG -> 112
            HomeMenuLayout.VERTICAL -> 64
            HomeMenuLayout.HORIZONTAL -> 72
        },
        componentScalePercent = 100,
        tvCategoryWidthDp = 400,
        tvCategoryTextSp = 22,
        tvCategoryRowHeightDp = 58,
        tvChannelTextSp = 17,
        tvChannelRowHeightDp = 72,
        tvEpgWidthPercent = 62,
        tvDisplayStyle = TvDisplayStyle.ORIGINAL,
        tvListWidthDp = 470,
        tvDetailWidthDp = 430,
        moviesDisplayStyle = CatalogDisplayStyle.POSTER_CATALOG,
        moviesCardWidthDp = 182,
        moviesCardHeightDp = 266,
        seriesDisplayStyle = CatalogDisplayStyle.POSTER_CATALOG,
        seriesCardWidthDp = 182,
        seriesCardHeightDp = 266,
        vodCategoryWidthDp = 300,
        vodListWidthDp = 430,
        vodDetailWidthDp = 440,
        vodListTextSp = 18,
        vodListRowHeightDp = 96,
        corners = corners,
        focus = focus,
        focusStyle = focusStyle,
        showTopBar = showTopBar,
        showMenuIcons = showMenuIcons,
        animations = animations,
        builtIn = true,
    ).normalized()
}
