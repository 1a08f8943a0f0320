package com.example.tviptv.catalog

/**
 * Safety policy for reconciling a freshly-imported provider snapshot against the
 * local cache.
 *
 * An incomplete response, an empty response, or a snapshot that omits cached ids
 * never yields a prune decision; rows are kept in all of these cases.
 */
object SnapshotIntegrityGuard {

    /** Outcome of [decide]: whether unmatched cached rows may be pruned. */
    sealed interface Decision {
        data class AllowPrune(val reason: String) : Decision
        data class KeepRows(val reason: String) : Decision
    }

    /** Lifecycle state of a cached row. */
    enum class RowState { ACTIVE, SUSPECTED_MISSING, CONFIRMED_REMOVED, RESTORED }

    /**
     * Guard record serialised by [encode] and read back by [Companion.decode].
     *
     * @param maxAccepted     Largest accepted (complete) snapshot size ever seen.
     * @param lastAccepted    Size of the most recent *accepted* snapshot.
     * @param lastMissing     Number of cached rows missing from the most recent accepted snapshot.
     * @param lastFingerprint Content signature of the most recent accepted snapshot.
     */
    data class State(
        val maxAccepted: Int = 0,
        val lastAccepted: Int = 0,
        val lastMissing: Int = 0,
        val lastFingerprint: String = ""
    ) {
        /**
         * E.g. State(120, 118, 2, "abc") encodes as "120|118|2|abc". A fingerprint containing '|'
         * adds a part, and decode then returns the default State.
         */
        fun encode(): String = "$maxAccepted|$lastAccepted|$lastMissing|$lastFingerprint"

        companion object {
            fun decode(raw: String?): State {
                val parts = (raw ?: "").split('|')
                // Null, empty or wrongly shaped input gives the default State; each unparsable
                // number becomes 0 on its own.
                if (parts.size != 4) return State()
                return State(
                    maxAccepted = parts[0].toIntOrNull() ?: 0,
                    lastAccepted = parts[1].toIntOrNull() ?: 0,
                    lastMissing = parts[2].toIntOrNull() ?: 0,
                    lastFingerprint = parts[3]
                )
            }
        }
    }

    /**
     * Decide whether unmatched cached rows may be pruned.
     *
     * Pruning is allowed only for a complete, non-empty response that omits none of
     * the cached ids; every other case keeps the rows.
     */
    fun decide(
        accepted: Int,
        cached: Int,
        missingCached: Int,
        completeResponse: Boolean
    ): Decision = when {
        // Checks run in this order, so an incomplete response keeps rows even when the counts
        // would allow pruning.
        !completeResponse ->
            Decision.KeepRows(
                "response incomplete (transport/parse error); nothing deleted"
            )
        // This must come before the missing check, or an empty response with missingCached 0 would
        // return AllowPrune.
        accepted <= 0 ->
            Decision.KeepRows(
                "empty provider response is never a deletion signal"
            )
        // AllowPrune here means no cached row is unmatched, so pruning removes nothing.
        missingCached <= 0 ->
            Decision.AllowPrune(
                "all $cached cached ids are present in the snapshot; nothing to delete"
            )
        else ->
            Decision.KeepRows(
                "snapshot omits $missingCached of $cached cached ids -> treated as SUSPECTED_MISSING, kept"
            )
    }

    /**
     * A row present in the snapshot is ACTIVE, or RESTORED if it was previously
     * suspected; a row absent from the snapshot is SUSPECTED_MISSING.
     */
    fun rowState(presentNow: Boolean, previouslySuspected: Boolean): RowState = when {
        // Presence outranks suspicion, and CONFIRMED_REMOVED is never returned by this function.
        presentNow && previouslySuspected -> RowState.RESTORED
        presentNow -> RowState.ACTIVE
        else -> RowState.SUSPECTED_MISSING
    }

    /** Fold an accepted snapshot into the guard record. */
    fun nextState(
        accepted: Int,
        missing: Int,
        fingerprint: String,
        state: State
    ): State = State(
        maxAccepted = maxOf(state.maxAccepted, accepted),
        lastAccepted = accepted,
        lastMissing = missing,
        lastFingerprint = fingerprint
    )
}
