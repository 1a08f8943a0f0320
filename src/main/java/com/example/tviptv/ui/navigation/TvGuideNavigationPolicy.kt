/*
 * Decides where focus moves between the guide's category and channel zones, returning STAY when a
 * key should be ignored.
 */
package com.example.tviptv.ui.navigation

object TvGuideNavigationPolicy {
    enum class Zone { CATEGORIES, CHANNELS }

    enum class Direction { LEFT, RIGHT }

    enum class Action {
        REVEAL_MAIN_MENU,
        FOCUS_CATEGORIES,
        FOCUS_CHANNELS,
        STAY
    }

    fun horizontalAction(zone: Zone, direction: Direction, hasChannels: Boolean): Action = when {
        zone == Zone.CATEGORIES && direction == Direction.LEFT -> Action.REVEAL_MAIN_MENU
        // Focus moves right from categories only when channels exist, so it never lands on an
        // empty zone.
        zone == Zone.CATEGORIES && direction == Direction.RIGHT && hasChannels -> Action.FOCUS_CHANNELS
        zone == Zone.CHANNELS && direction == Direction.LEFT -> Action.FOCUS_CATEGORIES
        else -> Action.STAY
    }

    /**
     * Back steps out one zone at a time, from channels to categories and then to the main menu.
     */
    fun backAction(zone: Zone): Action = when (zone) {
        Zone.CHANNELS -> Action.FOCUS_CATEGORIES
        Zone.CATEGORIES -> Action.REVEAL_MAIN_MENU
    }
}
