package com.example.tviptv.ui.screens

/**
 * Checks whether an item key appears in the favorites sections of a rail snapshot.
 */
object LibraryStoreFavoritesSnapshot {
    fun isFavorite(sections: List<RailSection>, key: String): Boolean {
        for (s in sections) {
            // Only the movie and series favorites sections count; a matching key in any other
            // section is ignored.
            if (s.id != "favorites:movies" &&
                s.id != "favorites:series"
            ) continue
            if (s.items.isEmpty()) continue
            if (s.items.any { it.key == key }) {
                return true
            }
        }
        // An empty list or one without favorites sections gives false.
        return false
    }
}
