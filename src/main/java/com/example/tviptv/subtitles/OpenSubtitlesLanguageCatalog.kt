/*
 * Holds the fixed list of subtitle language codes with display names and turns a raw selection
 * into known codes. normalizeSelection passes the raw text to
 * SubtitleSearchPolicy.normalizeLanguages, then keeps only codes present in the catalog.
 * orderedOptions and displayLabel build the display list and its labels from the same lookup map.
 */
package com.example.tviptv.subtitles

object OpenSubtitlesLanguageCatalog {

    /**
     * Fallback returned by normalizeSelection when no known code survives; each of these codes is
     * in all.
     */
    val defaultCodes: List<String> = listOf("hr", "sr", "bs", "en")

    /**
     * Codes are lowercase and mostly two letters, with region forms such as zh-cn and pt-br.
     * byCode matches them exactly, so normalized input must use the same spelling. This list order
     * is the order in which orderedOptions shows unselected entries.
     */
    val all: List<SubtitleLanguageOption> = listOf(
        SubtitleLanguageOption("af", "Afrikaans"),
        SubtitleLanguageOption("sq", "Albanian"),
        SubtitleLanguageOption("ar", "Arabic"),
        SubtitleLanguageOption("an", "Aragonese"),
        SubtitleLanguageOption("hy", "Armenian"),
        SubtitleLanguageOption("at", "Asturian"),
        SubtitleLanguageOption("eu", "Basque"),
        SubtitleLanguageOption("be", "Belarusian"),
        SubtitleLanguageOption("bn", "Bengali"),
        SubtitleLanguageOption("bs", "Bosnian"),
        SubtitleLanguageOption("br", "Breton"),
        SubtitleLanguageOption("bg", "Bulgarian"),
        SubtitleLanguageOption("my", "Burmese"),
        SubtitleLanguageOption("ca", "Catalan"),
        SubtitleLanguageOption("zh-cn", "Chinese (simplified)"),
        SubtitleLanguageOption("zh-tw", "Chinese (traditional)"),
        SubtitleLanguageOption("ze", "Chinese bilingual"),
        SubtitleLanguageOption("hr", "Croatian"),
        SubtitleLanguageOption("cs", "Czech"),
        SubtitleLanguageOption("da", "Danish"),
        SubtitleLanguageOption("nl", "Dutch"),
        SubtitleLanguageOption("en", "English"),
        SubtitleLanguageOption("eo", "Esperanto"),
        SubtitleLanguageOption("et", "Estonian"),
        SubtitleLanguageOption("fi", "Finnish"),
        SubtitleLanguageOption("fr", "French"),
        SubtitleLanguageOption("ka", "Georgian"),
        SubtitleLanguageOption("de", "German"),
        SubtitleLanguageOption("gl", "Galician"),
        SubtitleLanguageOption("el", "Greek"),
        SubtitleLanguageOption("he", "Hebrew"),
        SubtitleLanguageOption("hi", "Hindi"),
        SubtitleLanguageOption("hu", "Hungarian"),
        SubtitleLanguageOption("is", "Icelandic"),
        SubtitleLanguageOption("id", "Indonesian"),
        SubtitleLanguageOption("it", "Italian"),
        SubtitleLanguageOption("ja", "Japanese"),
        SubtitleLanguageOption("kk", "Kazakh"),
        SubtitleLanguageOption("km", "Khmer"),
        SubtitleLanguageOption("ko", "Korean"),
        SubtitleLanguageOption("lv", "Latvian"),
        SubtitleLanguageOption("lt", "Lithuanian"),
        SubtitleLanguageOption("lb", "Luxembourgish"),
        SubtitleLanguageOption("mk", "Macedonian"),
        SubtitleLanguageOption("ml", "Malayalam"),
        SubtitleLanguageOption("ms", "Malay"),
        SubtitleLanguageOption("ma", "Manipuri"),
        SubtitleLanguageOption("mn", "Mongolian"),
        SubtitleLanguageOption("me", "Montenegrin"),
        SubtitleLanguageOption("no", "Norwegian"),
        SubtitleLanguageOption("oc", "Occitan"),
        SubtitleLanguageOption("fa", "Persian"),
        SubtitleLanguageOption("pl", "Polish"),
        SubtitleLanguageOption("pt-pt", "Portuguese"),
        SubtitleLanguageOption("pt-br", "Portuguese (Brazilian)"),
        SubtitleLanguageOption("ro", "Romanian"),
        SubtitleLanguageOption("ru", "Russian"),
        SubtitleLanguageOption("sr", "Serbian"),
        SubtitleLanguageOption("si", "Sinhalese"),
        SubtitleLanguageOption("sk", "Slovak"),
        SubtitleLanguageOption("sl", "Slovenian"),
        SubtitleLanguageOption("es", "Spanish"),
        SubtitleLanguageOption("sw", "Swahili"),
        SubtitleLanguageOption("sv", "Swedish"),
        SubtitleLanguageOption("sy", "Syriac"),
        SubtitleLanguageOption("tl", "Tagalog"),
        SubtitleLanguageOption("ta", "Tamil"),
        SubtitleLanguageOption("te", "Telugu"),
        SubtitleLanguageOption("th", "Thai"),
        SubtitleLanguageOption("tr", "Turkish"),
        SubtitleLanguageOption("uk", "Ukrainian"),
        SubtitleLanguageOption("ur", "Urdu"),
        SubtitleLanguageOption("uz", "Uzbek"),
        SubtitleLanguageOption("vi", "Vietnamese")
    )

    /**
     * Lookup by exact code; the codes in all are unique, so associateBy loses no entry.
     */
    private val byCode = all.associateBy { it.code }

    /**
     * Drops unknown codes and removes repeats, keeping first positions: if normalizeLanguages
     * yields [en, xx, en], the result is [en]. If it yields no known code, the result is
     * defaultCodes.
     */
    fun normalizeSelection(raw: String): List<String> =
        SubtitleSearchPolicy.normalizeLanguages(raw)
            .filter { byCode.containsKey(it) }
            .distinct()
            .ifEmpty { defaultCodes }

    /**
     * Selected options come first in the caller's order, skipping unknown codes, followed by every
     * other option in catalog order; e.g. [en, hr] gives English, Croatian, then Afrikaans,
     * Albanian and the rest.
     */
    fun orderedOptions(selectedCodes: List<String>): List<SubtitleLanguageOption> {
        val selected = selectedCodes.mapNotNull { byCode[it] }
        // Duplicates in selectedCodes are not removed, so [en, en] lists English twice at the top;
        // the set only keeps selected codes out of the tail.
        val selectedSet = selected.map { it.code }.toHashSet()
        return selected + all.filterNot { it.code in selectedSet }
    }

    /**
     * E.g. pt-br with name Portuguese (Brazilian) is shown as "Portuguese (Brazilian) (PT-BR)".
     */
    fun displayLabel(option: SubtitleLanguageOption): String =
        "${option.name} (${option.code.uppercase()})"
}
