package com.example.tviptv.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun TvFragment.runEpgTicker(scope: CoroutineScope) {
    // The loop ends on cancellation, either here or when delay throws.
    while (scope.isActive) {
        // 1) Har daqiqada localizedEpgRowLine() orqali EPG matnini qayta hisoblaymiz;
        //    matn o'zgargan bo'lsa, ko'rinuvchi qatorlarni yangilaymiz.
        delay(60_000L)
        // While EPG is hidden the whole pass is skipped, including the focused reload and the
        // 10-minute expiry.
        if (!showEpg) continue
        var any = false
        for ((cid, listings) in epgListingsById) {
            val line = localizedEpgRowLine(listings)
            if (epgTextById[cid] != line) { epgTextById[cid] = line; any = true }
        }
        if (any) {
            submitVisibleRows()
            if (verticalDetailMode) lastFocusedChannelId?.let { fid ->
                visibleChannels.firstOrNull { ch -> ch.id == fid }?.let { showVerticalTvDetails(it) }
            }
        }

        // 2) Fokusdagi kanal ko'rinuvchi bo'lsa va shouldLoadEpg ruxsat bersa,
        //    uning EPG'sini qayta yuklaymiz.
        val nowMs = System.currentTimeMillis()
        lastFocusedChannelId?.let { fid ->
            if (visibleChannels.any { it.id == fid } && shouldLoadEpg(fid, nowMs)) {
                loadEpgForChannel(fid)
            }
        }

        // 3) 10 daqiqa o'tgach ko'rinuvchi kanallarning EPG payloadini rad etamiz,
        //    shunda prefetchEpgForVisible ularni yangi yozuv bilan qayta oladi.
        if (nowMs - lastEpgNetworkRefreshAtMs >= 600_000L) {
            // The timestamp is set before clearing, so the next expiry comes 10 minutes later even
            // if the prefetch fails.
            lastEpgNetworkRefreshAtMs = nowMs
            for (ch in visibleChannels) {
                epgListingsById.remove(ch.id)
                epgTextById.remove(ch.id)
                epgAttemptAtById.remove(ch.id)
            }
            prefetchEpgForVisible(visibleChannels)
        }
    }
}
