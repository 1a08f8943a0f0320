/*
 * Lists the saved EPG channel mappings and lets the user open, reset, disable or forget each one.
 * On every resume, load reads the stored credentials, fetches the mappings from the unified EPG
 * repository, rebuilds mappingsById and submits the display rows to the adapter. The adapter
 * callbacks find the mapping again through the row id. Dialog actions run in lifecycleScope and
 * then call load again. The refresh button queues an immediate EPG refresh.
 */
package com.example.tviptv.ui.epg

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityEpgMappingsBinding
import com.example.tviptv.epg.EpgMappingEntity
import com.example.tviptv.epg.EpgRefreshScheduler
import com.example.tviptv.epg.EpgSource
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class EpgMappingsActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityEpgMappingsBinding
    // Moves focus to the refresh button on DPAD down from the last row or on MENU.
    private val adapter = EpgRowsAdapter(::openMapping, ::showMappingActions) { row, position, event ->
        var downKey = false
        if (event.action == KeyEvent.ACTION_DOWN) {
            // The row count is taken from mappingsById.size because load adds one entry per
            // submitted row. With 5 rows, only position 4 matches. Returning true consumes the
            // key, so the list does not handle it too.
            downKey = (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == mappingsById.size - 1) || event.keyCode == KeyEvent.KEYCODE_MENU
        }
        if (downKey) binding.btnRefresh.requestFocus()
        downKey
    }
    /**
     * Keyed by the stream id as a string, the same value used as Row.id. This lets openMapping and
     * showMappingActions turn a row back into its entity.
     */
    private val mappingsById = linkedMapOf<String, EpgMappingEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpgMappingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter
        binding.btnRefresh.setOnClickListener {
            EpgRefreshScheduler.runNow(this, true)
            DeltaToast.show(this, uiText(R.string.runtime_epg_refresh_queued_10481396), false)
        }
        binding.btnClose.setOnClickListener { finish() }
    }

    /**
     * Reloading on every resume makes edits made in EpgMappingActivity appear after returning.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            // Without saved credentials the coroutine stops, and the list keeps whatever it last
            // showed.
            val creds = AppPrefs.credsFlow(this@EpgMappingsActivity).first() ?: return@launch
            val repo = ServiceLocator.getUnifiedEpgRepository(this@EpgMappingsActivity, creds)
            val rows = repo.mappings()
            // The map is cleared before it is rebuilt so that deleted mappings cannot still be
            // resolved from old rows.
            mappingsById.clear()
            val viewRows = rows.map { mapping ->
                mappingsById[mapping.streamId.toString()] = mapping
                // MANUAL shows the source label and the channel name, falling back to the channel
                // id and then to an empty string. Any mode other than MANUAL or DISABLED counts as
                // automatic. A blank channelId then shows the provider-first text.
                val detail = when (mapping.mode) {
                    "MANUAL" -> uiText(R.string.runtime_manual_value_value, sourceLabel(mapping.sourceId), mapping.channelName ?: mapping.channelId ?: "")
                    "DISABLED" -> uiText(R.string.runtime_epg_disabled_state)
                    else -> if (mapping.channelId.isNullOrBlank()) uiText(R.string.runtime_automatic_provider_first) else uiText(R.string.runtime_automatic_value_value, sourceLabel(mapping.sourceId), mapping.channelName ?: mapping.channelId ?: "")
                }
                EpgRowsAdapter.Row(mapping.streamId.toString(), mapping.providerChannelName, detail)
            }
            adapter.submit(viewRows)
            binding.tvEmpty.text = if (viewRows.isEmpty()) uiText(R.string.runtime_no_saved_mappings_long_press_channel) else uiText(R.string.runtime_value_saved_mappings_ok_edit, viewRows.size)
            binding.tvStatus.text = repo.statusSummary()
            // post waits until the view has been laid out before requesting focus, so focus lands
            // on the button when there are no rows.
            if (viewRows.isEmpty()) binding.btnRefresh.post { binding.btnRefresh.requestFocus() }
        }
    }

    private fun openMapping(row: EpgRowsAdapter.Row) {
        // If the row is no longer in the map, nothing happens.
        val mapping = mappingsById[row.id] ?: return
        startActivity(Intent(this, EpgMappingActivity::class.java).putExtra("stream_id", mapping.streamId).putExtra("channel_name", mapping.providerChannelName))
    }

    private fun showMappingActions(row: EpgRowsAdapter.Row) {
        val mapping = mappingsById[row.id] ?: return
        val options = arrayOf(uiText(R.string.runtime_edit_mapping), uiText(R.string.runtime_restore_automatic), uiText(R.string.runtime_disable_epg), uiText(R.string.runtime_forget_saved_mapping))
        AlertDialog.Builder(this)
            .setTitle(mapping.providerChannelName)
            .setItems(options) { _, which ->
                if (which == 0) {
                    openMapping(row)
                    return@setItems
                }
                lifecycleScope.launch {
                    val creds = AppPrefs.credsFlow(this@EpgMappingsActivity).first() ?: return@launch
                    val repo = ServiceLocator.getUnifiedEpgRepository(this@EpgMappingsActivity, creds)
                    when (which) {
                        1 -> repo.setAutomatic(mapping.streamId, mapping.providerChannelName)
                        2 -> repo.setDisabled(mapping.streamId, mapping.providerChannelName)
                        3 -> repo.deleteMapping(mapping.streamId)
                    }
                    // The list is reloaded after each change so the row shows its new mode or
                    // disappears.
                    load()
                }
            }
            .show()
    }

    /**
     * Ids that EpgSource knows use its label. Other ids starting with "provider:" read as the
     * provider, and everything else, including null, reads as unknown.
     */
    private fun sourceLabel(id: String?): String =
        EpgSource.fromId(id)?.label ?: uiText(if (id?.startsWith("provider:") == true) R.string.runtime_provider else R.string.runtime_unknown_title)
}
