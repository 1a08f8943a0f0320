/*
 * Callable error handler that asks the poster adapter to retry loading.
 */
package com.example.tviptv.ui

internal class SectionErrorRetry(private val activity: SeriesSectionActivity) : () -> Unit {
    override fun invoke() {
        activity.posterAdapter.retry()
    }
}
