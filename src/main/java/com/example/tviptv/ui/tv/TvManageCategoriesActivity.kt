/*
 * Shows the live-TV categories from the catalog repository, together with locally stored custom
 * categories, as a list whose rows can be switched between shown and hidden, and saves the shown
 * ids as a comma-separated whitelist in AppPrefs. loadRows builds the rows from the repository,
 * TvCustomCategoryStore and the saved whitelist; the create, delete, toggle and select-all actions
 * then edit the adapter and the catsMap, customIds and defaultOrderIds fields together, and
 * persistSelection writes the result back. A short OK press on a row opens
 * TvManageChannelsActivity, and a held OK toggles the row. The list is reloaded on return from
 * that screen.
 */
package com.example.tviptv.ui.tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityTvManageCategoriesBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TvManageCategoriesActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityTvManageCategoriesBinding
    private lateinit var adapter: TvManageListAdapter

    /**
     * Maps each category id to its displayed title; custom titles carry a "★ " prefix that is
     * removed again before the title is shown in other dialogs or sent on.
     */
    var catsMap: Map<Long, String> = emptyMap()
        private set
    /**
     * Custom ids first, then provider ids in repository order; persistSelection compares the
     * enabled ids against this list to decide whether to store an empty whitelist.
     */
    private var defaultOrderIds: List<Long> = emptyList()
    private val customIds = HashSet<Long>()

    /**
     * Set when the channel editor is opened, so that onResume reloads the rows once after
     * returning from it.
     */
    private var reloadAfterChannelEditor = false
    /**
     * okKeyHeld records that OK went down over the list; longOkTriggered records that the
     * long-press runnable has already fired, so the matching key-up must not also open the
     * category.
     */
    private var okKeyHeld = false
    private var longOkTriggered = false
    private val keyHandler = Handler(Looper.getMainLooper())

    private val longOkAction = Runnable {
        // OK yana pastda turgan paytda avtomatik chekish/o‘chirish
        if (okKeyHeld) {
            longOkTriggered = true
            toggleFocusedCategory()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvManageCategoriesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The click callback resolves the position against the adapter's current rows, so a stale
        // position past the end is ignored rather than throwing.
        adapter = TvManageListAdapter(
            { position -> adapter.currentRows().getOrNull(position)?.let { openCategory(it) } },
            { _ -> }
        )
        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter

        binding.btnNewCategory.setOnClickListener { promptCreateCategory() }
        binding.btnDeleteCategory.setOnClickListener { confirmDeleteFocusedCategory() }
        binding.btnSave.setOnClickListener { saveAndToast() }
        binding.btnSelectAll.setOnClickListener { setAllCategoriesEnabled(true) }
        binding.btnDeselectAll.setOnClickListener { setAllCategoriesEnabled(false) }
        binding.btnClose.setOnClickListener { finish() }

        loadRows()
    }

    private fun loadRows() {
        // All of the loading runs in one coroutine tied to the activity lifecycle, so it is
        // cancelled if the activity is destroyed mid-load.
        lifecycleScope.launch {
            runCatching {
                val creds = AppPrefs.credsFlow(this@TvManageCategoriesActivity).first()
                // Without stored credentials there is no repository to query, so the screen closes
                // at once.
                if (creds == null) { finish(); return@launch }

                val repo = ServiceLocator.getCatalogRepository(this@TvManageCategoriesActivity, creds)
                // Ids that do not parse as a Long, or are zero or negative, are dropped; for
                // example "12" is kept, while "abc" and "-3" are skipped.
                val srcRaw = repo.listManageableCategories(CatalogType.LIVE)
                    .mapNotNull { category -> category.categoryId.toLongOrNull()?.takeIf { id -> id > 0L }?.let { id -> id to category.categoryName } }

                // Custom kategoriyalarni qo‘shish ——————————————————————————————
                val customs = TvCustomCategoryStore.list(this@TvManageCategoriesActivity)
                customIds.clear()
                customIds.addAll(customs.map { it.id })

                val customItems = customs.map { it.id to "★ ${it.name}" }
                // toMap keeps the last pair for a repeated key, so a custom entry wins over a
                // provider entry with the same id.
                catsMap = (srcRaw + customItems).toMap()
                // Custom lar doim tepada
                defaultOrderIds = customs.map { it.id } + srcRaw.map { it.first }

                val savedRaw = AppPrefs.tvCategoryWhitelistFlow(this@TvManageCategoriesActivity).first()
                // Blank, non-numeric and zero entries are skipped and repeats are removed; for
                // example " 5,5,,0,x,3" gives [5, 3].
                val saved = savedRaw.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it != 0L }.distinct()
                // An empty whitelist means every category is shown, which matches the empty string
                // persistSelection writes when all categories are enabled in default order.
                val selectedSet = if (saved.isEmpty()) catsMap.keys else saved.toSet()

                // selected order
                val selectedOrder = if (saved.isEmpty()) {
                    defaultOrderIds.filter { catsMap.containsKey(it) }
                } else {
                    val ordered = saved.filter { catsMap.containsKey(it) }
                    // Saved ids that are no longer in catsMap are dropped, and custom ids are
                    // moved ahead while each group keeps its saved order; for example saved [5, 9,
                    // 3] with 9 custom gives [9, 5, 3].
                    ordered.filter { customIds.contains(it) } + ordered.filter { !customIds.contains(it) }
                }

                val unselected = catsMap.keys.filter { it !in selectedSet }
                val unselectedCustom = unselected.filter { customIds.contains(it) }
                    .sortedBy { (catsMap[it] ?: "").lowercase() }
                val unselectedNonCustom = unselected.filter { !customIds.contains(it) }
                    .sortedBy { (catsMap[it] ?: "").lowercase() }

                // Rows are built in four groups: enabled customs in saved order, disabled customs
                // by title, enabled provider categories in saved order, then disabled provider
                // categories by title (case-insensitive).
                val out = ArrayList<ManageRow>(catsMap.size)
                selectedOrder.filter { customIds.contains(it) }.forEach { out.add(ManageRow(it, catsMap[it].orEmpty(), true, true)) }
                unselectedCustom.forEach { out.add(ManageRow(it, catsMap[it].orEmpty(), false, true)) }
                selectedOrder.filter { !customIds.contains(it) }.forEach { out.add(ManageRow(it, catsMap[it].orEmpty(), true, false)) }
                unselectedNonCustom.forEach { out.add(ManageRow(it, catsMap[it].orEmpty(), false, false)) }

                adapter.submit(out)

                // Birinchi elementga fokus
                binding.rv.post {
                    val vh = binding.rv.findViewHolderForAdapterPosition(0)
                    vh?.itemView?.requestFocus() ?: binding.rv.requestFocus()
                }
            }.onFailure {
                // Coroutine cancellation is rethrown so it is not reported to the user as a load
                // error.
                if (it is CancellationException) throw it
                DeltaToast.show(
                    this@TvManageCategoriesActivity,
                    it.message ?: uiText(this@TvManageCategoriesActivity, R.string.runtime_tv_categories_could_not_be_loaded),
                    true
                )
                binding.btnClose.requestFocus()
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Focus counts as inside the list when the focused view, or any of its ancestors, is the
        // RecyclerView.
        val rvFocused = isViewInside(binding.rv, currentFocus)
        val isOk = RemoteKey.isConfirm(event.keyCode)

        if (isOk && event.action == KeyEvent.ACTION_DOWN && rvFocused) {
            // Only the first key-down starts the long-press timer; auto-repeat key-downs are still
            // consumed so they reach no other handler while OK is held.
            if (event.repeatCount == 0 && !okKeyHeld) {
                okKeyHeld = true
                longOkTriggered = false
                keyHandler.postDelayed(longOkAction, ViewConfiguration.getLongPressTimeout().toLong())
            }
            return true
        }

        // Handled whenever the press began in the list, even if focus moved in between; if the
        // timer has not fired yet, this was a short press, so the focused category is opened
        // instead.
        if (isOk && event.action == KeyEvent.ACTION_UP && okKeyHeld) {
            keyHandler.removeCallbacks(longOkAction)
            val wasLong = longOkTriggered
            okKeyHeld = false
            if (!wasLong) adapter.focusedRow()?.let(::openCategory)
            longOkTriggered = false
            return true
        }

        if (event.action == KeyEvent.ACTION_DOWN) {
            if (RemoteKey.isLeft(event.keyCode) && rvFocused) { adapter.moveFocusedWithinGroup(-1); return true }
            if (RemoteKey.isRight(event.keyCode) && rvFocused) { adapter.moveFocusedWithinGroup(1); return true }

            // Down on the last row moves focus to the New Category button explicitly rather than
            // leaving the move to default focus search.
            if (RemoteKey.isDown(event.keyCode) && rvFocused && adapter.isFocusedLastRow()) {
                binding.btnNewCategory.requestFocus()
                return true
            }
            // Back closes the screen without saving; only toggles, create and delete have already
            // called persistSelection.
            if (RemoteKey.isBack(event.keyCode)) { finish(); return true }
        }

        return super.dispatchKeyEvent(event)
    }

    override fun onPause() {
        // Cancels a pending long-press and clears the held state, so the toggle cannot fire while
        // the screen is in the background and the next OK press starts fresh.
        keyHandler.removeCallbacks(longOkAction)
        okKeyHeld = false
        longOkTriggered = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (reloadAfterChannelEditor) { reloadAfterChannelEditor = false; loadRows() }
    }

    override fun onDestroy() {
        keyHandler.removeCallbacks(longOkAction)
        okKeyHeld = false
        super.onDestroy()
    }

    private fun openCategory(row: ManageRow) {
        // The flag is set before starting the editor so that onResume reloads the list on return.
        reloadAfterChannelEditor = true
        startActivity(
            Intent(this, TvManageChannelsActivity::class.java)
                .putExtra("extra_category_id", row.id)
                .putExtra(
                    "extra_category_title",
                    row.title.removePrefix("★ ").trim()
                )
        )
    }

    /**
     * Re-mo‘tda FOCUSED kategoriyani yoqish/o‘chirish (long OK).
     * Custom yoki default farq qilmaydi.
     */
    private fun toggleFocusedCategory() {
        val row = adapter.focusedRow() ?: return

        // A visible row cannot be hidden while it is the only selected row, which keeps at least
        // one category shown.
        if (row.enabled && adapter.selectedRows().size == 1) {
            DeltaToast.show(
                this,
                uiText(this, R.string.runtime_at_least_one_tv_category_must_remain_84dcdd4d),
                false
            )
            return
        }

        adapter.toggleFocused()
        val newState = if (row.enabled) {
            uiText(this, R.string.runtime_shown)
        } else {
            uiText(this, R.string.runtime_hidden_state)
        }
        DeltaToast.show(
            this,
            uiText(this, R.string.runtime_category_value_5fd6e41c, newState),
            false
        )
        // Saved without a toast; the change is already reported above.
        lifecycleScope.launch { persistSelection(showToast = false) }
    }

    // --------------------------- Create custom category ---------------------------
    private fun promptCreateCategory() {
        val input = EditText(this).apply {
            hint = uiText(this@TvManageCategoriesActivity, R.string.runtime_example_my_sports_8f27440a)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSingleLine(true)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText(this, R.string.runtime_new_tv_category_9156976b))
            .setMessage(uiText(this, R.string.runtime_enter_a_name_then_open_a_provider_b74e0725))
            .setView(input)
            .setPositiveButton(uiText(this, R.string.runtime_create_6e157c5d), null)
            .setNegativeButton(uiText(this, R.string.runtime_cancel_77dfd213), null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = (input.text?.toString() ?: "").trim()
                if (name.isBlank()) {
                    input.error = uiText(this, R.string.runtime_enter_a_category_name_dabe07f7); return@setOnClickListener
                }
                runCatching { TvCustomCategoryStore.create(this, name) }
                    .onSuccess { c ->
                        customIds.add(c.id)
                        catsMap = catsMap + (c.id to "★ ${c.name}")
                        // The new id goes first in the default order, and distinct stops it from
                        // appearing twice.
                        defaultOrderIds = (listOf(c.id) + defaultOrderIds).distinct()
                        // The new category is added to the list already enabled and marked custom,
                        // matching the whitelist saved on the next line.
                        adapter.prepend(ManageRow(id = c.id, title = "★ ${c.name}", enabled = true, custom = true))
                        lifecycleScope.launch { persistSelection(showToast = false) }
                        dialog.dismiss()
                        DeltaToast.show(
                            this,
                            uiText(this, R.string.runtime_category_created_open_a_tv_category_and_ad593d00),
                            true
                        )
                    }
                    .onFailure {
                        // A failure from the store is shown on the input field and the dialog
                        // stays open so the name can be changed.
                        input.error = it.message
                            ?: uiText(this, R.string.runtime_could_not_create_category)
                    }
            }
            input.requestFocus()
            // Asks for the soft keyboard to stay visible, since the dialog needs text input.
            dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        dialog.show()
    }

    private fun confirmDeleteFocusedCategory() {
        val row = adapter.focusedRow() ?: return
        // Only rows that are flagged custom and still present in customIds can be deleted; all
        // other rows are provider categories.
        if (!row.custom || !customIds.contains(row.id)) {
            DeltaToast.show(
                this,
                uiText(this, R.string.runtime_provider_categories_cannot_be_deleted_9cb0175e),
                false
            )
            return
        }
        AlertDialog.Builder(this)
            .setTitle(
                uiText(
                    this,
                    R.string.runtime_delete_value_137cdc2d,
                    row.title.removePrefix("★ ")
                )
            )
            .setMessage(uiText(this, R.string.runtime_the_provider_channels_are_not_deleted_only_284744d4))
            .setPositiveButton(uiText(this, R.string.runtime_delete_f6fdbe48)) { _, _ ->
                val ok = TvCustomCategoryStore.delete(this, row.id)
                if (!ok) {
                    DeltaToast.show(
                        this,
                        uiText(this, R.string.runtime_custom_category_could_not_be_deleted_28b4f64f),
                        false
                    )
                    return@setPositiveButton
                }
                // The in-memory id set, title map, default order and adapter are all updated only
                // after the store reports success, so they stay consistent with it.
                customIds.remove(row.id)
                catsMap = catsMap.filterKeys { it != row.id }
                defaultOrderIds = defaultOrderIds.filterNot { it == row.id }
                adapter.removeIds(listOf(row.id))
                lifecycleScope.launch { persistSelection(showToast = false) }
                DeltaToast.show(
                    this,
                    uiText(this, R.string.runtime_custom_category_deleted_f3f6a334),
                    false
                )
                // Fokusni saqlash
                binding.rv.post {
                    val idx = adapter.focusedPosition()
                    val vh = binding.rv.findViewHolderForAdapterPosition(idx)
                    vh?.itemView?.requestFocus() ?: binding.btnNewCategory.requestFocus()
                }
            }
            .setNegativeButton(uiText(this, R.string.runtime_cancel_77dfd213), null)
            .show()
    }

    private fun saveAndToast() {
        lifecycleScope.launch { persistSelection(showToast = true) }
    }

    suspend fun persistSelection(showToast: Boolean): Boolean {
        return runCatching {
            // Ids are taken in the current row order, so the saved whitelist follows what the list
            // shows.
            val enabledIds = adapter.currentRows().filter { it.enabled }.map { it.id }
            // An empty selection is never saved; it returns false and leaves the stored whitelist
            // unchanged.
            if (enabledIds.isEmpty()) {
                if (showToast) DeltaToast.show(
                    this,
                    uiText(this, R.string.runtime_select_at_least_one_category_a4367076),
                    false
                )
                return@runCatching false
            }

            val defaultVisible = defaultOrderIds.filter { catsMap.containsKey(it) }
            // An empty string is stored only when every category is enabled and in exactly the
            // default order; for example defaultOrderIds [7, 1, 2] with rows [7, 1, 2] all enabled
            // stores "", while [7, 2] stores "7,2".
            val allSelected = enabledIds.size == catsMap.size && enabledIds == defaultVisible
            val encoded = if (allSelected) "" else enabledIds.joinToString(",")

            AppPrefs.setTvCategoryWhitelist(this, encoded)
            if (showToast) DeltaToast.show(
                this,
                uiText(this, R.string.runtime_tv_categories_saved_08391862),
                false
            )
            true
        }.getOrElse {
            // Cancellation is rethrown so the coroutine ends normally; any other error is shown as
            // a toast and yields false.
            if (it is CancellationException) throw it
            DeltaToast.show(
                this,
                it.message ?: uiText(this, R.string.runtime_tv_categories_could_not_be_saved_8369f99f),
                true
            )
            false
        }
    }

    private fun setAllCategoriesEnabled(enabled: Boolean) {
        // This only changes the rows in the adapter; it is saved when Save or one of the other
        // actions calls persistSelection.
        adapter.setAllEnabled(enabled)
        DeltaToast.show(
            this,
            if (enabled) {
                uiText(this, R.string.runtime_all_categories_selected_2b5bd56d)
            } else {
                uiText(this, R.string.runtime_all_categories_deselected_5677eddf)
            },
            false
        )
    }

    /**
     * Walks up the parent chain from child and stops at the first ancestor that is not a View; a
     * null child returns false.
     */
    private fun isViewInside(parent: View, child: View?): Boolean {
        var v = child
        while (v != null) {
            if (v == parent) return true
            v = v.parent as? View
        }
        return false
    }
}
