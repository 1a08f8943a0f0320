/*
 * Enumerates four focus styles: NEON, OUTLINE, GLASS and SOLID, in that order.
 */
package com.example.tviptv.ui.appearance

enum class AppearanceFocusStyle {
    NEON,
    OUTLINE,
    GLASS,
    SOLID,
}
