/*
 * Resolves a remote trigger into a live-TV action based on which layer is active, the player or
 * the channel list. The function keeps no state, so the caller tracks the layer and performs the
 * returned action.
 */
package com.example.tviptv.ui.navigation

object LiveTvNavigationPolicy {
    enum class Layer { PLAYER, CHANNEL_LIST }

    enum class Trigger { UP, DOWN, LEFT, RIGHT, CONFIRM, BACK, GUIDE, INFO, MENU }

    enum class Action {
        ZAP_PREVIOUS,
        ZAP_NEXT,
        OPEN_CHANNEL_LIST,
        CLOSE_CHANNEL_LIST,
        CONFIRM_CHANNEL,
        SHOW_INFO,
        SHOW_EPG,
        EXIT_PLAYER,
        PASS_THROUGH
    }

    /**
     * Both inner whens are exhaustive over Trigger, so a new trigger fails to compile until each
     * layer maps it.
     */
    fun action(layer: Layer, trigger: Trigger): Action = when (layer) {
        Layer.CHANNEL_LIST -> when (trigger) {
            Trigger.LEFT, Trigger.BACK -> Action.CLOSE_CHANNEL_LIST
            Trigger.CONFIRM -> Action.CONFIRM_CHANNEL
            Trigger.RIGHT, Trigger.INFO -> Action.SHOW_EPG
            // PASS_THROUGH means the policy takes no action and leaves the key to the caller.
            Trigger.UP, Trigger.DOWN, Trigger.GUIDE, Trigger.MENU -> Action.PASS_THROUGH
        }
        Layer.PLAYER -> when (trigger) {
            Trigger.UP -> Action.ZAP_PREVIOUS
            Trigger.DOWN -> Action.ZAP_NEXT
            Trigger.LEFT, Trigger.GUIDE, Trigger.MENU -> Action.OPEN_CHANNEL_LIST
            Trigger.RIGHT, Trigger.CONFIRM -> Action.SHOW_INFO
            Trigger.INFO -> Action.SHOW_EPG
            Trigger.BACK -> Action.EXIT_PLAYER
        }
    }
}
