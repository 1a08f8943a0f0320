/*
 * String constants for the values stored in a mapping's mode column.
 */
package com.example.tviptv.epg

object EpgMappingMode {
    const val AUTO = "AUTO"
    const val MANUAL = "MANUAL"
    const val DISABLED = "DISABLED"
}
