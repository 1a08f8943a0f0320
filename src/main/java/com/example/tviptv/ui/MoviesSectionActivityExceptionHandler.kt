/*
 * Catches uncaught failures in the movie section's coroutines and, for anything but cancellation,
 * puts the load-state controller into an error view and shows a toast.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.screens.SectionLoadStateController
import com.example.tviptv.ui.util.DeltaToast
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class MoviesSectionActivityExceptionHandler(private val controller: SectionLoadStateController, private val activity: MoviesSectionActivity, private val adapter: PosterAdapter) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler)

{

        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            // Cancellation is not an error; any other failure shows the retryable error state.
            if (throwable is CancellationException) return
            // The throwable's message is used as is, and the localized fallback appears only when
            // it is null; retry hands the same adapter to SectionErrorHandler.
            controller.showError(
                message = (throwable.message ?: uiText(activity, R.string.runtime_movie_section_could_not_be_loaded)),
                retry = SectionErrorHandler(adapter)
            )
            // Here a missing message falls back to the exception's simple class name instead, e.g.
            // IOException.
            DeltaToast.show(
                activity,
                uiText(activity, R.string.runtime_movies_loading_error_value_abe0c3b0, (throwable.message ?: throwable.javaClass.simpleName)),
                true
            )
        }
    }
