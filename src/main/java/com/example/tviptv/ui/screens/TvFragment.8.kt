package com.example.tviptv.ui.screens

import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.faza3.Faza3Kind
import com.example.tviptv.faza3.Faza3UserLists
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.library.UsageStatsStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.LivePlaybackSessionStore
import com.example.tviptv.ui.TvPlayerActivity
import com.example.tviptv.ui.epg.EpgMappingActivity
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.RenameStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TvFragment : BaseTwoPaneFragment() {
	companion object

	private var mappingStreamIdPending: Long? = null

	internal var epgShiftMinutes: Int = 0

	private var returningFromPlayer: Boolean = false

	private val rightAdapter = TvChannelAdapter()

	private fun openFullscreen(idx: Int) {
		val item = rightAdapter.getOrNull(idx)?.channel ?: return
		viewLifecycleOwner.lifecycleScope.launch {
			try {
				val ctx = requireContext()
				// A locked channel the user cannot unlock stops here without opening the player.
				if (!ContentLockStore.ensureAccess(requireActivity(), item)) return@launch

				// Without saved credentials no stream URL can be built, so nothing opens and no
				// message is shown.
				val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
				val repo = ServiceLocator.getXtreamRepository(ctx, creds)
				val url = repo.liveUrl(item.id)

				// Fall back to the single channel when the visible list is empty
				val list = rightAdapter.currentList.map { it.channel }.ifEmpty { listOf(item) }
				// If the channel is no longer in the list after the suspending calls above,
				// indexOfFirst gives -1 and playback starts from the first entry instead.
				val startIndex = list.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
				// The ids, titles and posters arrays are parallel and must stay the same length,
				// since startIndex indexes all three.
				val sessionKey = LivePlaybackSessionStore.put(
					ids = list.map { it.id }.toLongArray(),
					titles = list.map { RenameStore.displayTitle(ctx, it) }.toTypedArray(),
					posters = list.map { it.posterUrl ?: "" }.toTypedArray(),
					startIndex = startIndex
				)

				startActivity(
					Intent(ctx, TvPlayerActivity::class.java)
						.putExtra("extra_url", url)
						.putExtra("extra_title", RenameStore.displayTitle(ctx, item))
						.putExtra("extra_content_type", "LIVE")
						.putExtra("extra_content_key", "LIVE:" + item.id)
						.putExtra("extra_content_id", item.id)
						.putExtra("extra_live_session", sessionKey)
						.putExtra("extra_live_index", startIndex)
				)
				// The flag, last-live id, recents and usage count are only recorded after
				// startActivity returns without throwing.
				returningFromPlayer = true
				AppPrefs.setLastLiveId(ctx, item.id)
				LibraryStore.addRecent(ctx, item)
				UsageStatsStore.bump(ctx, "LIVE:${item.id}")
			} catch (e: Throwable) {
				Log.e("TvFragment", "Could not open live player", e)
				// context?.let rather than requireContext, because the fragment may already be
				// detached when this fails.
				context?.let { DeltaToast.show(it, it.uiText(R.string.runtime_channel_could_not_be_opened_please_try_1d6fb09a), false) }
			}
		}
	}

	private fun onRightLongClick(idx: Int) {
		val item = rightAdapter.getOrNull(idx)?.channel ?: return
		val ctx = requireContext()
		// Pin, hide and lock state are read once here, so the labels show the state at the moment
		// the menu opened.
		val pinned = Faza3UserLists.isPinned(ctx, Faza3Kind.TV, item.id)
		val hidden = Faza3UserLists.isHidden(ctx, Faza3Kind.TV, item.id)
		val locked = ContentLockStore.isLocked(ctx, item)
		// The order of these labels must match the indices handled in the when block below.
		val options = arrayOf(
			uiText(R.string.runtime_play_full_screen),
			uiText(R.string.runtime_full_epg_reminder),
			uiText(R.string.runtime_assign_epg_source_channel),
			uiText(R.string.runtime_epg_time_offset_action_value, EpgTimeOffsetDialog.format(requireContext(), epgShiftMinutes)),
			uiText(R.string.runtime_rename_d3f4cb89),
			uiText(R.string.runtime_add_remove_favorite),
			uiText(if (pinned) R.string.runtime_unpin_channel else R.string.runtime_pin_channel),
			uiText(if (hidden) R.string.runtime_unhide_channel else R.string.runtime_hide_channel),
			uiText(R.string.runtime_move_channel),
			uiText(if (locked) R.string.runtime_unlock_channel else R.string.runtime_lock_channel)
		)
		val b = AlertDialog.Builder(ctx)
			.setTitle(RenameStore.displayTitle(ctx, item))
			.setItems(options) { _, which ->
				when (which) {
					0 -> openFullscreen(idx)
					1 -> showFullEpgDialog(item)
					2 -> openEpgMapping(item)
					3 -> showEpgTimeOffsetDialog()
					4 -> RenameDialog.show(ctx, item) { submitVisibleRows() }
					5 -> viewLifecycleOwner.lifecycleScope.launch {
						LibraryStore.toggleFavorite(ctx, item)
						submitVisibleRows()
					}
					6 -> {
						val nowPinned = Faza3UserLists.togglePinned(ctx, Faza3Kind.TV, item.id)
						toast(if (nowPinned) uiText(R.string.runtime_pinned) else uiText(R.string.runtime_unpinned))
						applyFilter()
					}
					7 -> {
						val nowHidden = Faza3UserLists.toggleHidden(ctx, Faza3Kind.TV, item.id)
						toast(if (nowHidden) uiText(R.string.runtime_hidden) else uiText(R.string.runtime_visible_again))
						applyFilter()
					}
					8 -> showMoveChannelDialog(item)
					9 -> viewLifecycleOwner.lifecycleScope.launch {
						ContentLockStore.toggleLock(requireActivity(), item)
						submitVisibleRows()
					}
				}
			}
		showWithAppearance(b)
	}

	// ===== EPG mapping =====
	private fun openEpgMapping(item: LibraryItem) {
		mappingStreamIdPending = item.id
		startActivity(
			Intent(requireContext(), EpgMappingActivity::class.java)
				.putExtra("stream_id", item.id)
				.putExtra("channel_name", item.title)
		)
	}

	internal fun showEpgTimeOffsetDialog() {
		val ctx = requireContext()
		EpgTimeOffsetDialog.show(ctx, epgShiftMinutes) { minutes ->
			viewLifecycleOwner.lifecycleScope.launch {
				// The new offset is saved before the in-memory value changes and the rows are
				// redrawn with it.
				AppPrefs.setEpgShiftMinutes(ctx, minutes)
				epgShiftMinutes = minutes
				submitVisibleRows()
			}
		}
	}
}
