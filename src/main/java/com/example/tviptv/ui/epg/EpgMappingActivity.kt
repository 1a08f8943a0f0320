/*
 * Lets the user decide how one stream gets its programme guide: resolved automatically, disabled,
 * or locked to a channel picked from one external guide source. The stream id and name come from
 * intent extras, and a fixed list of choices fills the source list. Picking a guide source reloads
 * the candidate list through loadSuggestions, which cancels any load still running and turns off
 * the search and refresh buttons until it ends. Every repository call goes through withRepository,
 * which reads stored credentials first and gives null when there are none. Each of the three save
 * paths shows a toast and then closes the screen.
 */
package com.example.tviptv.ui.epg

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityEpgMappingBinding
import com.example.tviptv.epg.EpgChannelCandidate
import com.example.tviptv.epg.EpgSource
import com.example.tviptv.epg.UnifiedEpgRepository
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Remote-friendly channel-to-guide mapping editor.
 */
class EpgMappingActivity : ResponsiveTvActivity() {

    /**
     * The key lambdas in both adapters read this only when a key arrives, so it is set in onCreate
     * before any row can exist.
     */
    private lateinit var binding: ActivityEpgMappingBinding

    /**
     * Stays 0 when the extra is missing, and onCreate closes the screen for any value of 0 or
     * below.
     */
    private var streamId = 0L
    private var channelName = "Channel"
    /**
     * The source used for the results title, forced refreshes and suggestion queries until the
     * user picks another.
     */
    private var selectedSource = EpgSource.EPG_SHARE
    /**
     * Maps the row ids built in loadSuggestions back to candidates; it is cleared and rebuilt on
     * each finished load, so only candidates from the latest list can be saved.
     */
    private val candidatesById = LinkedHashMap<String, EpgChannelCandidate>()
    /**
     * The load in progress, cancelled whenever a new load starts.
     */
    private var loadJob: Job? = null

    /**
     * Right or Menu on a source row moves focus to the refresh button, but only while that button
     * is enabled; returning true consumes the key, while false leaves the default focus movement
     * in place during a load.
     */
    private val sourceAdapter = EpgRowsAdapter(
        onClick = ::onSourceSelected,
        onKey = { _, _, event ->
            val moveRight = event.action == KeyEvent.ACTION_DOWN &&
                (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || event.keyCode == KeyEvent.KEYCODE_MENU)
            if (moveRight && binding.btnRefresh.isEnabled) binding.btnRefresh.requestFocus()
            moveRight && binding.btnRefresh.isEnabled
        }
    )

    /**
     * Up on the first result, or Menu on any result, returns focus to the refresh button, with the
     * same enabled check as the source list.
     */
    private val resultAdapter = EpgRowsAdapter(
        onClick = ::onCandidateSelected,
        onKey = { _, index, event ->
            val returnToHeader = event.action == KeyEvent.ACTION_DOWN && (
                (event.keyCode == KeyEvent.KEYCODE_DPAD_UP && index == 0) ||
                    event.keyCode == KeyEvent.KEYCODE_MENU
                )
            if (returnToHeader && binding.btnRefresh.isEnabled) binding.btnRefresh.requestFocus()
            returnToHeader && binding.btnRefresh.isEnabled
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpgMappingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        streamId = intent.getLongExtra(EXTRA_STREAM_ID, 0L)
        // A missing or blank name, after trimming, falls back to the localized generic channel
        // label.
        channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME)?.trim().orEmpty().ifBlank { uiText(R.string.runtime_channel) }
        // Without a positive stream id there is nothing to map, so the screen closes before any
        // view is wired.
        if (streamId <= 0L) {
            finish()
            return
        }

        binding.tvChannel.text = channelName
        binding.rvSources.layoutManager = LinearLayoutManager(this)
        binding.rvSources.adapter = sourceAdapter
        binding.rvResults.layoutManager = LinearLayoutManager(this)
        binding.rvResults.adapter = resultAdapter

        // AUTO_ID and DISABLED_ID are handled directly by onSourceSelected; every other row id is
        // an EpgSource id resolved through fromId.
        sourceAdapter.submit(
            listOf(
                EpgRowsAdapter.Row(
                    AUTO_ID,
                    uiText(R.string.runtime_automatic),
                    uiText(R.string.runtime_xtream_provider_first_external_fallback)
                ),
                EpgRowsAdapter.Row(EpgSource.EPG_SHARE.id, "EPGShare", uiText(R.string.runtime_croatia_serbia_bosnia_regional_sports)),
                EpgRowsAdapter.Row(EpgSource.MOJTV.id, "MojTV", uiText(R.string.runtime_manual_pairing_program_on_demand)),
                EpgRowsAdapter.Row(EpgSource.GLOBE_TV.id, "GlobeTV", uiText(R.string.runtime_multiple_regional_xmltv_guides)),
                EpgRowsAdapter.Row(EpgSource.TV_PROFIL.id, "TVProfil", uiText(R.string.runtime_free_regional_xmltv_guide)),
                EpgRowsAdapter.Row(DISABLED_ID, uiText(R.string.runtime_no_epg), uiText(R.string.runtime_disable_guide_for_this_channel))
            )
        )

        binding.btnSearch.setOnClickListener { loadSuggestions(refresh = false) }
        binding.btnRefresh.setOnClickListener { loadSuggestions(refresh = true) }
        binding.btnClose.setOnClickListener { finish() }

        // Shows the stored mapping and then starts the first load; without credentials it returns
        // early, so no load starts and both buttons stay enabled.
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@EpgMappingActivity).first() ?: return@launch
            val repository = ServiceLocator.getUnifiedEpgRepository(this@EpgMappingActivity, creds)
            val mapping = repository.currentMapping(streamId)
            // A MANUAL mapping shows the channel name, else the channel id, else an empty string,
            // with its source label; a null or any other mode shows the automatic text.
            binding.tvCurrent.text = when (mapping?.mode) {
                "MANUAL" -> uiText(R.string.runtime_current_value_value_locked, mapping.channelName ?: mapping.channelId ?: "", sourceLabel(mapping.sourceId))
                "DISABLED" -> uiText(R.string.runtime_current_epg_disabled)
                else -> uiText(R.string.runtime_current_automatic_provider_first)
            }
            loadSuggestions(refresh = false)
        }
    }

    private fun onSourceSelected(row: EpgRowsAdapter.Row) {
        when (row.id) {
            AUTO_ID -> lifecycleScope.launch {
                // When there are no credentials the block is skipped, but the toast and finish
                // still run.
                withRepository { it.setAutomatic(streamId, channelName) }
                toast(uiText(R.string.runtime_automatic_epg_saved_8bf27893))
                finish()
            }
            // Disabling needs confirmation; the negative button only dismisses the dialog.
            DISABLED_ID -> AlertDialog.Builder(this)
                .setTitle(uiText(R.string.runtime_disable_epg_for_value_b7d06292, channelName))
                .setMessage(uiText(R.string.runtime_the_channel_remains_playable_you_can_restore_78c0eec2))
                .setPositiveButton(uiText(R.string.runtime_disable_9a7d4e06)) { _, _ ->
                    lifecycleScope.launch {
                        withRepository { it.setDisabled(streamId, channelName) }
                        toast(uiText(R.string.runtime_epg_disabled_f28c50a4))
                        finish()
                    }
                }
                .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
                .show()
            else -> {
                // An id that fromId does not know returns here, leaving the source and the list
                // unchanged.
                selectedSource = EpgSource.fromId(row.id) ?: return
                binding.tvResultsTitle.text = uiText(R.string.runtime_value_channels_f248dd1d, selectedSource.label)
                loadSuggestions(refresh = false)
            }
        }
    }

    private fun loadSuggestions(refresh: Boolean) {
        binding.tvStatus.text = if (refresh) uiText(R.string.runtime_refreshing_value, selectedSource.label) else uiText(R.string.runtime_loading_suggestions)
        // Both buttons stay disabled until the load finishes, and a new load cancels the running
        // one, so loads cannot overlap; the key handlers check the same flag.
        binding.btnSearch.isEnabled = false
        binding.btnRefresh.isEnabled = false

        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // The filter is read once when the load starts, so typing during a load does not
            // affect it.
            val filter = binding.etSearch.text?.toString().orEmpty()
            // runCatching also catches cancellation, so ensureActive below stops a superseded load
            // before it overwrites the list or turns the buttons back on.
            val result = runCatching {
                withRepository { repository ->
                    if (refresh) repository.refreshSource(selectedSource, force = true)
                    // After a forced refresh, refreshIfEmpty is false, so the source is not
                    // fetched a second time; a plain load may fetch when the cache is empty.
                    repository.suggestions(
                        source = selectedSource,
                        providerChannelName = channelName,
                        query = filter,
                        refreshIfEmpty = !refresh
                    )
                }.orEmpty()
            }
            ensureActive()
            val suggestions = result.getOrElse {
                Log.e("EpgMappingActivity", "EPG source refresh failed", it)
                emptyList()
            }
            candidatesById.clear()
            val rows = suggestions.map { candidate ->
                val id = "${candidate.sourceId}\u0000${candidate.channelId}"
                candidatesById[id] = candidate
                // The score is scaled and truncated, so 0.876 is shown as 87 percent.
                EpgRowsAdapter.Row(
                    id,
                    candidate.displayName,
                    uiText(R.string.runtime_value_match_value_percent_value, selectedSource.label, (candidate.score * 100).toInt(), candidate.channelId)
                )
            }
            resultAdapter.submit(rows)
            // Failure is checked first because a failed load also produces an empty list.
            binding.tvStatus.text = when {
                result.isFailure -> uiText(R.string.runtime_refresh_failed_check_connection)
                rows.isEmpty() -> uiText(R.string.runtime_no_results_change_search_or_refresh_source)
                else -> uiText(R.string.runtime_value_results_press_ok_lock_mapping, rows.size)
            }
            binding.btnSearch.isEnabled = true
            binding.btnRefresh.isEnabled = true
            // post delays the focus request until the new rows are laid out; an empty result puts
            // focus on refresh instead.
            if (rows.isNotEmpty()) binding.rvResults.post { binding.rvResults.requestFocus() }
            else binding.btnRefresh.post { binding.btnRefresh.requestFocus() }
        }
    }

    private fun onCandidateSelected(row: EpgRowsAdapter.Row) {
        // A row whose id is no longer in the map is ignored.
        val candidate = candidatesById[row.id] ?: return
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_use_value_9d772ba5, candidate.displayName))
            .setMessage(uiText(R.string.runtime_this_manual_mapping_stays_locked_during_every_595c8b41))
            .setPositiveButton(uiText(R.string.runtime_save_efc007a3)) { _, _ ->
                lifecycleScope.launch {
                    binding.tvStatus.text = uiText(R.string.runtime_saving_mapping_88977355)
                    withRepository { it.saveManualMapping(streamId, channelName, candidate) }
                    toast(uiText(R.string.runtime_epg_mapping_saved_0d43a1b9))
                    finish()
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    /**
     * Credentials are read again on every call; when there are none, the block does not run and
     * null is returned.
     */
    private suspend fun <T> withRepository(block: suspend (UnifiedEpgRepository) -> T): T? {
        val creds = AppPrefs.credsFlow(this).first() ?: return null
        return block(ServiceLocator.getUnifiedEpgRepository(this, creds))
    }

    /**
     * A known source id gives its label, an id starting with "provider:" gives the provider text,
     * and anything else, including null, gives the unknown label.
     */
    private fun sourceLabel(sourceId: String?): String =
        EpgSource.fromId(sourceId)?.label ?: uiText(if (sourceId?.startsWith("provider:") == true) R.string.runtime_provider else R.string.runtime_unknown_title)

    private fun toast(message: String) {
        DeltaToast.show(this, message, false)
    }

    companion object {
        /**
         * Intent extra keys that callers use to pass the stream id and display name.
         */
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        /**
         * Row ids for the two choices that are not guide sources, matched before any EpgSource
         * lookup.
         */
        private const val AUTO_ID = "automatic"
        private const val DISABLED_ID = "disabled"
    }
}
