/*
 * Turns main-menu input and Back presses into navigation decisions through stateless functions;
 * callers hold the menu state and apply the returned action.
 */
package com.example.tviptv.ui.navigation

object HomeNavigationPolicy {
    enum class MainMenuTrigger { FOCUS, CONFIRM, RIGHT }

    enum class MainMenuAction {
        KEEP_MENU,
        OPEN_HIGHLIGHTED,
        ENTER_CURRENT_CONTENT
    }

    enum class BackAction { REVEAL_MENU, RETURN_TO_CONTENT, EXIT_APP }

    fun mainMenuAction(
        trigger: MainMenuTrigger,
        highlightedIsCurrent: Boolean
    ): MainMenuAction = when (trigger) {
        MainMenuTrigger.FOCUS -> MainMenuAction.KEEP_MENU
        MainMenuTrigger.CONFIRM -> MainMenuAction.OPEN_HIGHLIGHTED
        // Right leaves the menu only when the highlighted entry is already the current content;
        // otherwise focus stays in the menu.
        MainMenuTrigger.RIGHT -> {
            if (highlightedIsCurrent) MainMenuAction.ENTER_CURRENT_CONTENT
            else MainMenuAction.KEEP_MENU
        }
    }

    /**
     * A collapsed menu is revealed before anything else, so exit is reached only when the menu is
     * showing and kept visible.
     */
    fun backAction(menuCollapsed: Boolean, keepsMenuVisible: Boolean): BackAction = when {
        menuCollapsed -> BackAction.REVEAL_MENU
        !keepsMenuVisible -> BackAction.RETURN_TO_CONTENT
        else -> BackAction.EXIT_APP
    }
}
