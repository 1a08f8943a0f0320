/*
 * Retries failed page loads on the poster adapter whenever it is invoked.
 */
package com.example.tviptv.ui

import com.example.tviptv.ui.screens.PosterAdapter

internal class SectionErrorHandler(private val adapter: PosterAdapter) : () -> Unit {
    override fun invoke() {
        adapter.retry()
    }
}
