/*
 * Lets the user pick 1 to 15 movie and series categories from the provider catalog to load first
 * at startup, then stores them and starts a background warmup. onCreate wires the buttons and
 * calls loadCategories, which reads credentials, lists categories off the main thread and fills
 * the adapter with the saved selection or a scored recommended set. Clicks and remote confirm keys
 * both go through toggleAt, which enforces the cap, and saveAndPreload writes the ids per type and
 * leaves the screen. The preloading flag, kept by setBusy, blocks loading, toggling and saving
 * while a coroutine runs. In setup mode, leaving restarts the task at HomeActivity; otherwise the
 * activity just finishes.
 */
package com.example.tviptv.ui.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.databinding.ActivityTvManageCategoriesBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.MediaCatalogFilter
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * TV setup za odabir kategorija koje se prikazuju odmah na Home ekranu.
 */
class StartupCategorySetupActivity : ResponsiveTvActivity() {

    /**
     * A missing EXTRA_SETUP_MODE counts as true, so only an explicit false gives plain close
     * behaviour; the bounds are checked in toggleAt, handleCloseRequest, saveAndPreload and the
     * first-start auto-save.
     */
    companion object {
        const val EXTRA_SETUP_MODE = "extra_setup_mode"
        private const val MIN_SELECTED = 1
        private const val MAX_SELECTED = 15
    }

    private lateinit var binding: ActivityTvManageCategoriesBinding
    private lateinit var adapter: StartupCategoryAdapter
    private var setupMode = true
    /**
     * Filled by each successful loadCategories; while it is empty, selectRecommended shows a toast
     * instead of changing the selection.
     */
    private var recommendedKeys: Set<String> = emptySet()
    /**
     * Mirrors the busy state set by setBusy and is the guard checked by loadCategories, toggleAt
     * and saveAndPreload.
     */
    private var preloading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvManageCategoriesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupMode = intent.getBooleanExtra(EXTRA_SETUP_MODE, true)

        binding.tvTitle.text = uiText(R.string.runtime_default_startup_categories_5e6eb3e2)
        binding.tvHelp.text = uiText(R.string.runtime_select_1_15_movies_series_categories_they_4fe28207)
        binding.btnSave.text = uiText(R.string.runtime_save_preload_fc65fa65)
        binding.btnSelectAll.text = uiText(R.string.runtime_recommended_15_b701aa47)
        binding.btnDeselectAll.text = uiText(R.string.runtime_clear_719ea396)
        binding.btnClose.text = uiText(if (setupMode) R.string.runtime_open_home else R.string.runtime_close_bbfa773e)

        // Row clicks use the same capped toggle as the remote confirm key; the second callback
        // does nothing.
        adapter = StartupCategoryAdapter(
            { position -> toggleAt(position) },
            { },
        )
        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter

        // An empty list means the last load failed or found nothing, so the button then retries
        // with a forced refresh, matching the retry label set in those cases.
        binding.btnSave.setOnClickListener {
            if (adapter.currentRows().isEmpty()) {
                loadCategories(forceRefresh = true)
            } else {
                saveAndPreload()
            }
        }
        binding.btnSelectAll.setOnClickListener { selectRecommended() }
        // Clearing may leave zero selected; the minimum is enforced only when saving or closing.
        binding.btnDeselectAll.setOnClickListener {
            adapter.clearSelection()
            updateSelectionHelp()
        }
        binding.btnClose.setOnClickListener { handleCloseRequest() }

        loadCategories(forceRefresh = false)
    }

    private fun loadCategories(forceRefresh: Boolean) {
        // Returning while busy stops a second tap from starting a parallel load or running over a
        // save in progress.
        if (preloading) return
        setBusy(true)
        lifecycleScope.launch {
            try {
                binding.tvHelp.text = if (forceRefresh) {
                    uiText(R.string.runtime_reloading_provider_categories)
                } else {
                    uiText(R.string.runtime_loading_provider_categories)
                }

                // Only the first emitted credentials are read; null means there is no account, so
                // setup is left without loading.
                val creds = AppPrefs.credsFlow(this@StartupCategorySetupActivity).first()
                if (creds == null) {
                    openHomeOrFinish()
                    return@launch
                }

                // Repository work runs on IO. A forced refresh refreshes both types, ignoring
                // failures, and then reads the cache whatever happened. Otherwise the cache is
                // read first and the provider is asked only when both lists are empty: 0 cached
                // movies with 4 cached series skips the refresh and shows the 4.
                val rows = withContext(Dispatchers.IO) {
                    val repo = ServiceLocator.getCatalogRepository(
                        this@StartupCategorySetupActivity,
                        creds,
                    )
                    if (forceRefresh) {
                        runCatching { repo.refreshCategories(CatalogType.MOVIE) }
                        runCatching { repo.refreshCategories(CatalogType.SERIES) }
                    }
                    val movies = mapRows(repo, CatalogType.MOVIE)
                    val series = mapRows(repo, CatalogType.SERIES)
                    val cached = movies + series
                    // After a forced refresh an empty result is returned as is, so the provider is
                    // never asked twice in one load.
                    if (cached.isNotEmpty() || forceRefresh) {
                        cached
                    } else {
                        runCatching { repo.refreshCategories(CatalogType.MOVIE) }
                        runCatching { repo.refreshCategories(CatalogType.SERIES) }
                        mapRows(repo, CatalogType.MOVIE) + mapRows(repo, CatalogType.SERIES)
                    }
                }

                // Save stays enabled here, so pressing it reloads with force; setBusy(false) runs
                // before the labels are set because it would reset the save label.
                if (rows.isEmpty()) {
                    setBusy(false)
                    binding.tvHelp.text =
                        uiText(R.string.runtime_movies_series_categories_are_still_empty_press_c7341daa)
                    binding.btnSave.text = uiText(R.string.runtime_retry_categories_2440b59e)
                    binding.btnSelectAll.isEnabled = false
                    binding.btnDeselectAll.isEnabled = false
                    binding.rv.post { binding.btnSave.requestFocus() }
                    return@launch
                }

                // Saved ids are prefixed with their type, so a movie and a series that share id 12
                // become the distinct keys MOVIE:12 and SERIES:12.
                val saved = (
                    AppPrefs.csvToCategoryIds(
                        AppPrefs.startupMovieCategoriesFlow(this@StartupCategorySetupActivity).first(),
                    ).map { "MOVIE:$it" } +
                        AppPrefs.csvToCategoryIds(
                            AppPrefs.startupSeriesCategoriesFlow(this@StartupCategorySetupActivity).first(),
                        ).map { "SERIES:$it" }
                    ).toSet()

                recommendedKeys = recommendedRows(rows).map { it.key }.toSet()
                // Any saved selection wins over the recommendation; recommendedKeys is still kept
                // for the recommended button.
                val initialSelected = when {
                    saved.isNotEmpty() -> saved
                    else -> recommendedKeys
                }

                // Display order is movies before series, each sorted by case-insensitive title,
                // independent of the recommendation score order.
                adapter.submit(
                    rows.sortedWith(
                        compareBy<StartupCategoryRow> { if (it.type == CatalogType.MOVIE) 0 else 1 }
                            .thenBy { it.title.lowercase() },
                    ),
                )
                adapter.setSelectedKeys(initialSelected)
                setBusy(false)
                updateSelectionHelp()

                // The auto-save needs setup mode, no stored choice and an in-range count;
                // recommendedRows returns at most 15 rows, so the range fails here only when
                // nothing was recommended. Posting waits until the list has been laid out.
                if (setupMode && saved.isEmpty() && adapter.selectedCount() in MIN_SELECTED..MAX_SELECTED) {
                    // Prvi start: automatski spremi preporučeni set i odmah prebaci na Home.
                    binding.rv.post { saveAndPreload() }
                } else {
                    // Uključi D-Pad/remote navigaciju odmah od prve kategorije.
                    binding.rv.post {
                        // Falls back to focusing the list itself when the first row has not been
                        // bound yet.
                        binding.rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                            ?: binding.rv.requestFocus()
                    }
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so a lifecycle cancel ends the coroutine instead of
                // being shown as a load error.
                throw ce
            } catch (t: Throwable) {
                setBusy(false)
                binding.tvHelp.text = t.message
                    ?: uiText(R.string.runtime_provider_categories_could_not_be_loaded)
                binding.btnSave.text = uiText(R.string.runtime_retry_categories_2440b59e)
                binding.btnSave.isEnabled = true
                binding.btnSave.requestFocus()
            }
        }
    }

    /**
     * A failed listing becomes an empty list for that type, which is what lets loadCategories fall
     * through to a provider refresh. Rows are dropped for non-numeric or non-positive ids, blank
     * titles and titles MediaCatalogFilter flags: id "abc" or "0" is dropped, while "  Drama " is
     * kept with the title "Drama".
     */
    private suspend fun mapRows(
        repository: CatalogRepository,
        type: CatalogType,
    ): List<StartupCategoryRow> =
        runCatching { repository.listStartupCategories(type) }
            .getOrDefault(emptyList())
            .mapNotNull { category ->
                val id = category.categoryId.toLongOrNull() ?: return@mapNotNull null
                val title = category.categoryName.trim()
                if (id <= 0L || title.isBlank() || MediaCatalogFilter.isArabicText(title)) return@mapNotNull null
                StartupCategoryRow(id, type, title, false)
            }

    /**
     * The row is toggled first and flipped back if that exceeds the cap, so selecting a 16th row
     * leaves 15 selected and shows a toast. Deselecting is never refused, so the count can drop to
     * zero. The help text is redrawn only when the count changed.
     */
    private fun toggleAt(position: Int) {
        if (preloading) return
        val before = adapter.selectedCount()
        val selected = adapter.toggle(position)
        val after = adapter.selectedCount()
        if (selected && after > MAX_SELECTED) {
            adapter.toggle(position)
            DeltaToast.show(
                this,
                uiText(R.string.runtime_maximum_value_default_categories_acb5544f, MAX_SELECTED),
            )
            return
        }
        if (before != after) updateSelectionHelp()
    }

    /**
     * Confirm keys inside the list are consumed on both down and up, so only this toggle reacts to
     * them, and held repeats are ignored so a long press toggles once. Down on the last row jumps
     * to the save button.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val listHasFocus = isViewInside(binding.rv, currentFocus)
        if (listHasFocus && RemoteKey.isConfirm(event.keyCode)) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) toggleAt(adapter.focusedPosition())
                    return true
                }
                KeyEvent.ACTION_UP -> return true
            }
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (RemoteKey.isDown(event.keyCode) && listHasFocus && adapter.isFocusedLastRow()) {
                binding.btnSave.requestFocus()
                return true
            }
            // Back is routed through handleCloseRequest so setup mode cannot be left with a loaded
            // list and an invalid selection.
            if (RemoteKey.isBack(event.keyCode)) {
                handleCloseRequest()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Walks up the parent chain from the focused view; true when the list itself or any descendant
     * has focus, false for null focus.
     */
    private fun isViewInside(parent: View, child: View?): Boolean {
        var current = child
        while (current != null) {
            if (current == parent) return true
            current = current.parent as? View
        }
        return false
    }

    private fun selectRecommended() {
        if (recommendedKeys.isEmpty()) {
            DeltaToast.show(
                this,
                uiText(R.string.runtime_no_recommended_categories_available_yet_9c52ec14),
            )
            return
        }
        // Replaces the whole current selection rather than adding to it.
        adapter.setSelectedKeys(recommendedKeys)
        updateSelectionHelp()
    }

    /**
     * In setup mode with rows loaded, closing means saving a valid selection; with no rows loaded
     * it opens Home without saving, so the setup-done flag stays unset.
     */
    private fun handleCloseRequest() {
        if (!setupMode) {
            finish()
            return
        }
        if (adapter.currentRows().isEmpty()) {
            openHomeOrFinish()
            return
        }
        if (adapter.selectedCount() in MIN_SELECTED..MAX_SELECTED) {
            saveAndPreload()
        } else {
            DeltaToast.show(
                this,
                uiText(R.string.runtime_select_at_least_1_and_max_15_f5f404df),
            )
        }
    }

    private fun updateSelectionHelp() {
        binding.tvHelp.text = uiText(
            R.string.runtime_selected_value_value_these_categories_preload_first_54bc85f5,
            adapter.selectedCount(),
            MAX_SELECTED,
        )
    }

    /**
     * The count is checked before going busy, so a rejected save changes no state.
     */
    private fun saveAndPreload() {
        if (preloading) return
        val selected = adapter.selectedRows()
        if (selected.size !in MIN_SELECTED..MAX_SELECTED) {
            DeltaToast.show(
                this,
                uiText(R.string.runtime_select_at_least_1_and_max_15_f5f404df),
            )
            return
        }

        setBusy(true)
        lifecycleScope.launch {
            try {
                // Ids are joined per type, e.g. movies 5 and 9 with series 12 store "5,9" and
                // "12"; a type with no selection gets an empty string.
                AppPrefs.setStartupCategories(
                    this@StartupCategorySetupActivity,
                    selected.filter { it.type == CatalogType.MOVIE }.map { it.id }.joinToString(","),
                    selected.filter { it.type == CatalogType.SERIES }.map { it.id }.joinToString(","),
                )
                AppPrefs.setMediaCategorySetupDone(this@StartupCategorySetupActivity, true)
                SyncScheduler.runPostDefaultCatalogWarmup(
                    this@StartupCategorySetupActivity,
                    replace = true,
                )
                DeltaToast.show(
                    this@StartupCategorySetupActivity,
                    uiText(R.string.runtime_default_categories_saved_background_warmup_started_b8428a57),
                )
                openHomeOrFinish()
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                // Clearing busy on failure re-enables the buttons so the user can retry the save.
                setBusy(false)
                DeltaToast.show(
                    this@StartupCategorySetupActivity,
                    t.message ?: uiText(R.string.runtime_default_categories_could_not_be_saved),
                )
                binding.btnSave.requestFocus()
            }
        }
    }

    /**
     * Clearing busy also resets the save label to its normal text, so callers that need a retry
     * label set it afterwards.
     */
    private fun setBusy(busy: Boolean) {
        preloading = busy
        binding.btnSave.isEnabled = !busy
        binding.btnSelectAll.isEnabled = !busy
        binding.btnDeselectAll.isEnabled = !busy
        binding.btnClose.isEnabled = !busy
        binding.btnSave.text = uiText(
            if (busy) R.string.runtime_preloading else R.string.runtime_save_preload_fc65fa65,
        )
    }

    private fun openHomeOrFinish() {
        if (!setupMode) {
            finish()
            return
        }
        // CLEAR_TASK with NEW_TASK makes Home the only activity in the task, so Back cannot return
        // to this screen.
        startActivity(
            Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    /**
     * Picks in three passes over rows ordered by score descending, then title: up to 3 movies, up
     * to 2 series, then any remaining rows until 15 are held. With 2 movies and 20 series, passes
     * take 2 movies, 2 series and then the 11 best remaining series; putIfAbsent skips rows
     * already picked.
     */
    private fun recommendedRows(rows: List<StartupCategoryRow>): List<StartupCategoryRow> {
        val movies = rows.filter { it.type == CatalogType.MOVIE }
        val series = rows.filter { it.type == CatalogType.SERIES }
        val picked = LinkedHashMap<String, StartupCategoryRow>()
        fun addBest(source: List<StartupCategoryRow>, count: Int) {
            source.sortedWith(
                compareByDescending<StartupCategoryRow> { scoreCategory(it) }
                    .thenBy { it.title.lowercase() },
            ).forEach { row ->
                if (picked.size < MAX_SELECTED && picked.values.count { it.type == row.type } < count) {
                    picked[row.key] = row
                }
            }
        }
        addBest(movies, 3)
        addBest(series, 2)
        rows.sortedWith(
            compareByDescending<StartupCategoryRow> { scoreCategory(it) }
                .thenBy { it.title.lowercase() },
        ).forEach { row ->
            if (picked.size < MAX_SELECTED) picked.putIfAbsent(row.key, row)
        }
        return picked.values.take(MAX_SELECTED)
    }

    /**
     * Score comes from substring matches on the lowercased title; the two-letter "hr" counts only
     * at the start of a word. Example: series "Netflix Serije HD" scores 30 (netflix) + 20
     * (serije) + 6 (hd) = 56. An "xxx" or "adult" title loses 1000, which ranks it below all other
     * titles, but it can still fill a free slot.
     */
    private fun scoreCategory(row: StartupCategoryRow): Int {
        val title = row.title.lowercase()
        var score = 0
        listOf("ex-yu", "ex yu", "balkan", "hr", "cro", "serb", "srb", "bos").forEach {
            // Terms of two letters or fewer must start a word, so "hr" inside "thriller" does not
            // count; longer terms match anywhere, so "Srbija" gains 30 through "srb".
            if (if (it.length <= 2) Regex("\\b$it").containsMatchIn(title) else it in title) score += 30
        }
        listOf("netflix", "hbo", "disney", "prime").forEach {
            if (it in title) score += 30
        }
        val typeTerms = if (row.type == CatalogType.MOVIE) {
            listOf("movie", "movies", "film", "vod", "kino", "cinema")
        } else {
            listOf("series", "serije", "shows", "sezona", "season")
        }
        // Terms overlap: a "Movies" title matches both "movie" and "movies" and gains 40.
        typeTerms.forEach { if (it in title) score += 20 }
        // "hd" also matches inside "uhd" and "fhd", so an "FHD" title gains 12, not 6.
        listOf("4k", "uhd", "fhd", "hd").forEach { if (it in title) score += 6 }
        listOf("action", "comedy", "crime", "drama", "thriller", "kids", "family", "animation").forEach {
            if (it in title) score += 4
        }
        if ("xxx" in title || "adult" in title) score -= 1000
        return score
    }
}
