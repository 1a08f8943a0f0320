/*
 * Exposes a nullable-text flow as a Long flow. Each collect call collects the source once and
 * converts every value through the revision collector.
 */
package com.example.tviptv.catalog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MatchedDiscoveryRailsRevisionFlow(
    private val source: Flow<String?>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(MatchedDiscoveryRailsRevisionCollector(collector))
    }
}
