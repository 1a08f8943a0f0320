/*
 * Sets the app's UI language through AppCompat's per-app locale API and records the choice in
 * private shared preferences. options builds the picker list with a system entry at index 0
 * followed by the supported languages, so selectedIndex returns positions shifted by one into that
 * list, and currentLanguageName depends on both agreeing. applyLanguage stores the tag and then
 * switches locales. ensureFirstRunDefault acts once per preferences file, applying the default tag
 * when no app locale is set and marking setup done.
 */
package com.example.tviptv.localization

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.example.tviptv.R

object AppLanguageManager {
    const val SYSTEM_LANGUAGE_TAG = ""

    private const val DEFAULT_LANGUAGE_TAG = "en"
    private const val PREFS_NAME = "delta_app_language"
    private const val KEY_INITIALIZED = "language_initialized"
    private const val KEY_SELECTED_TAG = "selected_language_tag"

    data class LanguageOption(val languageTag: String, val displayName: String)

    private val supportedLanguages = listOf(
        LanguageOption("en", "English"),
        LanguageOption("hr", "Hrvatski"),
        LanguageOption("bs", "Bosanski"),
        LanguageOption("sr-Latn", "Srpski (latinica)"),
        LanguageOption("de", "Deutsch"),
        LanguageOption("fr", "Français"),
        LanguageOption("it", "Italiano"),
        LanguageOption("es", "Español"),
        LanguageOption("pt-PT", "Português"),
        LanguageOption("nl", "Nederlands"),
        LanguageOption("pl", "Polski"),
        LanguageOption("tr", "Türkçe"),
        LanguageOption("ru", "Русский"),
        LanguageOption("ar", "العربية"),
        LanguageOption("zh-Hans", "简体中文"),
        LanguageOption("hi", "हिन्दी"),
    )

    fun options(context: Context): List<LanguageOption> {
        return listOf(
            LanguageOption(SYSTEM_LANGUAGE_TAG, context.getString(R.string.app_language_system))
        ) + supportedLanguages
    }

    /**
     * Reads only the first application locale and returns an empty string when AppCompat reports
     * none.
     */
    fun currentLanguageTag(): String {
        return AppCompatDelegate.getApplicationLocales()[0]?.toLanguageTag().orEmpty()
    }

    /**
     * Returns 0 when no app locale is set or nothing matches, otherwise the supported entry's
     * position plus one; for example "de-AT" has no exact match, but "de-" prefixes it, so index 4
     * gives 5, while "pt-BR" matches nothing and gives 0.
     */
    fun selectedIndex(): Int {
        val currentTag = currentLanguageTag()
        if (currentTag.isBlank()) return 0

        // An exact, case-insensitive tag match wins over the prefix fallback below.
        supportedLanguages.indexOfFirst {
            it.languageTag.equals(currentTag, ignoreCase = true)
        }.takeIf { it >= 0 }?.let { return it + 1 }

        // Fall back to the longest supported tag that prefixes the current one
        return supportedLanguages.indices
            .filter { index ->
                currentTag.startsWith("${supportedLanguages[index].languageTag}-", ignoreCase = true)
            }
            .maxByOrNull { supportedLanguages[it].languageTag.length }
            ?.plus(1)
            ?: 0
    }

    fun currentLanguageName(context: Context): String {
        return options(context)[selectedIndex()].displayName
    }

    /**
     * Saves the tag first, then switches the app locales to it.
     */
    fun applyLanguage(context: Context, languageTag: String) {
        persistSelection(context, languageTag)
        applyLocales(languageTag)
    }

    fun ensureFirstRunDefault(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Also returns early after any applyLanguage call, because persistSelection sets the same
        // flag.
        if (prefs.getBoolean(KEY_INITIALIZED, false)) return

        val activeTag = currentLanguageTag()
        // A locale that is already set is recorded as it is and not applied again.
        val effectiveTag = if (activeTag.isBlank()) DEFAULT_LANGUAGE_TAG else activeTag
        if (activeTag.isBlank()) {
            applyLocales(DEFAULT_LANGUAGE_TAG)
        }

        prefs.edit()
            .putBoolean(KEY_INITIALIZED, true)
            .putString(KEY_SELECTED_TAG, effectiveTag)
            .commit()
    }

    private fun persistSelection(context: Context, languageTag: String) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_INITIALIZED, true)
            .putString(KEY_SELECTED_TAG, languageTag)
            .apply()
    }

    private fun applyLocales(languageTag: String) {
        // A blank tag gives an empty locale list, which makes AppCompat follow the system locales
        // again.
        val locales = if (languageTag.isBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(languageTag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
