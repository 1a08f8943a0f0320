package com.example.tviptv.player

internal object PlaybackRetryPolicy {
    // Returns the next candidate index to try, or -1 when candidates or attempts are exhausted.
    fun nextCandidateIndex(
        current: Int,
        candidateCount: Int,
        maximumAttempts: Int,
    ): Int {
        // Example: 3 candidates with at most 5 attempts gives indexes 1, 2, then -1.
        val limit = minOf(candidateCount.coerceAtLeast(0), maximumAttempts.coerceAtLeast(1))
        val next = current + 1
        return if (next in 0 until limit) next else -1
    }
}
