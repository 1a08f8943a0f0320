/*
 * Loads EPG for one channel by calling loadEpgForChannel with false.
 */
package com.example.tviptv.ui.screens

private suspend fun TvFragment.prefetchEpgLoad(id: Long) {
        loadEpgForChannel(id, false)
    }
