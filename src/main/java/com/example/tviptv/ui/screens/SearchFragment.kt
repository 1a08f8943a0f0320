/*
 * Runs a provider catalog search screen in one of three modes (live TV, movies, series) and shows
 * matches in a grid whose column count follows its width. Typing only clears old results and
 * updates the status text. A search starts only on the search button, the IME search or done
 * action, or the remote confirm key. It runs as one coroutine held in searchJob, which any new
 * search, edit, mode switch or view teardown cancels. Opening a result starts live playback, movie
 * playback or the episode list, after any content-lock check. _binding is valid only between
 * onCreateView and onDestroyView.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.catalog.searchProviderCatalogItems
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.FragmentSearchBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.library.UsageStatsStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.EpisodesActivity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.LivePlaybackSessionStore
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.TvPlayerActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.RenameStore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SearchFragment : Fragment() {

    /**
     * Each mode carries the CatalogType passed to searchProviderCatalogItems, and the same value
     * picks the label and hint text.
     */
    private enum class SearchMode(val catalogType: CatalogType) {
        TV(CatalogType.LIVE),
        MOVIES(CatalogType.MOVIE),
        SERIES(CatalogType.SERIES)
    }

    private var _binding: FragmentSearchBinding? = null
    /**
     * Throws once the view is destroyed, so posted callbacks that may run later read _binding
     * instead.
     */
    private val binding get() = _binding!!

    /**
     * onViewCreated selects TV again so the toggle buttons, hint and status match this starting
     * value.
     */
    private var mode: SearchMode = SearchMode.TV
    /**
     * Holds the in-flight search so that it can be cancelled before another search, an edit, a
     * mode switch or view teardown. This keeps at most one search writing to the screen.
     */
    private var searchJob: Job? = null
    /**
     * Assigned in onViewCreated; the last adapter lambda reads spanCount from it, so it must be
     * set before any item is shown.
     */
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * The lambdas are passed by position. The first goes to openResult, and the second and third
     * both go to openDetails. The fourth writes the mode label and display title into the status
     * line. The fifth returns true only for column zero, and only when HomeActivity accepts a left
     * key.
     */
    private val resultsAdapter = ProviderSearchAdapter(
        { item ->
        openResult(item)
        },
        { item ->
            openDetails(item)
        },
        { item ->
            openDetails(item)
        },
        { item ->
            val context = requireContext()
            // The title comes from RenameStore.displayTitle, the same source used for every Intent
            // this fragment starts.
            binding.tvSearchStatus.text =
                uiText(R.string.runtime_value_value_dc97dbfc, modeLabel(mode), RenameStore.displayTitle(context, item))
        },
        { position ->
            // Moving left out of the first column reveals the main menu.
            position % gridLayoutManager.spanCount == 0 &&
                (activity as? HomeActivity)?.revealMainMenuForDirectionalKey(KeyEvent.KEYCODE_DPAD_LEFT) == true
        }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = FragmentSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Six columns are used until the first layout reports a real width.
        gridLayoutManager = GridLayoutManager(requireContext(), DEFAULT_SPAN_COUNT)
        binding.rvSearchResults.apply {
            layoutManager = gridLayoutManager
            adapter = resultsAdapter
            // With no item animator, each submitted list replaces the cards without change
            // animations.
            itemAnimator = null
            setItemViewCacheSize(30)
            // The span is recomputed only when the width is positive and has changed. For example,
            // 1920 px at density 2.0 gives a 380 px card and 1920 / 380 = 5 columns. At density
            // 1.0 it gives 190 px and 10 columns, which is clamped to 8.
            addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
                val nextWidth = right - left
                if (nextWidth > 0 && nextWidth != oldRight - oldLeft) {
                    // coerceAtLeast(1) keeps the divisor non-zero even for a very small density.
                    val targetCardWidth = (resources.displayMetrics.density * 190f).toInt().coerceAtLeast(1)
                    gridLayoutManager.spanCount = (nextWidth / targetCardWidth).coerceIn(4, 8)
                }
            }
        }

        binding.btnSearchTv.setOnClickListener { selectMode(SearchMode.TV, focusInput = true) }
        binding.btnSearchMovies.setOnClickListener { selectMode(SearchMode.MOVIES, focusInput = true) }
        binding.btnSearchSeries.setOnClickListener { selectMode(SearchMode.SERIES, focusInput = true) }
        // Only the TV button forwards key-down events to HomeActivity, which decides which keys
        // reveal the menu. Returning true consumes the key.
        binding.btnSearchTv.setOnKeyListener { _, keyCode, event ->
            event.action == KeyEvent.ACTION_DOWN &&
                (activity as? HomeActivity)?.revealMainMenuForDirectionalKey(keyCode) == true
        }
        // Every edit resets the results instead of searching, so results never sit under a query
        // they were not fetched for.
        binding.etProviderSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                onQueryEdited(s?.toString().orEmpty())
            }
        })
        // A remote confirm key triggers a search only on key-up, and a handled action returns true
        // so the editor does not process it further.
        binding.etProviderSearch.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && RemoteKey.isConfirm(event.keyCode) && event.action == KeyEvent.ACTION_UP)
            ) {
                executeSearch()
                true
            } else {
                false
            }
        }
        binding.btnExecuteSearch.setOnClickListener { executeSearch() }

        // focusInput is false here so the soft keyboard is not requested on entry. Focus goes to
        // the TV button after layout instead.
        selectMode(SearchMode.TV, focusInput = false)
        binding.btnSearchTv.post { binding.btnSearchTv.requestFocus() }
    }

    /**
     * Any call, even for the current mode, cancels a running search, clears the results and
     * refreshes the hint and status. Typed text is kept. With focusInput, the caret moves to the
     * end and the soft keyboard is requested.
     */
    private fun selectMode(next: SearchMode, focusInput: Boolean) {
        mode = next
        binding.btnSearchTv.isSelected = next == SearchMode.TV
        binding.btnSearchMovies.isSelected = next == SearchMode.MOVIES
        binding.btnSearchSeries.isSelected = next == SearchMode.SERIES
        binding.etProviderSearch.hint = modeHint(next)
        searchJob?.cancel()
        binding.searchProgress.visibility = View.GONE
        resultsAdapter.submitList(emptyList())
        binding.tvSearchEmpty.isVisible = true
        binding.tvSearchEmpty.text = uiText(
            R.string.runtime_search_value_from_your_provider_bc35fb92,
            modeLabel(next).lowercase(Locale.ROOT)
        )
        updateReadyStatus(binding.etProviderSearch.text?.toString().orEmpty())
        if (focusInput) {
            binding.etProviderSearch.requestFocus()
            binding.etProviderSearch.setSelection(binding.etProviderSearch.text?.length ?: 0)
            // Posted so the keyboard is requested after focus settles. It does nothing if the view
            // was destroyed or focus moved away in the meantime.
            binding.etProviderSearch.post {
                if (_binding == null || !binding.etProviderSearch.hasFocus()) return@post
                val context = context ?: return@post
                ContextCompat.getSystemService(context, InputMethodManager::class.java)
                    ?.showSoftInput(binding.etProviderSearch, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * Runs from afterTextChanged on each change. A blank query and a partial query get different
     * empty-state hints.
     */
    private fun onQueryEdited(rawQuery: String) {
        searchJob?.cancel()
        binding.searchProgress.visibility = View.GONE
        resultsAdapter.submitList(emptyList())
        binding.tvSearchEmpty.isVisible = true
        binding.tvSearchEmpty.text = if (rawQuery.isBlank()) {
            uiText(R.string.runtime_search_results_will_appear_here)
        } else {
            uiText(R.string.runtime_finish_typing_then_press_search)
        }
        updateReadyStatus(rawQuery)
    }

    /**
     * Trimming matches executeSearch's rule. For example, " a " counts as one character and gets
     * the two-character prompt, while "ab" shows the ready message.
     */
    private fun updateReadyStatus(rawQuery: String) {
        val query = rawQuery.trim()
        binding.tvSearchStatus.text = when {
            query.isEmpty() ->
                uiText(R.string.runtime_value_selected_enter_name_press_search, modeLabel(mode))

            query.length < 2 ->
                uiText(R.string.runtime_enter_two_characters_then_press_search)

            else ->
                uiText(
                    R.string.runtime_ready_to_search_value_press_search,
                    modeLabel(mode).lowercase(Locale.ROOT)
                )
        }
    }

    /**
     * The trimmed text must be at least two characters. A valid query hides the keyboard, moves
     * focus to the search button and launches in the view's lifecycle scope, so the search is
     * cancelled along with the view.
     */
    private fun executeSearch() {
        searchJob?.cancel()
        val query = binding.etProviderSearch.text?.toString().orEmpty().trim()
        // A blank query shows the neutral hint, and a one-character query such as "x" shows the
        // minimum-length message. The previous results are cleared in both cases.
        if (query.length < 2) {
            binding.searchProgress.visibility = View.GONE
            resultsAdapter.submitList(emptyList())
            binding.tvSearchEmpty.isVisible = true
            binding.tvSearchEmpty.text = if (query.isBlank()) {
                uiText(R.string.runtime_search_results_will_appear_here)
            } else {
                uiText(R.string.runtime_enter_at_least_two_characters)
            }
            binding.tvSearchStatus.text =
                uiText(R.string.runtime_enter_at_least_two_characters_then_press_9ec0b969)
            return
        }

        hideKeyboard()
        binding.etProviderSearch.clearFocus()
        // Focus leaves the edit field while the search runs, and moves to the first result card
        // once results arrive.
        binding.btnExecuteSearch.requestFocus()

        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            binding.searchProgress.visibility = View.VISIBLE
            binding.tvSearchStatus.text =
                uiText(
                    R.string.runtime_searching_the_value_provider_library_7a1572d3,
                    modeLabel(mode).lowercase(Locale.ROOT)
                )

            val context = requireContext()
            // Only the current credential value is read. If it is null, the search stops with a
            // message and nothing else changes.
            val creds = AppPrefs.credsFlow(context).first()
            if (creds == null) {
                binding.searchProgress.visibility = View.GONE
                binding.tvSearchStatus.text =
                    uiText(R.string.runtime_provider_sign_in_information_is_missing_f9399e81)
                return@launch
            }

            // The mode is captured before the suspending call so that the result can be checked
            // against the screen's state afterwards.
            val currentMode = mode
            // runCatching also catches CancellationException, which onFailure rethrows.
            val result = runCatching {
                val repo = ServiceLocator.getCatalogRepository(context, creds)
                repo.searchProviderCatalogItems(query, SEARCH_RESULT_LIMIT, currentMode.catalogType)
            }

            result.onSuccess { items ->
                if (currentMode != mode) return@onSuccess
                if (query != binding.etProviderSearch.text?.toString()?.trim()) return@onSuccess
                binding.searchProgress.visibility = View.GONE
                // The focus request waits for the list commit callback and is then posted so the
                // first view holder exists. _binding is re-checked because the view may be gone by
                // then.
                resultsAdapter.submitList(items) {
                    if (items.isNotEmpty()) {
                        _binding?.rvSearchResults?.post {
                            _binding?.rvSearchResults?.findViewHolderForAdapterPosition(0)
                                ?.itemView
                                ?.requestFocus()
                        }
                    }
                }
                // The "no results" text is set every time but shown only for an empty list.
                binding.tvSearchEmpty.isVisible = items.isEmpty()
                binding.tvSearchEmpty.text = uiText(
                    R.string.runtime_no_value_found_for_value_139e2a78,
                    modeLabel(currentMode).lowercase(Locale.ROOT),
                    query
                )
                binding.tvSearchStatus.text = when {
                    items.isEmpty() ->
                        uiText(R.string.runtime_no_provider_results)

                    // A count equal to SEARCH_RESULT_LIMIT means the cap was reached, so the
                    // message asks for a narrower query instead of stating an exact total.
                    items.size == SEARCH_RESULT_LIMIT ->
                        uiText(R.string.runtime_value_provider_results_refine_search, items.size)

                    else ->
                        uiText(
                            if (items.size == 1) {
                                R.string.runtime_one_provider_result
                            } else {
                                R.string.runtime_value_provider_results
                            },
                            items.size
                        )
                }
            }.onFailure {
                // A superseded search must not overwrite the state set by whoever cancelled it.
                if (it is CancellationException) throw it
                // On other errors the progress bar is hidden and a retry hint is shown. The
                // adapter list is not cleared here.
                binding.searchProgress.visibility = View.GONE
                binding.tvSearchStatus.text =
                    uiText(R.string.runtime_search_could_not_be_completed_27607ec6)
                binding.tvSearchEmpty.isVisible = true
                binding.tvSearchEmpty.text =
                    uiText(R.string.runtime_try_again_or_refresh_the_provider_library_e01de5b0)
            }
        }
    }

    /**
     * These labels are lowercased with Locale.ROOT wherever they are embedded in a sentence.
     */
    private fun modeLabel(value: SearchMode): String = when (value) {
        SearchMode.TV -> uiText(R.string.runtime_tv_label)
        SearchMode.MOVIES -> uiText(R.string.runtime_movies_label)
        SearchMode.SERIES -> uiText(R.string.runtime_series_label)
    }

    private fun modeHint(value: SearchMode): String = when (value) {
        SearchMode.TV -> uiText(R.string.runtime_search_tv_channels)
        SearchMode.MOVIES -> uiText(R.string.runtime_search_provider_movies)
        SearchMode.SERIES -> uiText(R.string.runtime_search_provider_series)
    }

    /**
     * Does nothing once the binding or the context is gone. It uses the edit field's window token
     * to close the keyboard.
     */
    private fun hideKeyboard() {
        val view = _binding ?: return
        val context = context ?: return
        ContextCompat.getSystemService(context, InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(view.etProviderSearch.windowToken, 0)
    }

    private fun revealMainMenu(): Boolean {
        val home = activity as? HomeActivity ?: return false
        home.returnToMainMenu()
        return true
    }

    /**
     * SERIES_EPISODE and SERIES both open the episode list, which receives item.id as the series
     * id.
     */
    private fun openResult(item: LibraryItem) {
        when (item.type) {
            ContentType.LIVE -> playLive(item)
            ContentType.MOVIE -> playMovie(item)
            ContentType.SERIES_EPISODE,
            ContentType.SERIES -> openSeries(item)
        }
    }

    /**
     * The content-lock check may suspend for user input, and credentials are read after it. A
     * denial or missing credentials ends the coroutine silently.
     */
    private fun playLive(item: LibraryItem) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                if (!ContentLockStore.ensureAccess(requireActivity(), item)) return@launch
                val context = requireContext()
                val creds = AppPrefs.credsFlow(context).first() ?: return@launch
                val repo = ServiceLocator.getXtreamRepository(context, creds)
                // The player session holds every LIVE row in the current results, in order, so
                // playback can move between them. For example, results [A, B, C] with B picked
                // give startIndex 1. A missing id gives -1, which is coerced to 0.
                val liveRows = resultsAdapter.currentList.filter { it.type == ContentType.LIVE }
                val snapshot = if (liveRows.isEmpty()) listOf(item) else liveRows
                val startIndex = snapshot.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
                val sessionKey = LivePlaybackSessionStore.put(
                    snapshot.map { it.id }.toLongArray(),
                    snapshot.map { RenameStore.displayTitle(context, it) }.toTypedArray(),
                    snapshot.map { it.posterUrl.orEmpty() }.toTypedArray(),
                    startIndex
                )
                startActivity(
                    Intent(context, TvPlayerActivity::class.java)
                        .putExtra(
                            "extra_url",
                            repo.liveUrl(item.id)
                        )
                        .putExtra(
                            "extra_title",
                            RenameStore.displayTitle(context, item)
                        )
                        .putExtra("extra_content_type", "LIVE")
                        .putExtra("extra_content_key", item.key)
                        .putExtra("extra_content_id", item.id)
                        .putExtra("extra_live_session", sessionKey)
                        .putExtra("extra_live_index", startIndex)
                )
                // The last-live id, recents and usage count are recorded only after startActivity
                // returns without throwing.
                AppPrefs.setLastLiveId(context, item.id)
                LibraryStore.addRecent(context, item)
                UsageStatsStore.bump(context, item.key)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // context is null once the fragment is detached, and then no toast is shown.
                context?.let { context ->
                    DeltaToast.show(
                        context,
                        e.message
                            ?: uiText(R.string.runtime_the_provider_could_not_open_this_channel_8a0eb10a),
                        true
                    )
                }
            }
        }
    }

    private fun playMovie(item: LibraryItem) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                if (!ContentLockStore.ensureAccess(requireActivity(), item)) return@launch
                val context = requireContext()
                val creds = AppPrefs.credsFlow(context).first() ?: return@launch
                val repo = ServiceLocator.getXtreamRepository(context, creds)
                // The resume position is looked up by key in the continue list. When there is no
                // entry, -1L is sent.
                val continuePos = LibraryStore.continueFlow(context).first()
                    .firstOrNull { it.key == item.key }?.positionMs
                startActivity(
                    Intent(context, PlayerActivity::class.java)
                        .putExtra(
                            "extra_url",
                            repo.movieUrl(item.id, item.containerExt)
                        )
                        .putExtra(
                            "extra_title",
                            RenameStore.displayTitle(context, item)
                        )
                        .putExtra("extra_content_key", item.key)
                        .putExtra("extra_content_type", item.type.name)
                        .putExtra("extra_content_id", item.id)
                        .putExtra("extra_poster_url", item.posterUrl)
                        .putExtra("extra_start_pos_ms", continuePos ?: -1L)
                )
                LibraryStore.addRecent(context, item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                context?.let { context ->
                    DeltaToast.show(
                        context,
                        e.message
                            ?: uiText(R.string.runtime_the_provider_could_not_open_this_movie_e6f4291d),
                        true
                    )
                }
            }
        }
    }

    /**
     * Unlocked series open at once. Locked ones first await ensureAccess in a coroutine and open
     * only if access is granted.
     */
    private fun openSeries(item: LibraryItem) {
        val context = requireContext()
        if (ContentLockStore.isLocked(context, item)) {
            viewLifecycleOwner.lifecycleScope.launch {
                if (ContentLockStore.ensureAccess(requireActivity(), item)) launchEpisodes(item)
            }
        } else launchEpisodes(item)
    }

    private fun launchEpisodes(item: LibraryItem) {
        val context = requireContext()
        startActivity(
            Intent(context, EpisodesActivity::class.java)
                .putExtra("extra_series_id", item.id)
                .putExtra(
                    "extra_series_title",
                    RenameStore.displayTitle(context, item)
                )
                .putExtra("extra_poster_url", item.posterUrl)
        )
        // Recording the recent item runs in the view lifecycle scope, so it is cancelled if the
        // view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch { LibraryStore.addRecent(context, item) }
    }

    /**
     * Year, rating and tmdbId are added only when non-null, so they are absent from the Intent
     * rather than given a default. The rating is sent as a Double.
     */
    private fun openDetails(item: LibraryItem) {
        val context = requireContext()
        startActivity(
            Intent(context, DetailsActivity::class.java)
                .putExtra("extra_type", item.type.name)
                .putExtra("extra_id", item.id)
                .putExtra("extra_key", item.key)
                .putExtra("extra_title", RenameStore.displayTitle(context, item))
                .putExtra("extra_poster", item.posterUrl)
                .putExtra("extra_overview", item.overview)
                .apply {
                    item.year?.let { putExtra("extra_year", it) }
                    item.rating?.let { putExtra("extra_rating", it.toDouble()) }
                    item.tmdbId?.let { putExtra("extra_tmdb_id", it) }
                }
        )
    }

    /**
     * The search is cancelled and the keyboard hidden while the binding is still set.
     * resultsAdapter outlives the view as a fragment field, so it is detached before the binding
     * is cleared.
     */
    override fun onDestroyView() {
        searchJob?.cancel()
        hideKeyboard()
        binding.rvSearchResults.adapter = null
        _binding = null
        super.onDestroyView()
    }

    companion object {
        private const val DEFAULT_SPAN_COUNT = 6
        /**
         * Caps each request, and a result of exactly this size is reported as capped.
         */
        private const val SEARCH_RESULT_LIMIT = 120
    }
}
