/*
 * Turns each nullable text value into a Long before passing it downstream.
 */
package com.example.tviptv.catalog

import kotlinx.coroutines.flow.FlowCollector

class MatchedDiscoveryRailsRevisionCollector(
    private val collector: FlowCollector<Long>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null or unparsable text such as "abc" emits 0L, and "42" emits 42L.
        collector.emit(value?.toLongOrNull() ?: 0L)
    }
}
