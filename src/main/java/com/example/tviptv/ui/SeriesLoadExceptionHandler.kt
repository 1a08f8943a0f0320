/*
 * Handles uncaught exceptions from the series section's loading coroutines: cancellation is
 * ignored, while any other failure switches the section to an error state with a retry action and
 * shows a toast.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.screens.SectionLoadStateController
import com.example.tviptv.ui.util.DeltaToast
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Extending AbstractCoroutineContextElement with the CoroutineExceptionHandler key lets this
 * object be added to a coroutine context.
 */
class SeriesLoadExceptionHandler(
    private val loadState: SectionLoadStateController,
    private val activity: SeriesSectionActivity
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (exception is CancellationException) return
        // The exception message is shown, or a localized fallback when it is null.
        loadState.showError(
            exception.message ?: uiText(activity, R.string.runtime_series_section_could_not_be_loaded),
            SectionErrorRetry(activity)
        )
        // The toast falls back to the exception's simple class name when the message is null.
        DeltaToast.show(
            activity,
            uiText(activity, R.string.runtime_series_loading_error_value_31d2b0e4, exception.message ?: exception.javaClass.simpleName),
            true
        )
    }
}
