/*
 * Enumerates three focus settings, ordered SUBTLE, then BALANCED, then NEON.
 */
package com.example.tviptv.ui.appearance

enum class AppearanceFocus {
    SUBTLE,
    BALANCED,
    NEON,
}
