/*
 * Lets the user choose and order which provider movie or series categories are used, and stores
 * the choice as a comma-separated id whitelist in preferences. onCreate reads the catalog type and
 * setup flag from the intent, wires the buttons and calls loadRows. loadRows fetches categories
 * through the repository, merges them with the saved whitelist and fills the adapter.
 * dispatchKeyEvent turns remote keys into toggle, move and focus actions on that adapter.
 * saveAndContinue reads the rows back, writes the whitelist and starts sync work;
 * finishAfterSetupIfNeeded then closes, chains to the series step, or opens HomeActivity.
 */
package com.example.tviptv.ui.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityTvManageCategoriesBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.navigation.RemoteKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Film/Dizi kategori seçim ekranı.
 *
 * İlk kurulum akışında HomeActivity'e gitmeden önce açılır. OK kategoriyi açıp kapatır,
 * Sol/Sağ sıralamayı değiştirir, kaydet sonrası uygun ekrana döndürür.
 *
 * Intent extra'ları:
 *   [EXTRA_TYPE] = "MOVIE" | "SERIES"
 *   [EXTRA_SETUP_MODE] = true ise kaydet sonrası film adımında dizi kategorilerine,
 *   dizi adımında HomeActivity'e geçilir (ilk kurulum akışı)
 */
class ManageMediaCategoriesActivity : ResponsiveTvActivity() {

    /**
     * Keys read in onCreate and reused when finishAfterSetupIfNeeded starts the series step, so
     * both sides must use these same constants.
     */
    companion object {
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_SETUP_MODE = "extra_setup_mode"
    }

    /**
     * Both are assigned in onCreate; the click listeners and key handling touch them, so they must
     * not run before setContentView.
     */
    private lateinit var binding: ActivityTvManageCategoriesBinding
    private lateinit var adapter: TvManageListAdapter

    /**
     * Overwritten in onCreate; it decides which whitelist preference is read in loadRows and
     * written in saveAndContinue.
     */
    private var type: CatalogType = CatalogType.MOVIE
    private var setupMode: Boolean = false
    /**
     * Maps positive numeric category ids to names; empty until loadRows succeeds, so a save before
     * loading finds no usable categories. With a duplicate id, associate keeps the last name.
     */
    private var catsMap: Map<Long, String> = emptyMap()
    // Sunucunun döndürdüğü orijinal kategori ID sıralaması; varsayılan seçimin
    // tespitinde ve seçim boşken yedek olarak kullanılır.
    private var serverOrderIds: List<Long> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvManageCategoriesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // valueOf throws on an empty or unknown name, and runCatching turns that into null. Any
        // result other than MOVIE or SERIES falls back to MOVIE, so "SERIES" gives SERIES while a
        // missing extra or "LIVE" gives MOVIE.
        type = runCatching {
            CatalogType.valueOf(intent.getStringExtra(EXTRA_TYPE) ?: "")
        }.getOrNull().let { parsed ->
            when (parsed) {
                CatalogType.MOVIE, CatalogType.SERIES -> parsed
                else -> CatalogType.MOVIE
            }
        }
        setupMode = intent.getBooleanExtra(EXTRA_SETUP_MODE, false)

        val title = uiText(this, if (type == CatalogType.MOVIE) R.string.runtime_movie_categories else R.string.runtime_series_categories)
        // In setup mode the type title is wrapped in the first-setup string, so the user can tell
        // the setup step from a normal edit.
        binding.tvTitle.text = if (setupMode) uiText(this, R.string.runtime_first_setup_value, title) else title
        binding.tvHelp.text = uiText(this, R.string.runtime_ok_toggle_left_right_reorder_save_local_8d7ca484)

        // The click callback refers to adapter itself; this works because the lambda only runs
        // later, after the assignment has finished.
        adapter = TvManageListAdapter(
            { position ->
                adapter.toggle(position)
            },
            { _ -> }
        )

        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = adapter

        binding.btnSave.setOnClickListener { saveAndContinue() }
        binding.btnSelectAll.setOnClickListener { setAllCategoriesEnabled(true) }
        binding.btnDeselectAll.setOnClickListener { setAllCategoriesEnabled(false) }
        // In setup mode Close means "use everything": it enables every row and saves, so the setup
        // flow still moves on. Outside setup it closes without saving.
        if (setupMode) {
            binding.btnClose.text = uiText(this, R.string.runtime_use_all_d81b6af5)
        }
        binding.btnClose.setOnClickListener {
            if (setupMode) {
                adapter.setAllEnabled(true)
                saveAndContinue()
            } else {
                finish()
            }
        }

        loadRows()
    }

    private fun loadRows() {
        lifecycleScope.launch {
            try {
                // Credentials are read once; with none there is no repository to ask, so the
                // screen closes.
                val creds = com.example.tviptv.AppPrefs.credsFlow(this@ManageMediaCategoriesActivity).first()
                if (creds == null) {
                    finish(); return@launch
                }
                val repo = ServiceLocator.getCatalogRepository(this@ManageMediaCategoriesActivity, creds)
                val cats = repo.listManageableCategories(type)
                // Only ids that parse as numbers above zero are kept, in server order. catsMap
                // applies the same rule, so non-numeric or non-positive ids never show up.
                val ids = cats.mapNotNull { it.categoryId.toLongOrNull()?.takeIf { v -> v > 0L } }
                serverOrderIds = ids
                catsMap = cats.associate { (it.categoryId.toLongOrNull() ?: 0L) to it.categoryName }
                    .filterKeys { it > 0L }

                val whitelistCsv = com.example.tviptv.AppPrefs.let { prefs ->
                    when (type) {
                        CatalogType.MOVIE -> prefs.movieCategoryWhitelistFlow(this@ManageMediaCategoriesActivity).first()
                        CatalogType.SERIES -> prefs.seriesCategoryWhitelistFlow(this@ManageMediaCategoriesActivity).first()
                        else -> ""
                    }
                }
                // Blank and non-numeric segments are dropped, so "12, x,,7" gives [12, 7].
                val whitelistIds = whitelistCsv.trim()
                    .split(',')
                    .mapNotNull { it.trim().toLongOrNull() }
                    .filter { it > 0L }
                // Saved ids the provider no longer offers are dropped, while the saved order is
                // kept.
                val existingWhitelist = whitelistIds.filter { catsMap.containsKey(it) }

                // When no saved id survives, or nothing was saved, every category counts as
                // enabled and keeps the server order.
                val whitelistSet = if (existingWhitelist.isEmpty()) {
                    catsMap.keys
                } else {
                    existingWhitelist.toSet()
                }
                val orderedWhitelist = if (existingWhitelist.isEmpty()) {
                    serverOrderIds.filter(catsMap::containsKey)
                } else {
                    existingWhitelist
                }
                // Every other category is shown disabled, sorted by name case-insensitively with
                // Locale.ROOT, so the sort does not depend on the device language.
                val unchecked = catsMap.keys
                    .filterNot(whitelistSet::contains)
                    .sortedBy { (catsMap[it] ?: "").lowercase(java.util.Locale.ROOT) }

                // Example: server ids [3, 1, 2] and saved "2,9" give existing [2], so row 2 comes
                // first and enabled, then 1 and 3 disabled and ordered by name.
                val rows = orderedWhitelist.map {
                    ManageRow(id = it, title = catsMap[it] ?: "", enabled = true)
                } + unchecked.map { ManageRow(id = it, title = catsMap[it] ?: "", enabled = false) }

                adapter.submit(rows)

                // Liste dolduktan sonra ilk satıra (yoksa listenin kendisine) focus ver.
                binding.rv.post {
                    val firstHolder = binding.rv.findViewHolderForAdapterPosition(0)
                    (firstHolder?.itemView ?: binding.rv).requestFocus()
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (t: Throwable) {
                com.example.tviptv.ui.util.DeltaToast.show(
                    this@ManageMediaCategoriesActivity,
                    t.message ?: uiText(this@ManageMediaCategoriesActivity, R.string.runtime_provider_categories_could_not_be_loaded),
                    isError = true
                )
                // Hata durumunda Kapat butonuna focus al (kullanıcı dışarı çıkabilsin).
                binding.btnClose.requestFocus()
            }
        }
    }

    // Kumanda tuşları:
    //   - OK/ENTER → focused satırı toggle (rv içindeyse)
    //   - Sol/Sağ → focused satırı taşı (rv içindeyse)
    //   - Aşağı → son satırdaysa Save butonuna, değilse default focus move
    //   - Geri → finish()
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val focused = currentFocus
        // True when focus is the RecyclerView or any view inside it, so the list shortcuts below
        // only act while the user is in the list.
        val rvIsFocused = binding.rv.let { isViewInside(it, focused) }
        // OK / Enter — list içindeki focused satırı toggle
        if (RemoteKey.isConfirm(event.keyCode) && rvIsFocused) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Toggling only on the first ACTION_DOWN stops a held OK key from flipping the
                    // row again and again. Both down and up are consumed, so neither reaches the
                    // row's own key handling.
                    if (event.repeatCount == 0) adapter.toggleFocused()
                    return true
                }
                KeyEvent.ACTION_UP -> return true
            }
        }
        // The remaining shortcuts act only on key down; other actions go to the default dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        when {
            // Sol/Sağ — focused satırı taşı (drag benzeri reorder)
            RemoteKey.isLeft(event.keyCode) && rvIsFocused -> {
                // The focused row moves one step back (Left) or forward (Right) in the list. The
                // result counts because saveAndContinue keeps the row order.
                adapter.moveFocused(-1); return true
            }
            RemoteKey.isRight(event.keyCode) && rvIsFocused -> {
                adapter.moveFocused(+1); return true
            }
            // Aşağı — list içinde son satırdaysa Save butonuna düş
            RemoteKey.isDown(event.keyCode) && rvIsFocused && adapter.isFocusedLastRow() -> {
                binding.btnSave.requestFocus(); return true
            }
            // Geri — finish
            RemoteKey.isBack(event.keyCode) -> { finish(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    /** child, parent'ın kendisi ya da alt görünümü mü (üst zinciri yürüyerek). */
    private fun isViewInside(parent: View, child: View?): Boolean {
        if (child == null) return false
        var v: View? = child
        while (v != null) {
            if (v === parent) return true
            // At the top of the hierarchy the parent is not a View, so the safe cast gives null
            // and the loop ends.
            v = v.parent as? View
        }
        return false
    }

    private fun setAllCategoriesEnabled(enabled: Boolean) {
        // Changes only the adapter rows; nothing is stored until Save.
        adapter.setAllEnabled(enabled)
        com.example.tviptv.ui.util.DeltaToast.show(
            this,
            if (enabled) uiText(this, R.string.runtime_all_categories_selected_2b5bd56d) else uiText(this, R.string.runtime_all_categories_deselected_5677eddf),
            isError = false
        )
    }

    private fun saveAndContinue() {
        lifecycleScope.launch {
            try {
                // Enabled rows in their current displayed order, which becomes the saved whitelist
                // order.
                val items = adapter.currentRows().filter { it.enabled }
                val itemIds = items.map { it.id }
                // With nothing enabled it falls back to every known category in server order. The
                // list is empty only when the provider offered no usable category.
                val csv = itemIds.ifEmpty { serverOrderIds.filter(catsMap::containsKey) }
                if (csv.isEmpty()) {
                    com.example.tviptv.ui.util.DeltaToast.show(
                        this@ManageMediaCategoriesActivity,
                        uiText(this@ManageMediaCategoriesActivity, R.string.runtime_no_usable_categories_found_from_provider_a3505098),
                        isError = false
                    )
                    return@launch
                }

                // Disabling Save while the coroutine runs blocks a second save from starting.
                binding.btnSave.isEnabled = false
                binding.btnSave.text = uiText(this@ManageMediaCategoriesActivity, R.string.runtime_saving_56a2285c)

                // Tamamen standart kullanım (tüm kategoriler + hiçbir sıralama
                // değişikliği) için whitelist'i boş bırak; provider varsayılan sıralaması
                // korunur.
                val isDefaultSelection =
                    csv.size == catsMap.size && csv == serverOrderIds

                val effectiveCsv = if (isDefaultSelection) "" else csv.joinToString(",")

                // 1) Provider creds lazım (refresh için)
                val creds = com.example.tviptv.AppPrefs.credsFlow(this@ManageMediaCategoriesActivity).first()

                // 2) Whitelist'i diske kaydet
                when (type) {
                    CatalogType.MOVIE -> com.example.tviptv.AppPrefs.setMovieCategoryWhitelist(this@ManageMediaCategoriesActivity, effectiveCsv)
                    CatalogType.SERIES -> com.example.tviptv.AppPrefs.setSeriesCategoryWhitelist(this@ManageMediaCategoriesActivity, effectiveCsv)
                    else -> {}
                }

                // 3) Creds varsa provider bootstrap ve metadata warmup doğrudan başlatılır.
                if (creds != null) {
                    val periodLabel = uiText(
                        this@ManageMediaCategoriesActivity,
                        if (type == CatalogType.MOVIE) R.string.runtime_movies_label else R.string.runtime_series_label
                    )
                    binding.tvHelp.text = uiText(
                        this@ManageMediaCategoriesActivity,
                        R.string.runtime_value_categories_saved_provider_catalog_refresh_contin_1c59e046,
                        periodLabel
                    )
                    // The provider bootstrap runs without force, then the metadata warmup, in that
                    // order.
                    com.example.tviptv.sync.SyncScheduler.runProviderBootstrap(
                        this@ManageMediaCategoriesActivity, force = false
                    )
                    com.example.tviptv.sync.SyncScheduler.runMetadataWarmup(
                        this@ManageMediaCategoriesActivity
                    )
                }

                com.example.tviptv.ui.util.DeltaToast.show(
                    this@ManageMediaCategoriesActivity,
                    uiText(this@ManageMediaCategoriesActivity, R.string.runtime_saved_the_catalog_is_refreshing_in_the_791aede1),
                    isError = false
                )

                // The button is restored before leaving, so it is usable again if this activity
                // stays open.
                binding.btnSave.isEnabled = true
                binding.btnSave.text = uiText(this@ManageMediaCategoriesActivity, R.string.runtime_save_efc007a3)

                finishAfterSetupIfNeeded()
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (t: Throwable) {
                binding.btnSave.isEnabled = true
                binding.btnSave.text = uiText(this@ManageMediaCategoriesActivity, R.string.runtime_save_efc007a3)
                com.example.tviptv.ui.util.DeltaToast.show(
                    this@ManageMediaCategoriesActivity,
                    t.message ?: uiText(this@ManageMediaCategoriesActivity, R.string.runtime_categories_could_not_be_saved),
                    isError = true
                )
                binding.btnSave.requestFocus()
            }
        }
    }

    /**
     * Outside setup mode saving simply closes. The movie setup step hands over to the series step,
     * and the series step ends setup and opens Home.
     */
    private fun finishAfterSetupIfNeeded() {
        if (!setupMode) {
            finish()
            return
        }

        lifecycleScope.launch {
            try {
                if (type == CatalogType.MOVIE) {
                    // A new instance of this screen opens for series in setup mode, and this one
                    // finishes so Back does not return to the movie step.
                    startActivity(
                        Intent(this@ManageMediaCategoriesActivity, ManageMediaCategoriesActivity::class.java)
                            .putExtra(EXTRA_TYPE, CatalogType.SERIES.name)
                            .putExtra(EXTRA_SETUP_MODE, true)
                    )
                    finish()
                    return@launch
                }

                // The setup-done flag is set only at the series step, before Home opens.
                com.example.tviptv.AppPrefs.setMediaCategorySetupDone(this@ManageMediaCategoriesActivity, true)
                val creds = com.example.tviptv.AppPrefs.credsFlow(this@ManageMediaCategoriesActivity).first()
                if (creds != null) {
                    binding.tvHelp.text = uiText(
                        this@ManageMediaCategoriesActivity,
                        R.string.runtime_opening_app_metadata_will_load_through_tmdb_a294d87b
                    )
                    // With credentials, the post-default catalog warmup starts and then the
                    // metadata warmup, as saveAndContinue does.
                    com.example.tviptv.sync.SyncScheduler.runPostDefaultCatalogWarmup(
                        context = this@ManageMediaCategoriesActivity,
                    )
                    com.example.tviptv.sync.SyncScheduler.runMetadataWarmup(this@ManageMediaCategoriesActivity)
                }

                // NEW_TASK together with CLEAR_TASK clears the back stack, so Back from Home
                // cannot return to the setup screens.
                startActivity(
                    Intent(this@ManageMediaCategoriesActivity, HomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (t: Throwable) {
                com.example.tviptv.ui.util.DeltaToast.show(
                    this@ManageMediaCategoriesActivity,
                    t.message ?: uiText(this@ManageMediaCategoriesActivity, R.string.runtime_home_could_not_be_opened),
                    isError = true
                )
                // On failure Close gets focus; in setup mode pressing it re-enables every row and
                // runs the save again.
                binding.btnClose.requestFocus()
            }
        }
    }
}
