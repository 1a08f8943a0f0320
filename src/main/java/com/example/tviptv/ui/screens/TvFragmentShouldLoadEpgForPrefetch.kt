/*
 * Decides whether to load EPG during prefetch by delegating to shouldLoadEpg unchanged.
 */
package com.example.tviptv.ui.screens

private fun TvFragment.shouldLoadEpgForPrefetch(id: Long): Boolean = shouldLoadEpg(id)
