package com.example.tviptv.ui.appearance

import com.example.tviptv.R
import com.example.tviptv.ui.ResponsiveTvActivity
import kotlin.math.abs

class AppearanceStudioActivity : ResponsiveTvActivity() {

    /**
     * Each label function uses a when over its enum with no else branch. A new enum constant stops
     * the build until it is given a string resource here.
     */
    private fun menuLayoutLabel(layout: HomeMenuLayout): String = getString(
        when (layout) {
            HomeMenuLayout.HORIZONTAL -> R.string.appearance_horizontal
            HomeMenuLayout.CATALOG -> R.string.appearance_catalog
            HomeMenuLayout.VERTICAL -> R.string.appearance_vertical
            HomeMenuLayout.LIST -> R.string.appearance_list
        }
    )

    private fun menuPositionLabel(position: MenuPosition): String = getString(
        when (position) {
            MenuPosition.LEFT -> R.string.appearance_left
            MenuPosition.RIGHT -> R.string.appearance_right
            MenuPosition.TOP -> R.string.appearance_top
            MenuPosition.BOTTOM -> R.string.appearance_bottom
        }
    )

    private fun menuDensityLabel(density: MenuDensity): String = getString(
        when (density) {
            MenuDensity.COMPACT -> R.string.appearance_compact
            MenuDensity.COMFORTABLE -> R.string.appearance_comfortable
            MenuDensity.SPACIOUS -> R.string.appearance_spacious
        }
    )

    private fun catalogStyleLabel(style: CatalogDisplayStyle): String = getString(
        when (style) {
            CatalogDisplayStyle.POSTER_CATALOG -> R.string.appearance_poster_catalog
            CatalogDisplayStyle.WIDE_LIST -> R.string.appearance_wide_list
            CatalogDisplayStyle.COMPACT_LIST -> R.string.appearance_compact_list
            CatalogDisplayStyle.VERTICAL_LIST -> R.string.appearance_vertical_content_list
        }
    )

    private fun tvDisplayStyleLabel(style: TvDisplayStyle): String = getString(
        when (style) {
            // TvDisplayStyle.VERTICAL_LIST takes a different string from
            // CatalogDisplayStyle.VERTICAL_LIST, so the same constant name does not share a label
            // across the two enums.
            TvDisplayStyle.ORIGINAL -> R.string.appearance_original_layout
            TvDisplayStyle.VERTICAL_LIST -> R.string.appearance_vertical_list_details
        }
    )

    private fun backgroundLabel(background: AppearanceBackground): String = getString(
        when (background) {
            AppearanceBackground.RETRO_CRT -> R.string.appearance_retro
            AppearanceBackground.CINEMATIC -> R.string.appearance_cinematic
            AppearanceBackground.MIDNIGHT -> R.string.appearance_midnight
            AppearanceBackground.MINIMAL -> R.string.appearance_minimal
            AppearanceBackground.AURORA -> R.string.appearance_aurora
            AppearanceBackground.NEBULA -> R.string.appearance_nebula
            AppearanceBackground.CARBON -> R.string.appearance_carbon
            AppearanceBackground.CUSTOM_IMAGE -> R.string.appearance_custom_background
        }
    )

    private fun cornerLabel(corners: AppearanceCorners): String = getString(
        when (corners) {
            AppearanceCorners.SHARP -> R.string.appearance_sharp
            AppearanceCorners.SOFT -> R.string.appearance_soft
            AppearanceCorners.ROUND -> R.string.appearance_round
        }
    )

    private fun focusIntensityLabel(focus: AppearanceFocus): String = getString(
        when (focus) {
            AppearanceFocus.SUBTLE -> R.string.appearance_subtle
            AppearanceFocus.BALANCED -> R.string.appearance_balanced
            AppearanceFocus.NEON -> R.string.appearance_neon
        }
    )

    private fun focusStyleLabel(style: AppearanceFocusStyle): String = getString(
        when (style) {
            // This NEON maps to appearance_focus_neon, not to appearance_neon used by
            // AppearanceFocus.NEON above. The focus style and focus intensity labels are worded
            // independently.
            AppearanceFocusStyle.NEON -> R.string.appearance_focus_neon
            AppearanceFocusStyle.OUTLINE -> R.string.appearance_focus_outline
            AppearanceFocusStyle.GLASS -> R.string.appearance_focus_glass
            AppearanceFocusStyle.SOLID -> R.string.appearance_focus_solid
        }
    )

    // Index of the first value nearest to current, or 0 for an empty list.
    private fun closestIndex(values: List<Int>, current: Int): Int =
        values.indices.minByOrNull { index -> abs(values[index] - current) } ?: 0

    /**
     * Converts dp to pixels and truncates toward zero instead of rounding. At density 1.5, 3 dp is
     * 4.5 and becomes 4 px, and 10 dp becomes 15 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object

    private enum class ImageTarget(
        val filePrefix: String,
    ) {
        BACKGROUND(filePrefix = "background"),
        LOGO(filePrefix = "logo"),
    }
}
