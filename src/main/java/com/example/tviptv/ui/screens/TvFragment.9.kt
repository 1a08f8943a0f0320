package com.example.tviptv.ui.screens

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.epg.EpgReminder
import com.example.tviptv.faza3.Faza3Kind
import com.example.tviptv.faza3.Faza3UserLists
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.EpgProgramDialog
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TvFragment : BaseTwoPaneFragment(
    rightTitleText = R.string.runtime_channels
) {
    private val rightAdapter = TvChannelAdapter()

    override val rightAdapterRef: TvChannelAdapter get() = rightAdapter

    /** All channels, unfiltered. */
    private var channelsAll: List<LibraryItem> = emptyList()

    /** Channels visible after filtering. */
    private var visibleChannels: List<LibraryItem> = emptyList()

    private var currentLeft: LeftPaneItem? = null

    private var epgShiftMinutes: Int = 0

    private val epgTextById = HashMap<Long, String>()
    private val epgListingsById = HashMap<Long, List<EpgListing>>()

    private fun showMoveChannelDialog(item: LibraryItem) {
        val context = requireContext()
        // Reordering needs a category selected on the left with a numeric id. Otherwise the user
        // gets a toast and nothing changes.
        val categoryId = (currentLeft
            ?.takeIf { it.kind == LeftPaneItem.Kind.CATEGORY }
            ?.id
            ?.toLongOrNull()) ?: run {
            toast(uiText(R.string.runtime_channel_order_can_be_changed_inside_a_f62fc0c3))
            return
        }
        val pinned = Faza3UserLists.isPinned(context, Faza3Kind.TV, item.id)
        // Channels are only reordered among others with the same pinned state
        val group = visibleChannels.filter {
            Faza3UserLists.isPinned(context, Faza3Kind.TV, it.id) == pinned
        }
        val oldIndex = group.indexOfFirst { it.id == item.id }
        if (oldIndex < 0) return
        val actions = arrayOf(
            uiText(R.string.runtime_move_to_top),
            uiText(R.string.runtime_move_up),
            uiText(R.string.runtime_move_down),
            uiText(R.string.runtime_move_to_bottom)
        )
        AlertDialog.Builder(context)
            .setTitle(uiText(R.string.runtime_move_value_e127e5aa, RenameStore.displayTitle(context, item)))
            .setItems(actions) { _, which ->
                val newIndex = when (which) {
                    0 -> 0
                    1 -> (oldIndex - 1).coerceAtLeast(0)
                    2 -> (oldIndex + 1).coerceAtMost(group.lastIndex)
                    else -> group.lastIndex
                }
                // An unchanged index means the channel is already at the edge in that direction.
                // The message depends on the direction chosen and the pinned state.
                if (newIndex == oldIndex) {
                    toast(if (which == 0 || which == 1) uiText(if (pinned) R.string.runtime_channel_already_first_pinned else R.string.runtime_channel_already_at_top) else uiText(if (pinned) R.string.runtime_channel_already_last_pinned else R.string.runtime_channel_already_at_bottom))
                    return@setItems
                }
                // Moving one element: removeAt then add at the target index. For example, group
                // [A, B, C] with oldIndex 0 and newIndex 2 becomes [B, C, A].
                val reorderedGroup = group.toMutableList().also { it.add(newIndex, it.removeAt(oldIndex)) }
                // Only ids in the group are replaced, in their original order of slots, so
                // channels outside it keep their positions. For example, full list [A, x, B, C]
                // with reordered group [B, C, A] becomes [B, x, C, A].
                val ids = group.map { it.id }.toHashSet()
                val iterator = reorderedGroup.iterator()
                // Put the reordered group back into the slots the group occupies in the full list
                val newOrder = channelsAll.map { candidate ->
                    if (candidate.id in ids && iterator.hasNext()) iterator.next() else candidate
                }
                channelsAll = newOrder
                applyFilter()
                val index = visibleChannels.indexOfFirst { it.id == item.id }
                if (index >= 0) {
                    // The new index is stored before focus is restored, so focus follows the moved
                    // channel.
                    TvFocusMemory.save(context, "tv_guide", currentLeft?.id ?: "", item.key, index)
                    restoreChannelFocus()
                }
                // The new order is shown at once and saved afterwards, inside the view's lifecycle
                // scope.
                viewLifecycleOwner.lifecycleScope.launch {
                    persistChannelOrder(categoryId, context, newOrder, this@TvFragment)
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .showWithAppearance()
    }

    private fun showFullEpgDialog(item: LibraryItem) {
        viewLifecycleOwner.lifecycleScope.launch {
            val context = requireContext()
            // Without credentials, no dialog is shown.
            val creds = AppPrefs.credsFlow(context).first() ?: return@launch
            val epgRepo = ServiceLocator.getUnifiedEpgRepository(context, creds)

            // Cached listings are reused only when non-empty. A failed fetch yields an empty list,
            // which is still cached and gives an empty row line.
            val listings = epgListingsById[item.id]?.takeIf { it.isNotEmpty() }
                ?: runCatching { epgRepo.listings(item.id, item.title, 48) }.getOrDefault(emptyList())

            // Updating both caches and resubmitting rows keeps the channel row in step with what
            // the dialog shows.
            epgListingsById[item.id] = listings
            epgTextById[item.id] = localizedEpgRowLine(listings)
            submitVisibleRows()

            val channelName = RenameStore.displayTitle(context, item)
            EpgProgramDialog.show(
                context,
                channelName,
                listings,
                epgShiftMinutes,
                { listing -> showEpgProgramMenu(item, listing) },
                ::restoreChannelFocus
            )
        }
    }

    private fun showEpgProgramMenu(channel: LibraryItem, program: EpgListing) {
        val context = requireContext()
        // A blank title falls back to a generic label, used for both the menu title and the
        // reminder.
        val title = program.title?.trim().orEmpty().ifBlank { uiText(R.string.runtime_program) }
        val actions = arrayOf(
            uiText(R.string.runtime_set_reminder),
            uiText(R.string.runtime_play_this_channel)
        )
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> {
                        val startMs = EpgTimeFormatter.startMs(program, epgShiftMinutes)
                        // Reminders are only allowed for programs whose shifted start time is
                        // known and still in the future.
                        if (startMs == null || startMs <= System.currentTimeMillis()) {
                            toast(uiText(R.string.runtime_reminder_not_possible_for_this_program_1c7fd06f))
                            return@setItems
                        }
                        val reminder = EpgReminder(
                            UUID.randomUUID().toString(),
                            channel.id,
                            RenameStore.displayTitle(context, channel),
                            title,
                            startMs
                        )
                        viewLifecycleOwner.lifecycleScope.launch {
                            saveEpgReminder(context, reminder, this@TvFragment)
                        }
                    }
                    1 -> {
                        // If the channel is not in the adapter's current list, nothing is opened.
                        val index = rightAdapter.currentList.indexOfFirst { it.channel.id == channel.id }
                        if (index >= 0) openFullscreen(index)
                    }
                }
            }
            .showWithAppearance()
    }

    private fun toast(msg: String) {
        DeltaToast.show(requireContext(), msg, false)
    }

    private fun localizedEpgRowLine(listings: List<EpgListing>): String {
        val parts = EpgTimeFormatter.selectNowNext(listings, epgShiftMinutes)
        // A running program is preferred over the next one. With neither, the row line is empty.
        val pick = parts.now ?: parts.next ?: return ""
        val prefix = uiText(if (parts.now != null) R.string.runtime_now else R.string.runtime_next)
        return EpgTimeFormatter.formatPrefixed(prefix, pick, epgShiftMinutes, upcoming = parts.now == null)
    }

    companion object
}
