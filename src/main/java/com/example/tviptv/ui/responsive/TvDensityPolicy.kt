/*
 * Computes a density in dpi by scaling a 160 dpi baseline by the screen's size relative to the
 * 1280x720 design, using the tighter axis.
 */
package com.example.tviptv.ui.responsive

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Scales the base density so the 1280x720 design fits the screen, within fixed bounds. */
object TvDensityPolicy {
    const val DESIGN_WIDTH_PX: Int = 1280
    const val DESIGN_HEIGHT_PX: Int = 720

    private const val BASE_DENSITY_DPI = 160
    private const val MIN_DENSITY_DPI = 80
    private const val MAX_DENSITY_DPI = 960

    fun targetDensityDpi(widthPx: Int, heightPx: Int): Int {
        // A zero or negative size falls back to the 160 dpi baseline.
        if (widthPx <= 0 || heightPx <= 0) return BASE_DENSITY_DPI

        // Example: 1920x1080 gives scales of 1.5 and 1.5, so 240 dpi. 2560x1080 gives min(2.0,
        // 1.5), also 240.
        val longScale = max(widthPx, heightPx).toFloat() / DESIGN_WIDTH_PX
        val shortScale = min(widthPx, heightPx).toFloat() / DESIGN_HEIGHT_PX
        return (BASE_DENSITY_DPI * min(longScale, shortScale))
            .roundToInt()
            .coerceIn(MIN_DENSITY_DPI, MAX_DENSITY_DPI)
    }
}
