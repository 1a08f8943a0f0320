/*
 * Lets a remote-control user reorder, select, move and remove the live channels of one category,
 * chosen by the intent extras. onCreate reads the category id, wires the buttons to the list
 * adapter, and loadChannels fills the adapter from either a custom category's stored ids or the
 * provider's channels with a saved order applied. dispatchKeyEvent turns remote keys into adapter
 * toggle and move actions while the list holds focus. Reordering stays in the adapter until
 * saveOrder writes it, but move, create and remove write to TvCustomCategoryStore at once.
 * defaultOrderIds keeps the order as first loaded so the sort dialog can restore it.
 */
package com.example.tviptv.ui.tv

import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityTvManageChannelsBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TvManageChannelsActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityTvManageChannelsBinding
    private lateinit var adapter: TvManageListAdapter
    /**
     * -1 marks a missing extra; onCreate finishes the screen when it sees it.
     */
    private var categoryId: Long = -1L
    private var categoryTitle: String = ""
    /**
     * Decides where rows come from, what save writes to, and whether move and remove take rows out
     * of the list.
     */
    private var customCategory: Boolean = false
    /**
     * Filled by loadChannels and used only by the "restore order" sort option.
     */
    private var defaultOrderIds: List<Long> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvManageChannelsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, -1L)
        categoryTitle = intent.getStringExtra(EXTRA_CATEGORY_TITLE).orEmpty()
        customCategory = TvCustomCategoryStore.isCustomId(categoryId)
        if (categoryId == -1L) {
            DeltaToast.show(this, uiText(R.string.runtime_tv_category_is_no_longer_available_b8cea61e), isError = false)
            finish()
            return
        }

        binding.tvTitle.text = if (categoryTitle.isBlank()) {
            uiText(R.string.runtime_tv_channel_order)
        } else {
            uiText(R.string.runtime_tv_channels_value, categoryTitle)
        }
        binding.tvHelp.text = uiText(R.string.runtime_ok_select_multiple_left_right_move_channel_f4c164a1)

        // The lambda reads adapter only when a row is toggled, which is after the lateinit field
        // has been assigned below.
        adapter = TvManageListAdapter(
            onToggle = { position -> adapter.toggle(position) },
            onFocus = { }
        )
        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter

        binding.btnSort.setOnClickListener { showSortDialog() }
        binding.btnMoveSelected.setOnClickListener { moveSelectedChannels() }
        binding.btnRemoveSelected.setOnClickListener { removeSelectedChannels() }
        binding.btnSelectAll.setOnClickListener { adapter.setAllEnabled(true) }
        binding.btnClearSelection.setOnClickListener { adapter.setAllEnabled(false) }
        binding.btnSave.setOnClickListener { saveOrder() }
        binding.btnClose.setOnClickListener { finish() }

        // Loading is asynchronous, so the list stays empty until the coroutine finishes.
        loadChannels()
    }

    private fun loadChannels() {
        lifecycleScope.launch {
            try {
                // With no stored credentials the screen closes without a message.
                val creds = AppPrefs.credsFlow(this@TvManageChannelsActivity).first() ?: run {
                    finish()
                    return@launch
                }
                val repo = ServiceLocator.getCatalogRepository(this@TvManageChannelsActivity, creds)
                // Custom rows follow the stored id order; ids the repository no longer returns are
                // dropped, so stored [5, 9, 3] with 9 missing shows rows 5 and 3.
                val baseChannels = if (customCategory) {
                    val category = TvCustomCategoryStore.find(this@TvManageChannelsActivity, categoryId)
                    val ids = category?.channelIds.orEmpty()
                    val map = repo.liveLiteByIds(ids)
                    ids.mapNotNull { id ->
                        map[id]?.let { (title, icon) ->
                            LibraryItem("LIVE:$id", ContentType.LIVE, id, title, icon)
                        }
                    }
                } else {
                    val channels = repo.liveChannels(categoryId)
                    val savedOrder = AppPrefs.tvChannelOrderFlow(this@TvManageChannelsActivity, categoryId).first().orEmpty()
                    applyOrder(channels, savedOrder)
                }

                // Snapshot taken before any user edit.
                defaultOrderIds = baseChannels.map { it.id }
                // Every row starts unselected.
                adapter.submit(baseChannels.map { ManageRow(it.id, it.title, enabled = false) })
                // Posted so the first row's view exists after layout; with an empty list the sort
                // button gets focus instead.
                binding.rv.post {
                    (binding.rv.findViewHolderForAdapterPosition(0)?.itemView ?: binding.btnSort).requestFocus()
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a load error.
                throw e
            } catch (t: Throwable) {
                DeltaToast.show(
                    this@TvManageChannelsActivity,
                    t.message ?: uiText(R.string.runtime_tv_channels_could_not_be_loaded),
                    isError = true
                )
                // After a failure focus goes to Close, the only useful action left.
                binding.btnClose.requestFocus()
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // True when the focused view is the RecyclerView or any view inside it.
        val listFocused = isViewInside(binding.rv, currentFocus)
        // Confirm toggles selection once per press, ignoring auto-repeat, and the up event is
        // consumed too so neither reaches the focused row view.
        if (listFocused && RemoteKey.isConfirm(event.keyCode)) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) adapter.toggleFocused()
                    return true
                }
                KeyEvent.ACTION_UP -> return true
            }
        }

        if (event.action == KeyEvent.ACTION_DOWN) {
            when {
                // Left and right call moveFocused with -1 and 1 instead of moving focus.
                RemoteKey.isLeft(event.keyCode) && listFocused -> {
                    adapter.moveFocused(-1)
                    return true
                }
                RemoteKey.isRight(event.keyCode) && listFocused -> {
                    adapter.moveFocused(1)
                    return true
                }
                // Down on the last row jumps to the sort button rather than leaving focus to the
                // default search.
                RemoteKey.isDown(event.keyCode) && listFocused && adapter.isFocusedLastRow() -> {
                    binding.btnSort.requestFocus()
                    return true
                }
                // Back closes the screen wherever focus is, without saving.
                RemoteKey.isBack(event.keyCode) -> {
                    finish()
                    return true
                }
            }
        }
        // All other keys, and list keys not handled above, keep default handling.
        return super.dispatchKeyEvent(event)
    }

    private fun showSortDialog() {
        // The index of each label is the which value handled below: 0 and 1 sort by title, 2
        // restores defaultOrderIds.
        val items = arrayOf(
            uiText(R.string.runtime_sort_a_z),
            uiText(R.string.runtime_sort_z_a),
            uiText(R.string.runtime_restore_order_from_screen_open)
        )
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_sort_tv_channels_554802d7))
            .setItems(items) { _, which ->
                when (which) {
                    0 -> adapter.sortByTitle(true)
                    1 -> adapter.sortByTitle(false)
                    else -> adapter.reorderByIds(defaultOrderIds)
                }
                // Sorting changes only the adapter, so the toast points to Save.
                DeltaToast.show(this, uiText(R.string.runtime_order_changed_select_save_order_8f4b0159), isError = false)
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun moveSelectedChannels() {
        // Selection is read once here to decide whether the dialog is worth showing.
        val selectedIds = adapter.selectedRows().map { it.id }
        if (selectedIds.isEmpty()) {
            DeltaToast.show(this, uiText(R.string.runtime_select_one_or_more_channels_first_f3e0f751), isError = false)
            return
        }

        // The current category is left out so channels cannot be moved onto themselves.
        val targets = TvCustomCategoryStore.list(this).filter { it.id != categoryId }
        // The create entry is appended last, so with two targets indices 0 and 1 move and index 2
        // creates.
        val labels = targets.map { "★ ${it.name}" } + uiText(R.string.runtime_new_category_with_plus)
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_move_value_selected_channel_s_26463ecf, selectedIds.size))
            .setItems(labels.toTypedArray()) { _, which ->
                if (which == targets.size) promptCreateTarget(selectedIds) else moveSelectionTo(targets[which])
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun moveSelectionTo(target: TvCustomCategory) {
        // Selection is read again when a target is chosen.
        val selectedIds = adapter.selectedRows().map { it.id }
        if (selectedIds.isEmpty()) return
        // From a custom category the store's move call is given both ids; from a provider category
        // channels are only added to the target.
        val moved = if (customCategory) {
            TvCustomCategoryStore.moveChannels(this, categoryId, target.id, selectedIds)
        } else {
            TvCustomCategoryStore.addChannels(this, target.id, selectedIds)
        }
        // On failure the list is left as it was.
        if (!moved) {
            DeltaToast.show(this, uiText(R.string.runtime_channels_could_not_be_moved_3fa896e6), isError = false)
            return
        }
        // Moved rows leave this custom list; provider rows stay and only lose their selection.
        if (customCategory) adapter.removeIds(selectedIds) else adapter.setAllEnabled(false)
        DeltaToast.show(this, uiText(R.string.runtime_value_value_channel_s_to_value_a7f07140, if (customCategory) uiText(R.string.runtime_moved) else uiText(R.string.runtime_added), selectedIds.size, target.name), isError = false)
    }

    private fun promptCreateTarget(selectedIds: List<Long>) {
        val input = EditText(this).apply {
            hint = uiText(R.string.runtime_new_category_name_af2e6b9d)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSingleLine(true)
        }
        // The positive button gets no listener here because a plain listener would close the
        // dialog even when validation fails.
        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_new_tv_category_9156976b))
            .setView(input)
            .setPositiveButton(uiText(R.string.runtime_create_and_move_e789cec7), null)
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .create()
        dialog.setOnShowListener {
            // Replaced after show so a blank name or a failed create keeps the dialog open with an
            // error on the field.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = input.text?.toString().orEmpty().trim()
                if (name.isBlank()) {
                    input.error = uiText(R.string.runtime_enter_a_category_name_dabe07f7)
                    return@setOnClickListener
                }
                // A throw from create is caught and its message shown on the input.
                val created = runCatching { TvCustomCategoryStore.create(this, name, selectedIds) }
                created.exceptionOrNull()?.let {
                    input.error = it.message ?: uiText(R.string.runtime_could_not_create_category)
                    return@setOnClickListener
                }
                val category = created.getOrThrow()

                // Channels leave a custom source only after the new category exists; if removal
                // fails they sit in both categories.
                if (customCategory) {
                    if (TvCustomCategoryStore.removeChannels(this, categoryId, selectedIds)) {
                        adapter.removeIds(selectedIds)
                    } else {
                        DeltaToast.show(this, uiText(R.string.runtime_category_was_created_but_channels_remain_in_b51d9ab7), isError = true)
                    }
                } else {
                    adapter.setAllEnabled(false)
                }

                // Runs in its own coroutine, so the dialog closes without waiting for the
                // whitelist update.
                enableCustomCategory(category.id)
                dialog.dismiss()
                DeltaToast.show(this, uiText(R.string.runtime_created_value_with_value_channel_s_cb8beada, category.name, selectedIds.size), isError = false)
            }
            input.requestFocus()
            // Forces the keyboard up for the focused name field.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        dialog.show()
    }

    private fun enableCustomCategory(categoryId: Long) {
        lifecycleScope.launch {
            try {
                // The whitelist is a comma-separated list of category ids.
                val current = AppPrefs.tvCategoryWhitelistFlow(this@TvManageChannelsActivity).first().trim()
                // A blank whitelist is left unchanged.
                if (current.isBlank()) return@launch
                val tokens = current.split(',')
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .toMutableList()
                val token = categoryId.toString()
                if (token !in tokens) {
                    // The id goes first, so "12, 7" plus new id 30 is stored as "30,12,7"; an id
                    // already present causes no write.
                    tokens.add(0, token)
                    AppPrefs.setTvCategoryWhitelist(
                        this@TvManageChannelsActivity,
                        tokens.joinToString(",")
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                DeltaToast.show(
                    this@TvManageChannelsActivity,
                    t.message ?: uiText(R.string.runtime_new_category_could_not_be_enabled),
                    isError = true
                )
            }
        }
    }

    private fun removeSelectedChannels() {
        // Provider categories cannot lose channels, only custom ones.
        if (!customCategory) {
            DeltaToast.show(this, uiText(R.string.runtime_channels_can_only_be_removed_from_a_6de87e33), isError = false)
            return
        }
        val selectedIds = adapter.selectedRows().map { it.id }
        if (selectedIds.isEmpty()) {
            DeltaToast.show(this, uiText(R.string.runtime_select_one_or_more_channels_first_f3e0f751), isError = false)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_remove_value_channel_s_fc470974, selectedIds.size))
            .setMessage(uiText(R.string.runtime_the_provider_channels_are_not_deleted_2cf2da05))
            .setPositiveButton(uiText(R.string.runtime_remove_e963907d)) { _, _ ->
                if (TvCustomCategoryStore.removeChannels(this, categoryId, selectedIds)) {
                    adapter.removeIds(selectedIds)
                    DeltaToast.show(this, uiText(R.string.runtime_removed_from_custom_category_9f180ceb), isError = false)
                } else {
                    DeltaToast.show(this, uiText(R.string.runtime_channels_could_not_be_removed_09a98660), isError = false)
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun saveOrder() {
        // Ids are captured before launching, so edits made while saving are not included.
        val ids = adapter.currentRows().map { it.id }
        lifecycleScope.launch {
            try {
                if (customCategory) {
                    if (!TvCustomCategoryStore.replaceChannels(this@TvManageChannelsActivity, categoryId, ids)) {
                        // A false result becomes an exception so the single catch below reports
                        // it.
                        throw IllegalStateException(uiText(R.string.runtime_custom_category_could_not_be_saved))
                    }
                } else {
                    // Provider order is stored per category id and read back by loadChannels
                    // through applyOrder.
                    AppPrefs.setTvChannelOrder(this@TvManageChannelsActivity, categoryId, ids)
                }
                DeltaToast.show(this@TvManageChannelsActivity, uiText(R.string.runtime_channel_order_saved_29243c95), isError = false)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                DeltaToast.show(
                    this@TvManageChannelsActivity,
                    t.message ?: uiText(R.string.runtime_channel_order_could_not_be_saved),
                    isError = true
                )
            }
        }
    }

    /**
     * Saved ids come first in their saved order, skipping ids no longer in base, then the
     * remaining base items keep their original order. Example: base [A1, B2, C3] with order [3, 9,
     * 1] gives [C3, A1, B2].
     */
    private fun applyOrder(base: List<LibraryItem>, orderIds: List<Long>): List<LibraryItem> {
        if (base.isEmpty()) return base
        if (orderIds.isEmpty()) return base
        val index = base.associateBy { it.id }
        val ordered = ArrayList<LibraryItem>(base.size)
        for (id in orderIds) index[id]?.let(ordered::add)
        val seen = orderIds.toHashSet()
        for (item in base) if (item.id !in seen) ordered.add(item)
        return ordered
    }

    private fun isViewInside(parent: View, child: View?): Boolean {
        var v = child
        while (v != null) {
            if (v === parent) return true
            // Walks up the view parents; a parent that is not a View ends the walk with false.
            v = v.parent as? View
        }
        return false
    }

    companion object {
        /**
         * Intent keys a caller sets when starting this screen.
         */
        const val EXTRA_CATEGORY_ID = "extra_category_id"
        const val EXTRA_CATEGORY_TITLE = "extra_category_title"
    }
}
