/*
 * Size buckets from small to large, split at 600 and 840 dp smallest width.
 */
package com.example.tviptv.ui.responsive

enum class WindowSizeClass { COMPACT, MEDIUM, EXPANDED }
