/*
 * Holds one complete appearance configuration for the TV interface as an immutable value, and
 * offers ways to sanitize, copy and fingerprint it. normalized() repairs the menu position against
 * the chosen layout, replaces a custom-image background that has no image, trims the optional URIs
 * and clamps every Int field into a fixed range. asCustom() runs through normalized(), so any
 * profile it returns is already clamped. signature() flattens every field except builtIn into one
 * pipe-joined string, and the companion holds two theme ids.
 */
package com.example.tviptv.ui.appearance

data class AppearanceProfile(
    val id: String,
    val name: String,
    val palette: AppearancePalette,
    val focusColor: AppearanceFocusColor,
    val menuLayout: HomeMenuLayout,
    val menuPosition: MenuPosition,
    val menuDensity: MenuDensity,
    val background: AppearanceBackground,
    val customBackgroundUri: String?,
    val customLogoUri: String?,
    val backgroundDimPercent: Int,
    val panelOpacityPercent: Int,
    val textScalePercent: Int,
    val menuTextSp: Int,
    val logoScalePercent: Int,
    val menuWidthDp: Int,
    val menuHeightDp: Int,
    val menuItemWidthDp: Int,
    val menuItemHeightDp: Int,
    val componentScalePercent: Int,
    val tvCategoryWidthDp: Int,
    val tvCategoryTextSp: Int,
    val tvCategoryRowHeightDp: Int,
    val tvChannelTextSp: Int,
    val tvChannelRowHeightDp: Int,
    val tvEpgWidthPercent: Int,
    val tvDisplayStyle: TvDisplayStyle,
    val tvListWidthDp: Int,
    val tvDetailWidthDp: Int,
    val moviesDisplayStyle: CatalogDisplayStyle,
    val moviesCardWidthDp: Int,
    val moviesCardHeightDp: Int,
    val seriesDisplayStyle: CatalogDisplayStyle,
    val seriesCardWidthDp: Int,
    val seriesCardHeightDp: Int,
    val vodCategoryWidthDp: Int,
    val vodListWidthDp: Int,
    val vodDetailWidthDp: Int,
    val vodListTextSp: Int,
    val vodListRowHeightDp: Int,
    val corners: AppearanceCorners,
    val focus: AppearanceFocus,
    val focusStyle: AppearanceFocusStyle,
    val showTopBar: Boolean,
    val showMenuIcons: Boolean,
    val animations: Boolean,
    val builtIn: Boolean,
) {
    // Returns a sanitized copy and leaves this instance unchanged, for example panelOpacityPercent
    // 30 becomes 55, 200 becomes 100, and a name of only spaces becomes "Custom theme".
    fun normalized(): AppearanceProfile {
        // Both when blocks are expressions with no else branch, so a new HomeMenuLayout or
        // MenuPosition constant will not compile until it is handled here.
        val safeMenuPosition = when (menuLayout) {
            HomeMenuLayout.CATALOG,
            HomeMenuLayout.LIST,
            HomeMenuLayout.VERTICAL -> when (menuPosition) {
                MenuPosition.TOP,
                MenuPosition.BOTTOM -> MenuPosition.LEFT
                MenuPosition.LEFT,
                MenuPosition.RIGHT -> menuPosition
            }
            // A horizontal menu accepts only TOP or BOTTOM, so a side position falls back to
            // BOTTOM.
            HomeMenuLayout.HORIZONTAL -> when (menuPosition) {
                MenuPosition.LEFT,
                MenuPosition.RIGHT -> MenuPosition.BOTTOM
                MenuPosition.TOP,
                MenuPosition.BOTTOM -> menuPosition
            }
        }
        // isNullOrBlank treats a whitespace-only URI as missing, which matches the trimming of
        // customBackgroundUri below, so CUSTOM_IMAGE never survives without a usable image URI.
        val safeBackground = if (background == AppearanceBackground.CUSTOM_IMAGE && customBackgroundUri.isNullOrBlank()) {
            AppearanceBackground.CINEMATIC
        } else {
            background
        }
        // The name is trimmed, cut to at most 40 characters, then replaced by "Custom theme" if
        // nothing remains. URIs that are blank after trimming become null. Each size is clamped by
        // coerceIn, e.g. menuTextSp 12 becomes 16 and tvEpgWidthPercent 90 becomes 72.
        return copy(
            name = name.trim().take(40).ifBlank { "Custom theme" },
            menuPosition = safeMenuPosition,
            background = safeBackground,
            customBackgroundUri = customBackgroundUri?.trim()?.takeIf { it.isNotBlank() },
            customLogoUri = customLogoUri?.trim()?.takeIf { it.isNotBlank() },
            backgroundDimPercent = backgroundDimPercent.coerceIn(0, 85),
            panelOpacityPercent = panelOpacityPercent.coerceIn(55, 100),
            textScalePercent = textScalePercent.coerceIn(85, 135),
            menuTextSp = menuTextSp.coerceIn(16, 28),
            logoScalePercent = logoScalePercent.coerceIn(60, 180),
            menuWidthDp = menuWidthDp.coerceIn(220, 620),
            menuHeightDp = menuHeightDp.coerceIn(82, 220),
            menuItemWidthDp = menuItemWidthDp.coerceIn(120, 340),
            menuItemHeightDp = menuItemHeightDp.coerceIn(48, 150),
            componentScalePercent = componentScalePercent.coerceIn(80, 135),
            tvCategoryWidthDp = tvCategoryWidthDp.coerceIn(260, 620),
            tvCategoryTextSp = tvCategoryTextSp.coerceIn(16, 30),
            tvCategoryRowHeightDp = tvCategoryRowHeightDp.coerceIn(48, 100),
            tvChannelTextSp = tvChannelTextSp.coerceIn(14, 28),
            tvChannelRowHeightDp = tvChannelRowHeightDp.coerceIn(52, 112),
            tvEpgWidthPercent = tvEpgWidthPercent.coerceIn(30, 72),
            tvListWidthDp = tvListWidthDp.coerceIn(300, 720),
            tvDetailWidthDp = tvDetailWidthDp.coerceIn(280, 680),
            moviesCardWidthDp = moviesCardWidthDp.coerceIn(110, 360),
            moviesCardHeightDp = moviesCardHeightDp.coerceIn(90, 420),
            seriesCardWidthDp = seriesCardWidthDp.coerceIn(110, 360),
            seriesCardHeightDp = seriesCardHeightDp.coerceIn(90, 420),
            vodCategoryWidthDp = vodCategoryWidthDp.coerceIn(220, 520),
            vodListWidthDp = vodListWidthDp.coerceIn(300, 720),
            vodDetailWidthDp = vodDetailWidthDp.coerceIn(280, 680),
            vodListTextSp = vodListTextSp.coerceIn(15, 28),
            vodListRowHeightDp = vodListRowHeightDp.coerceIn(72, 144),
        )
    }

    // Because normalized() runs after the copy, customName also goes through the trim,
    // 40-character and default-name rule. builtIn is set to false, so the result never counts as
    // the factory default, even when customId equals FACTORY_THEME_ID.
    fun asCustom(customId: String, customName: String): AppearanceProfile =
        copy(id = customId, name = customName, builtIn = false).normalized()

    // Both checks are needed, since a user profile could reuse the factory id but is never
    // builtIn.
    fun isFactoryDefault(): Boolean = builtIn && id == FACTORY_THEME_ID

    // Either the retro palette or the CRT background alone is enough to return true.
    fun usesRetroStyle(): Boolean =
        palette == AppearancePalette.RETRO || background == AppearanceBackground.RETRO_CRT

    // Gives the same answer as isFactoryDefault(), so only the built-in factory profile returns
    // true.
    fun usesExactXmlDesign(): Boolean = isFactoryDefault()

    // Fields are joined in a fixed order with "|" between them, so any change to a listed value
    // changes the string. Null URIs appear as empty strings. builtIn is left out, so a built-in
    // profile and a custom copy with the same id, name and settings produce equal signatures.
    fun signature(): String {
        return listOf(
            id,
            name,
            palette.name,
            focusColor.name,
            menuLayout.name,
            menuPosition.name,
            menuDensity.name,
            background.name,
            customBackgroundUri.orEmpty(),
            customLogoUri.orEmpty(),
            backgroundDimPercent.toString(),
            panelOpacityPercent.toString(),
            textScalePercent.toString(),
            menuTextSp.toString(),
            logoScalePercent.toString(),
            menuWidthDp.toString(),
            menuHeightDp.toString(),
            menuItemWidthDp.toString(),
            menuItemHeightDp.toString(),
            componentScalePercent.toString(),
            tvCategoryWidthDp.toString(),
            tvCategoryTextSp.toString(),
            tvCategoryRowHeightDp.toString(),
            tvChannelTextSp.toString(),
            tvChannelRowHeightDp.toString(),
            tvEpgWidthPercent.toString(),
            tvDisplayStyle.name,
            tvListWidthDp.toString(),
            tvDetailWidthDp.toString(),
            moviesDisplayStyle.name,
            moviesCardWidthDp.toString(),
            moviesCardHeightDp.toString(),
            seriesDisplayStyle.name,
            seriesCardWidthDp.toString(),
            seriesCardHeightDp.toString(),
            vodCategoryWidthDp.toString(),
            vodListWidthDp.toString(),
            vodDetailWidthDp.toString(),
            vodListTextSp.toString(),
            vodListRowHeightDp.toString(),
            corners.name,
            focus.name,
            focusStyle.name,
            showTopBar.toString(),
            showMenuIcons.toString(),
            animations.toString(),
        ).joinToString(separator = "|")
    }

    companion object {
        /**
         * isFactoryDefault() compares against this id, together with the builtIn flag.
         */
        const val FACTORY_THEME_ID = "delta_neon"
        const val RETRO_THEME_ID = "retro_crt"
    }
}
