/*
 * Turns a window size in dp, plus whether the device is a TV and has a D-pad, into layout numbers
 * for grids, padding, the navigation rail, dialogs and player controls. resolve classifies the
 * window by its smaller side and its orientation. metrics then calls each per-property function
 * and bundles the results into Metrics. In every per-property function, being a television
 * overrides the size class. The object holds no state.
 */
package com.example.tviptv.ui.responsive

import kotlin.math.min

object ResponsiveLayoutPolicy {
    const val MEDIUM_MIN_WIDTH_DP = 600
    const val EXPANDED_MIN_WIDTH_DP = 840
    const val MIN_TOUCH_TARGET_DP = 48
    const val TV_GRID_COLUMNS = 6

    /** Resolve size from the smallest width so rotation does not change the classification. */
    fun sizeClass(widthDp: Int, heightDp: Int): WindowSizeClass =
        sizeClassFromSmallestWidth(min(widthDp.coerceAtLeast(0), heightDp.coerceAtLeast(0)))

    /**
     * Worked values: 599 gives COMPACT, 600 and 700 give MEDIUM, and 840 exactly gives EXPANDED.
     */
    fun sizeClassFromSmallestWidth(smallestWidthDp: Int): WindowSizeClass = when {
        smallestWidthDp >= EXPANDED_MIN_WIDTH_DP -> WindowSizeClass.EXPANDED
        smallestWidthDp >= MEDIUM_MIN_WIDTH_DP -> WindowSizeClass.MEDIUM
        else -> WindowSizeClass.COMPACT
    }

    /**
     * A square window counts as portrait because the comparison is strict.
     */
    fun isLandscape(widthDp: Int, heightDp: Int): Boolean = widthDp > heightDp

    /**
     * Only non-TV devices whose smallest width is under 600 dp get true. This is the same test
     * that normalizesHandheldDensity uses.
     */
    fun shouldRequestLandscape(isTelevision: Boolean, smallestScreenWidthDp: Int): Boolean =
        !isTelevision && smallestScreenWidthDp < MEDIUM_MIN_WIDTH_DP

    fun normalizesHandheldDensity(isTelevision: Boolean, smallestScreenWidthDp: Int): Boolean =
        !isTelevision && smallestScreenWidthDp < MEDIUM_MIN_WIDTH_DP

    fun gridColumns(
        sizeClass: WindowSizeClass,
        landscape: Boolean,
        isTelevision: Boolean,
    ): Int = when {
        isTelevision -> TV_GRID_COLUMNS
        // Expanded portrait reuses the TV count of 6, and expanded landscape gets 7.
        sizeClass == WindowSizeClass.EXPANDED -> if (landscape) 7 else TV_GRID_COLUMNS
        sizeClass == WindowSizeClass.MEDIUM -> if (landscape) 5 else 4
        // Compact windows get 4 columns in landscape and 2 in portrait.
        landscape -> 4
        else -> 2
    }

    fun contentPaddingDp(
        sizeClass: WindowSizeClass,
        isTelevision: Boolean,
    ): Int = when {
        isTelevision -> 48
        sizeClass == WindowSizeClass.COMPACT -> 16
        sizeClass == WindowSizeClass.MEDIUM -> 24
        else -> 32
    }

    fun navigationRailWidthDp(
        sizeClass: WindowSizeClass,
        isTelevision: Boolean,
    ): Int = when {
        // An expanded non-TV window gets a rail as wide as the TV rail.
        isTelevision -> 240
        sizeClass == WindowSizeClass.COMPACT -> 72
        sizeClass == WindowSizeClass.MEDIUM -> 88
        else -> 240
    }

    fun navigationRailShowsLabels(
        sizeClass: WindowSizeClass,
        isTelevision: Boolean,
    ): Boolean = isTelevision || sizeClass != WindowSizeClass.COMPACT

    fun dialogWidthFraction(
        sizeClass: WindowSizeClass,
        isTelevision: Boolean,
    ): Float = when {
        // The fraction of the window width a dialog takes shrinks as the size class grows.
        isTelevision -> 0.62f
        sizeClass == WindowSizeClass.COMPACT -> 0.94f
        sizeClass == WindowSizeClass.MEDIUM -> 0.82f
        else -> 0.70f
    }

    fun showsFocusRing(inputMode: InputMode): Boolean = inputMode == InputMode.DPAD

    /**
     * Uses the same pixel-based scaling that TvDensityPolicy applies to TVs.
     */
    fun handheldDensityDpi(widthPx: Int, heightPx: Int): Int =
        TvDensityPolicy.targetDensityDpi(widthPx, heightPx)

    fun resolve(
        widthDp: Int,
        heightDp: Int,
        isTelevision: Boolean,
        hasDpad: Boolean,
    ): Metrics {
        // Example: 1000x700 dp gives smallest side 700, so MEDIUM, and it is landscape. That
        // yields 5 columns, 24 dp padding, an 88 dp rail with labels, 0.85 control scale and 0.82
        // dialog width.
        val sizeClass = sizeClass(widthDp, heightDp)
        return metrics(
            sizeClass = sizeClass,
            landscape = isLandscape(widthDp, heightDp),
            isTelevision = isTelevision,
            hasDpad = hasDpad,
        )
    }

    /**
     * Input mode is DPAD whenever the device is a TV or has a D-pad, even if it also has a touch
     * screen. minTouchTargetDp is always 48.
     */
    fun metrics(
        sizeClass: WindowSizeClass,
        landscape: Boolean,
        isTelevision: Boolean,
        hasDpad: Boolean,
    ): Metrics = Metrics(
        sizeClass = sizeClass,
        inputMode = if (isTelevision || hasDpad) InputMode.DPAD else InputMode.TOUCH,
        isTelevision = isTelevision,
        landscape = landscape,
        columns = gridColumns(sizeClass, landscape, isTelevision),
        contentPaddingDp = contentPaddingDp(sizeClass, isTelevision),
        railWidthDp = navigationRailWidthDp(sizeClass, isTelevision),
        railShowsLabels = navigationRailShowsLabels(sizeClass, isTelevision),
        playerControlScale = playerControlScale(sizeClass, isTelevision),
        dialogWidthFraction = dialogWidthFraction(sizeClass, isTelevision),
        minTouchTargetDp = MIN_TOUCH_TARGET_DP,
    )

    fun playerControlScale(
        sizeClass: WindowSizeClass,
        isTelevision: Boolean,
    ): Float = when {
        isTelevision -> 1.0f
        sizeClass == WindowSizeClass.COMPACT -> 0.72f
        sizeClass == WindowSizeClass.MEDIUM -> 0.85f
        else -> 1.0f
    }

    /**
     * Holds one resolved set of layout values; equality compares every field.
     */
    data class Metrics(
        val sizeClass: WindowSizeClass,
        val inputMode: InputMode,
        val isTelevision: Boolean,
        val landscape: Boolean,
        val columns: Int,
        val contentPaddingDp: Int,
        val railWidthDp: Int,
        val railShowsLabels: Boolean,
        val playerControlScale: Float,
        val dialogWidthFraction: Float,
        val minTouchTargetDp: Int,
    )
}
