package com.example.tviptv.ui.screens

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.TvDisplayStyle
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.navigation.TvGuideNavigationPolicy
import com.example.tviptv.ui.tv.TvCustomCategoryStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.xtream.Category
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TvFragment : BaseTwoPaneFragment() {

    companion object

    private val leftAdapter = CategoryAdapter()
    private val rightAdapter = TvChannelAdapter()
    private var leftItems: List<LeftPaneItem> = emptyList()
    private var showEpg = false
    private var showLogo = true
    private var compact = false
    private var fontScale = 100
    private var epgShiftMinutes = 0
    private var verticalDetailMode = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvSectionHeading.text = uiText(this, R.string.runtime_tv_56ab49a5)
        binding.sectionTopBar.visibility = View.GONE
        val ctx = requireContext()
        val appearance = AppearanceStore.currentNow(ctx)
        // Vertical detail mode applies only when the exact XML design is not in use.
        verticalDetailMode = !appearance.usesExactXmlDesign() &&
            appearance.tvDisplayStyle == TvDisplayStyle.VERTICAL_LIST
        configureTvGuideUi()
        if (!appearance.usesExactXmlDesign()) {
            leftAdapter.setDisplayOptions(appearance.tvCategoryTextSp, appearance.tvCategoryRowHeightDp)
            rightAdapter.setAppearanceOptions(
                appearance.tvChannelTextSp,
                appearance.tvChannelRowHeightDp,
                appearance.tvEpgWidthPercent,
            )
        }
        if (verticalDetailMode) {
            configureVerticalWorkspace(
                categoryHeading = getString(R.string.appearance_categories_heading),
                contentHeading = getString(R.string.appearance_channels_heading),
                categoryWidthDp = appearance.tvCategoryWidthDp,
                contentWidthDp = appearance.tvListWidthDp,
                detailWidthDp = appearance.tvDetailWidthDp,
            )
            val screenHeightDp = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            binding.detailArtworkFrame.layoutParams = binding.detailArtworkFrame.layoutParams.apply {
                // The artwork takes 28% of the screen height, clamped to 112..196 dp. For example,
                // 720 dp gives 201, clamped to 196, and 360 dp gives 100, raised to 112.
                height = dp((screenHeightDp * 0.28f).toInt().coerceIn(112, 196))
            }
            binding.detailPoster.layoutParams = binding.detailPoster.layoutParams.apply {
                width = dp(138)
                height = dp(96)
            }
            binding.detailPoster.scaleType = ImageView.ScaleType.FIT_CENTER
            configureDetailActionNavigation { restoreChannelFocus() }
        }
        (activity as? HomeActivity)?.setMainMenuCollapsed(true, animate = false)
        binding.tvCategoryShell.visibility = View.VISIBLE

        binding.rvLeft.adapter = leftAdapter
        binding.rvLeft.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when {
                // Left is consumed only if the home screen actually reveals its menu. Otherwise it
                // falls through to default handling.
                RemoteKey.isLeft(keyCode) ->
                    (activity as? HomeActivity)?.revealMainMenuForDirectionalKey(keyCode) == true
                // Returning the moveFocus result lets an unhandled move at a list edge fall
                // through.
                RemoteKey.isUp(keyCode) -> leftAdapter.moveFocus(binding.rvLeft, -1)
                RemoteKey.isDown(keyCode) -> leftAdapter.moveFocus(binding.rvLeft, +1)
                else -> false
            }
        }

        binding.rvRight.layoutManager = LinearLayoutManager(requireContext())
        binding.rvRight.adapter = rightAdapter
        // Keep guide focus anchored when the rows are laid out again.
        binding.rvRight.setPreserveFocusAfterLayout(true)
        showContentState()
        binding.tvChannelListHeader.text = uiText(this, R.string.runtime_loading_tv_groups_b684ae02)

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val home = activity as? HomeActivity
                if (home?.isMainMenuCollapsed() == true) {
                    // In the vertical layout, Back from the detail panel returns to the channel
                    // list before any guide back action runs.
                    if (verticalDetailMode && binding.detailPanel.findFocus() != null) {
                        restoreChannelFocus()
                    } else {
                        // Any focus outside the channel list, including none, is treated as the
                        // category pane.
                        val zone = if (binding.rvRight.findFocus() != null) {
                            TvGuideNavigationPolicy.Zone.CHANNELS
                        } else {
                            TvGuideNavigationPolicy.Zone.CATEGORIES
                        }
                        handleGuideAction(TvGuideNavigationPolicy.backAction(zone))
                    }
                } else {
                    // Disable this callback before re-dispatching so the dispatcher skips it and
                    // passes Back to the next handler instead of recursing here. The finally block
                    // re-enables it even if that handler throws.
                    isEnabled = false
                    try {
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    } finally {
                        isEnabled = true
                    }
                }
            }
        })

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Preferences are read once per view creation, so later changes apply only after
                // the view is rebuilt. They must be read before the channel adapter is configured.
                showEpg = AppPrefs.tvShowEpgFlow(ctx).first()
                showLogo = AppPrefs.tvShowLogoFlow(ctx).first()
                compact = AppPrefs.tvCompactFlow(ctx).first()
                fontScale = AppPrefs.tvFontScaleFlow(ctx).first().toInt()
                epgShiftMinutes = AppPrefs.epgTimeShiftMinutesFlow(ctx).first().toInt()
                rightAdapter.setUiOptions(showLogo, showEpg, compact, fontScale)

                val creds = AppPrefs.credsFlow(ctx).first()
                // Without credentials no repository is built, and the error state's callback does
                // nothing.
                if (creds == null) {
                    showErrorState(uiText(this@TvFragment, R.string.runtime_sign_in_to_load_tv_channels)) {
                    }
                    return@launch
                }
                val repo = ServiceLocator.getCatalogRepository(ctx, creds)
                val categoriesResult = runCatching { repo.listCategories(CatalogType.LIVE) }
                // A failed category load shows its own message with a retry that rebuilds the view
                // content.
                categoriesResult.exceptionOrNull()?.let { error ->
                    showErrorState(error.message ?: uiText(this@TvFragment, R.string.runtime_tv_categories_could_not_be_loaded_period)) { recreateViewContent() }
                    return@launch
                }
                val cats = categoriesResult.getOrThrow()
                // Prepend user-created custom categories
                val custom = TvCustomCategoryStore.list(ctx)
                    .map { Category(it.id.toString(), "★ ${it.name}") }
                // Custom categories are prepended, so with an empty whitelist they lead the list.
                val baseCats = custom + cats
                val whitelistRaw = AppPrefs.tvCategoryWhitelistFlow(ctx).first().trim()
                val orderedCats = if (whitelistRaw.isBlank()) {
                    baseCats
                } else {
                    val allow = whitelistRaw.split(',').map { it.trim() }.filter { it.isNotBlank() }
                    val byId = baseCats.associateBy { it.categoryId }
                    // Whitelist order, custom categories first
                    val picked = allow.mapNotNull { byId[it] }
                    // Only whitelisted ids that match a loaded category are kept, in whitelist
                    // order. Custom ids are then moved ahead of provider ids.
                    picked.filter { it.categoryId.toLongOrNull()?.let { id -> TvCustomCategoryStore.isCustomId(id) } == true } +
                        picked.filterNot { it.categoryId.toLongOrNull()?.let { id -> TvCustomCategoryStore.isCustomId(id) } == true }
                }

                // Skip non-numeric and zero ids; mark locked categories
                val visibleCategories = orderedCats
                    .mapNotNull { c ->
                        val catId = c.categoryId.toLongOrNull()
                        if (catId == null || catId == 0L) return@mapNotNull null
                        // Only positive ids are checked against the profile lock, so non-positive
                        // ids are never shown as locked.
                        val isLocked = catId > 0L && ProfilesStore.isCategoryLocked(
                            ctx, ProfilesStore.LockedType.LIVE, catId)
                        val lockedLabel = if (isLocked) "🔒 ${c.categoryName}" else c.categoryName
                        LeftPaneItem(catId.toString(), lockedLabel, LeftPaneItem.Kind.CATEGORY)
                    }

                // The final order is custom categories, then the fixed built-in entries, then
                // provider categories. This holds whatever order the whitelist produced.
                val built = mutableListOf<LeftPaneItem>()
                // Custom categories appear first
                built.addAll(visibleCategories.filter { it.id.toLongOrNull()?.let { id -> TvCustomCategoryStore.isCustomId(id) } == true })
                // Built-ins
                built.add(LeftPaneItem("builtin:last", uiText(this@TvFragment, R.string.runtime_last_channel), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:recent", uiText(this@TvFragment, R.string.runtime_recently_watched), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:favorites", uiText(this@TvFragment, R.string.runtime_favorites_label), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:pinned", uiText(this@TvFragment, R.string.runtime_pinned_channels), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:hidden", uiText(this@TvFragment, R.string.runtime_hidden_channels), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:top", uiText(this@TvFragment, R.string.runtime_top_channels), LeftPaneItem.Kind.BUILTIN))
                // Provider categories last (excluding any custom that already rendered above)
                built.addAll(visibleCategories.filterNot { it.id.toLongOrNull()?.let { id -> TvCustomCategoryStore.isCustomId(id) } == true })
                leftItems = built
                leftAdapter.submit(leftItems)

                if (leftItems.isEmpty()) {
                    showEmptyState(
                        title = uiText(this@TvFragment, R.string.runtime_no_tv_categories),
                        message = uiText(this@TvFragment, R.string.runtime_refresh_catalog_or_check_provider_account),
                    ) { recreateViewContent() }
                } else {
                    showContentState()
                    binding.tvChannelListHeader.text = uiText(this@TvFragment, R.string.runtime_choose_a_category_press_ok_to_open_0789ef22)
                }

                // Restore last selected category id
                val lastCat = TvFocusMemory.read(ctx, "tv_guide").sectionId
                    .ifBlank { AppPrefs.lastTvCategoryFlow(ctx).first().trim() }
                // Auto-select only when the main menu is collapsed, so focus is not taken from an
                // open menu.
                if ((activity as? HomeActivity)?.isMainMenuCollapsed() == true) {
                    // Fall back from the remembered id to the first real category, then to any
                    // item at all.
                    val preferred = leftItems.firstOrNull { it.id == lastCat }
                        ?: leftItems.firstOrNull { it.kind == LeftPaneItem.Kind.CATEGORY }
                        ?: leftItems.firstOrNull()
                    preferred?.let {
                        focusLeftCategory(it.id)
                        onLeftSelected(it)
                    }
                }
            } catch (task: CancellationException) {
                throw task
            } catch (error: Throwable) {
                Log.e("TvFragment", "TV guide initialization failed", error)
                // The view may be gone by the time a failure arrives, so do not touch binding.
                if (_binding == null) return@launch
                showErrorState(error.message ?: uiText(this@TvFragment, R.string.runtime_tv_categories_could_not_be_loaded_period)) {
                    recreateViewContent()
                }
            }
        }
    }
}
