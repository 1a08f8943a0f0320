/*
 * Switches a section screen between its poster list and a status panel for loading, empty, error
 * or no-provider states. attach makes the panel follow a PosterAdapter's refresh state, and the
 * show methods can also be called directly. Every panel goes through showPanel, which hides the
 * list and sets title, message, spinner and an optional action button. While the no-provider flag
 * is set, load states are ignored until the adapter has items.
 */
package com.example.tviptv.ui.screens

import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.paging.LoadState
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityMoviesSectionBinding
import com.example.tviptv.localization.uiText

class SectionLoadStateController(
    private val binding: ActivityMoviesSectionBinding
) {
    /**
     * Set by showNoProvider and cleared by showContent or by the first load-state callback that
     * finds items.
     */
    private var terminalNoProvider = false

    /** The retry button's text as inflated, used when a panel gives no label of its own. */
    private val defaultRetryLabel: CharSequence = binding.btnSectionRetry.text

    fun attach(adapter: PosterAdapter) {
        adapter.addLoadStateListener { states ->
            // The no-provider panel stays until the adapter actually has items.
            if (terminalNoProvider) {
                if (adapter.itemCount == 0) return@addLoadStateListener
                terminalNoProvider = false
            }
            // Only the refresh state drives the panel; when it is neither loading nor failed, 0
            // items shows the empty panel and any other count shows the list.
            when (states.refresh) {
                is LoadState.Loading -> showLoading()
                is LoadState.Error -> {
                    val error = states.refresh as LoadState.Error
                    // Falls back to a localized message when the exception has none; the button
                    // retries the adapter's failed load.
                    showError(error.error.message ?: binding.root.context.uiText(R.string.runtime_this_section_could_not_be_loaded)) {
                        adapter.retry()
                    }
                }
                else -> if (adapter.itemCount == 0) showEmpty() else showContent()
            }
        }
    }

    fun showNoProvider(
        title: String,
        message: String,
        actionLabel: String,
        action: () -> Unit
    ) {
        terminalNoProvider = true
        // Reuses the retry button as the action button, with the caller's label.
        showPanel(title, message, progress = false, retry = action, retryLabel = actionLabel)
    }

    fun showLoading(
        message: String = binding.root.context.uiText(R.string.runtime_preparing_this_section)
    ) {
        showPanel(
            title = binding.root.context.uiText(R.string.runtime_loading_8f26c652),
            message = message,
            progress = true,
            retry = null
        )
    }

    fun showEmpty(
        message: String = binding.root.context.uiText(R.string.runtime_no_titles_in_this_section_yet)
    ) {
        showPanel(
            title = binding.root.context.uiText(R.string.runtime_nothing_here_yet),
            message = message,
            progress = false,
            retry = null
        )
    }

    fun showError(message: String, retry: () -> Unit) {
        showPanel(
            title = binding.root.context.uiText(R.string.runtime_unable_to_load),
            message = message,
            progress = false,
            retry = retry
        )
    }

    fun showContent() {
        terminalNoProvider = false
        binding.sectionStatePanel.isVisible = false
        binding.rv.isVisible = true
    }

    private fun showPanel(
        title: String,
        message: String,
        progress: Boolean,
        retry: (() -> Unit)?,
        retryLabel: String? = null
    ) {
        // isInvisible keeps the list's layout space while the panel covers it.
        binding.rv.isInvisible = true
        binding.sectionStatePanel.isVisible = true
        binding.sectionStateTitle.text = title
        binding.sectionStateMessage.text = message
        binding.sectionStateProgress.isVisible = progress
        // A null label restores the button's original text.
        binding.btnSectionRetry.text = retryLabel ?: defaultRetryLabel
        binding.btnSectionRetry.isVisible = retry != null
        // The listener is replaced on every call, so a panel without an action leaves one that
        // does nothing on the hidden button.
        binding.btnSectionRetry.setOnClickListener { retry?.invoke() }
        if (retry != null) {
            // Posted so focus is requested after the visibility change has been applied, moving
            // remote focus onto the action.
            binding.btnSectionRetry.post { binding.btnSectionRetry.requestFocus() }
        }
    }
}
