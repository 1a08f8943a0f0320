/*
 * Runs the home screen of a remote-driven TV app: a menu panel on one side and a content area that
 * swaps one fragment per section. Navigation is deferred to a posted fragment transaction, guarded
 * by `navigationInProgress`. The menu's collapsed or expanded look is recomputed from
 * `menuCollapsed`, `currentSection` and the appearance profile whenever it changes.
 * `dispatchKeyEvent` handles D-pad keys at the edge between menu and content, and a back callback
 * does the same for the back key. Coroutines tied to the activity lifecycle poll sync progress,
 * watch credentials and run catalog refreshes.
 */
package com.example.tviptv.ui

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityHomeBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.epg.EpgRefreshScheduler
import com.example.tviptv.localization.uiText
import com.example.tviptv.sync.SyncProgressStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.appearance.AppearanceProfile
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.HomeMenuLayout
import com.example.tviptv.ui.appearance.MenuPosition
import com.example.tviptv.ui.menu.MenuAdapter
import com.example.tviptv.ui.menu.MenuItem
import com.example.tviptv.ui.navigation.HomeNavigationPolicy
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.screens.FavoritesFragment
import com.example.tviptv.ui.screens.InfoFragment
import com.example.tviptv.ui.screens.MoviesHubFragment
import com.example.tviptv.ui.screens.SearchFragment
import com.example.tviptv.ui.screens.SeriesFragment
import com.example.tviptv.ui.screens.SettingsFragment
import com.example.tviptv.ui.screens.TvFragment
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HomeActivity : ResponsiveTvActivity() {

    /**
     * Public so hosted fragments can reach the home views; assigned in `onCreate` before any other
     * method here reads it.
     */
    lateinit var binding: ActivityHomeBinding
    private lateinit var appearance: AppearanceProfile
    private lateinit var menuAdapter: MenuAdapter
    /**
     * True when the menu panel is hidden and cannot take focus; every change must be followed by
     * `applyMenuAppearance` for the panel to match.
     */
    private var menuCollapsed: Boolean = false
    /**
     * Bumped on each `applyMenuAppearance` call; delayed callbacks capture it and do nothing if a
     * newer appearance change happened in the meantime.
     */
    private var menuAppearanceGeneration: Int = 0
    /**
     * Set while a posted fragment transaction is pending, so further `navigateTo` calls and
     * collapse requests are ignored until it commits or fails.
     */
    private var navigationInProgress: Boolean = false
    private var exitDialog: AlertDialog? = null
    /**
     * The section the user asked for; it can run ahead of the fragment actually shown while a
     * transaction is pending.
     */
    private var currentSection: HomeSection = HomeSection.INFO

    /**
     * Each section's localized title is also its key in the menu, because clicks are matched back
     * by title, and `tag` is the fragment tag used to find an already added instance.
     */
    private enum class HomeSection(
        val titleRes: Int,
        @param:DrawableRes val iconRes: Int,
        val tag: String,
    ) {
        INFO(R.string.nav_info, R.drawable.ic_information, "home:info"),
        TV(R.string.nav_tv, R.drawable.ic_tv, "home:tv"),
        MOVIES(R.string.nav_movies, R.drawable.ic_movies, "home:movies"),
        SERIES(R.string.nav_series, R.drawable.ic_series, "home:series"),
        FAVORITES(R.string.nav_favorites, R.drawable.ic_favorites, "home:favorites"),
        SEARCH(R.string.nav_search, R.drawable.ic_search, "home:search"),
        SETTINGS(R.string.nav_settings, R.drawable.delta_current_ic_settings, "home:settings"),
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the on-screen keyboard from opening on its own when the window gains focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        appearance = AppearanceStore.currentNow(this)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyHomeAppearance()
        // The entrance animation runs only on a fresh start, not after recreation, and only if the
        // profile enables animations.
        if (savedInstanceState == null && appearance.animations) playHomeEntrance()
        binding.root.isFocusableInTouchMode = true
        if (savedInstanceState == null) binding.root.requestFocus()

        // An unknown or missing saved name yields null here, so the fallback chain below decides.
        val restoredSection = savedInstanceState
            ?.getString(STATE_SECTION)
            ?.let { name -> HomeSection.entries.firstOrNull { it.name == name } }
        // Prefers the saved section, then whatever fragment the restored container holds, then
        // INFO.
        currentSection = restoredSection
            ?: sectionFor(supportFragmentManager.findFragmentById(R.id.contentContainer))
            ?: HomeSection.INFO
        // By default the menu starts collapsed for every section except INFO; for example,
        // restoring into TV without a saved flag gives `menuCollapsed = true`.
        menuCollapsed = savedInstanceState?.getBoolean(
            STATE_MENU_COLLAPSED,
            !keepsMainMenuVisible(currentSection),
        ) ?: !keepsMainMenuVisible(currentSection)

        // Must run before `navigateTo` and `selectTitle`, which both use `menuAdapter`.
        setupMainMenu()
        activeFragment()?.let { applyFragmentAppearance(it) }

        // On a fresh start no fragment exists yet, so `navigateTo` skips its same-section shortcut
        // and performs a full transaction for INFO.
        if (savedInstanceState == null) {
            navigateTo(HomeSection.INFO, focusContent = true)
        } else {
            // After recreation the fragment manager has already restored the fragments, so only
            // the menu selection and panel state are synced.
            menuAdapter.selectTitle(sectionTitle(currentSection))
            applyMenuAppearance(animate = false)
        }

        observeSyncProgress()
        observeCredentials()
        installGlobalBackHandler()
        // Cancellation is rethrown so the lifecycle scope can stop the coroutine; any other
        // failure of the EPG catch-up is only logged.
        lifecycleScope.launch {
            try {
                EpgRefreshScheduler.catchUpIfNeeded(this@HomeActivity)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e("HomeActivity", "EPG startup catch-up failed", e)
            }
        }
    }

    /**
     * Offsets are given in dp and scaled by density; at density 2 the top bar starts 36 px higher
     * and the stage 48 px lower, then both ease into place.
     */
    private fun playHomeEntrance() {
        binding.topBar.apply {
            val density = resources.displayMetrics.density
            alpha = 0f; translationY = -18f * density
            animate().alpha(1f).translationY(0f).setStartDelay(40).setDuration(430).setInterpolator(DecelerateInterpolator()).start()
        }
        binding.homeStage.apply {
            val density = resources.displayMetrics.density
            alpha = 0f; translationY = 24f * density; scaleX = 0.985f; scaleY = 0.985f
            animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setStartDelay(150).setDuration(580).setInterpolator(DecelerateInterpolator(1.45f)).start()
        }
    }

    /**
     * The menu lists every section in enum order plus a final exit entry with no section.
     */
    private fun setupMainMenu() {
        val exitTitle = getString(R.string.nav_exit)
        val items = HomeSection.entries
            .map { section -> MenuItem(sectionTitle(section), section.iconRes) } +
            MenuItem(exitTitle, R.drawable.ic_exit)

        // A click on the exit title asks for confirmation; any other title is mapped back to its
        // section and opened with focus moved into the content.
        menuAdapter = MenuAdapter(
            items = items,
            appearance = appearance,
            onClick = { item ->
                if (item.title == exitTitle) showExitConfirmation()
                else sectionForTitle(item.title)?.let { navigateTo(it, focusContent = true) }
            },
            onFocus = {},
            onHold = { item ->
                when (sectionForTitle(item.title)) {
                    HomeSection.TV -> refreshXtreamSection(CatalogType.LIVE, getString(R.string.nav_tv))
                    HomeSection.MOVIES -> refreshXtreamSection(CatalogType.MOVIE, getString(R.string.nav_movies))
                    HomeSection.SERIES -> refreshXtreamSection(CatalogType.SERIES, getString(R.string.nav_series))
                    else -> Unit
                }
            },
        )
        binding.leftMenu.adapter = menuAdapter
        binding.leftMenu.setHasFixedSize(true)
        // Item animations are turned off, and focus goes to list items only when no child can take
        // it.
        binding.leftMenu.itemAnimator = null
        binding.leftMenu.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        configureMainMenuLayout()
    }

    /**
     * The factory-default profile keeps the XML look unchanged; any other profile replaces
     * backgrounds and switches between the modern and retro headers.
     */
    private fun applyHomeAppearance() {
        if (appearance.isFactoryDefault()) return
        binding.root.background = AppearanceRuntime.appBackground(this, appearance)
        // The retro brand header is shown only when no custom logo is configured.
        val useRetroBrand = appearance.usesRetroStyle() && appearance.customLogoUri.isNullOrBlank()
        binding.topBar.layoutParams = binding.topBar.layoutParams.apply { height = dp(if (useRetroBrand) 72 else 74) }
        binding.deltaBrandLogo.isVisible = !useRetroBrand
        binding.modernBrandText.isVisible = !useRetroBrand
        binding.retroAccentBar.isVisible = useRetroBrand
        binding.retroBrandTitle.isVisible = useRetroBrand
        binding.retroBrandTagline.isVisible = useRetroBrand
        binding.topBar.isVisible = appearance.showTopBar
        binding.topBar.background = AppearanceRuntime.panelBackground(this, appearance, true)
        binding.mainMenuPanel.background = AppearanceRuntime.panelBackground(this, appearance, true)
    }

    /**
     * The exact XML design keeps the panel and list layout params from the layout file and only
     * sets a vertical list manager.
     */
    private fun configureMainMenuLayout() {
        if (appearance.usesExactXmlDesign()) {
            binding.leftMenu.layoutManager = LinearLayoutManager(this)
            return
        }
        val panelParams = binding.mainMenuPanel.layoutParams as FrameLayout.LayoutParams
        val listParams: LinearLayout.LayoutParams
        val position = appearance.menuPosition
        when (appearance.menuLayout) {
            HomeMenuLayout.VERTICAL, HomeMenuLayout.LIST -> {
                // Side menus take the configured width and full height; the 20 dp margin goes on
                // the screen-edge side, so a RIGHT menu gets an end margin and no start margin.
                panelParams.width = dp(appearance.menuWidthDp); panelParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                panelParams.gravity = if (position == MenuPosition.RIGHT) Gravity.END else Gravity.START
                panelParams.setMargins(
                    if (position == MenuPosition.RIGHT) 0 else dp(20), dp(16),
                    if (position == MenuPosition.RIGHT) dp(20) else 0, dp(18),
                )
                // Weight 1 with zero height lets the list fill the space left under the section
                // label.
                listParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(4) }
                binding.leftMenu.layoutManager = LinearLayoutManager(this)
                binding.menuSectionLabel.isVisible = true; binding.menuNavigationHint.isVisible = true
            }
            HomeMenuLayout.CATALOG -> {
                panelParams.width = dp(appearance.menuWidthDp); panelParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                panelParams.gravity = if (position == MenuPosition.RIGHT) Gravity.END else Gravity.START
                panelParams.setMargins(
                    if (position == MenuPosition.RIGHT) 0 else dp(20), dp(16),
                    if (position == MenuPosition.RIGHT) dp(20) else 0, dp(18),
                )
                listParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(4) }
                // The catalog layout uses a two-column grid, which `isMenuEdgeTowardContent`
                // relies on when it checks which column is selected.
                binding.leftMenu.layoutManager = GridLayoutManager(this, 2)
                binding.menuSectionLabel.isVisible = true; binding.menuNavigationHint.isVisible = false
            }
            HomeMenuLayout.HORIZONTAL -> {
                // A horizontal menu spans the width at the configured height; any position other
                // than TOP puts it at the bottom.
                panelParams.width = ViewGroup.LayoutParams.MATCH_PARENT; panelParams.height = dp(appearance.menuHeightDp)
                panelParams.gravity = if (position == MenuPosition.TOP) Gravity.TOP else Gravity.BOTTOM
                panelParams.setMargins(
                    dp(20), if (position == MenuPosition.TOP) dp(18) else 0,
                    dp(20), if (position == MenuPosition.TOP) 0 else dp(18),
                )
                listParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                binding.leftMenu.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                binding.menuSectionLabel.isVisible = false; binding.menuNavigationHint.isVisible = false
            }
        }
        binding.mainMenuPanel.layoutParams = panelParams
        binding.leftMenu.layoutParams = listParams
        // Horizontal bars use 10 dp padding on every side; every other layout uses 14 dp.
        val padding = dp(if (appearance.menuLayout == HomeMenuLayout.HORIZONTAL) 10 else 14)
        val verticalPadding = dp(if (appearance.menuLayout == HomeMenuLayout.HORIZONTAL) 10 else 14)
        binding.mainMenuPanel.setPadding(padding, verticalPadding, padding, dp(if (appearance.menuLayout == HomeMenuLayout.HORIZONTAL) 10 else 14))
    }

    /**
     * Reselecting the shown section only refreshes selection, collapse state and focus; otherwise
     * the fragment swap is deferred to a posted runnable.
     */
    private fun navigateTo(section: HomeSection, focusContent: Boolean) {
        if (navigationInProgress) return
        val previousSection = currentSection
        val previousFragment = activeFragment()
        val targetFragment = supportFragmentManager.findFragmentByTag(section.tag)
        // Treated as a reselect only when the current fragment exists and is the tagged instance
        // for this section, or no tagged instance exists.
        if (section == currentSection && previousFragment != null && (targetFragment == null || previousFragment === targetFragment)) {
            menuAdapter.selectTitle(sectionTitle(section)); menuCollapsed = !keepsMainMenuVisible(section); applyMenuAppearance(animate = true)
            if (focusContent) focusCurrentSection(); return
        }
        // State is updated before posting so the menu shows the new selection at once and repeated
        // key presses are ignored.
        navigationInProgress = true; currentSection = section; menuAdapter.selectTitle(sectionTitle(section))
        // Run the fragment transaction after the current key callback has returned.
        binding.contentContainer.post {
            // If the activity ended before the post ran, the flag is cleared and `currentSection`
            // is rolled back to whatever fragment is still shown.
            if (isFinishing || isDestroyed) {
                navigationInProgress = false
                currentSection = sectionFor(activeFragment()) ?: previousSection
                return@post
            }
            try {
                val oldFragment = activeFragment()
                val newFragment = supportFragmentManager.findFragmentByTag(section.tag) ?: createFragment(section)
                val transaction = supportFragmentManager.beginTransaction(); transaction.setReorderingAllowed(true)
                // The old fragment is hidden and capped at CREATED, so it stops but stays in the
                // manager and can be shown again later under its tag.
                oldFragment?.takeIf { it !== newFragment }?.let {
                    transaction.hide(it); transaction.setMaxLifecycle(it, Lifecycle.State.CREATED)
                }
                // Adding with the section tag lets later visits find and reuse this instance
                // rather than create a new one.
                if (newFragment.isAdded) transaction.show(newFragment)
                else transaction.add(R.id.contentContainer, newFragment, section.tag)
                // Marks the new fragment as primary, which is what `activeFragment` reads first.
                transaction.setPrimaryNavigationFragment(newFragment)
                transaction.setMaxLifecycle(newFragment, Lifecycle.State.RESUMED)
                // Runs once the transaction has executed, so the new fragment's view exists when
                // focus and appearance are applied to it.
                transaction.runOnCommit {
                    navigationInProgress = false
                    menuCollapsed = !keepsMainMenuVisible(section)
                    applyFragmentAppearance(newFragment)
                    if (focusContent) focusCurrentSection()
                    else if (keepsMainMenuVisible(section)) focusSelectedMenuItem()
                    // The panel animation is deferred to the next frame, after the new content has
                    // been laid out.
                    binding.mainMenuPanel.postOnAnimation { applyMenuAppearance(animate = true) }
                }
                transaction.commit()
            } catch (error: Throwable) {
                navigationInProgress = false
                currentSection = sectionFor(activeFragment()) ?: previousSection
                menuAdapter.selectTitle(sectionTitle(currentSection))
                Log.e(TAG, "Navigation to ${section.name} failed", error)
                menuCollapsed = false
                applyMenuAppearance(animate = false)
                focusSelectedMenuItem()
            }
        }
    }

    private fun createFragment(section: HomeSection): Fragment = when (section) {
        HomeSection.INFO -> InfoFragment()
        HomeSection.TV -> TvFragment()
        HomeSection.MOVIES -> MoviesHubFragment()
        HomeSection.SERIES -> SeriesFragment()
        HomeSection.FAVORITES -> FavoritesFragment()
        HomeSection.SEARCH -> SearchFragment()
        HomeSection.SETTINGS -> SettingsFragment()
    }

    /**
     * Fragment views are made transparent so the profile's app background shows through; a
     * fragment whose view does not exist yet is skipped.
     */
    private fun applyFragmentAppearance(fragment: Fragment) {
        if (appearance.isFactoryDefault()) return
        fragment.view?.setBackgroundColor(Color.TRANSPARENT)
        fragment.view?.let { AppearanceRuntime.applyToView(it, appearance) }
    }

    /**
     * Uses the primary navigation fragment, or else the fragment currently in the content
     * container.
     */
    private fun activeFragment(): Fragment? = supportFragmentManager.primaryNavigationFragment
        ?: supportFragmentManager.findFragmentById(R.id.contentContainer)

    private fun sectionFor(fragment: Fragment?): HomeSection? = when (fragment) {
        is InfoFragment -> HomeSection.INFO
        is TvFragment -> HomeSection.TV
        is MoviesHubFragment -> HomeSection.MOVIES
        is SeriesFragment -> HomeSection.SERIES
        is FavoritesFragment -> HomeSection.FAVORITES
        is SearchFragment -> HomeSection.SEARCH
        is SettingsFragment -> HomeSection.SETTINGS
        else -> null
    }

    /**
     * Matches against the localized titles, so the exit entry and any unknown title give null.
     */
    private fun sectionForTitle(title: String): HomeSection? = HomeSection.entries.firstOrNull { sectionTitle(it) == title }
    private fun sectionTitle(section: HomeSection): String = getString(section.titleRes)

    /**
     * Expands the menu and focuses the selected item, then checks once more after 120 ms. The
     * recheck is skipped if the appearance changed again, the menu was collapsed, or the section
     * keeps the menu anyway; otherwise it refocuses the menu if focus left it.
     */
    fun revealMainMenu() {
        menuCollapsed = false; menuAdapter.selectTitle(sectionTitle(currentSection)); applyMenuAppearance(animate = true); focusSelectedMenuItem()
        val generation = menuAppearanceGeneration
        binding.mainMenuPanel.postDelayed({ if (generation != menuAppearanceGeneration || menuCollapsed || keepsMainMenuVisible(currentSection)) return@postDelayed; if (!binding.mainMenuPanel.hasFocus()) focusSelectedMenuItem() }, 120L)
    }

    fun returnToMainMenu() = revealMainMenu()

    /**
     * Lets content screens hand over a D-pad key: returns true, after revealing the menu, only for
     * the key pointing at the menu side when focus cannot move further that way.
     */
    fun revealMainMenuForDirectionalKey(keyCode: Int): Boolean {
        if (!isRevealMenuKey(keyCode)) return false
        if (!shouldRevealMenuFromContent(revealFocusDirection())) return false
        revealMainMenu(); return true
    }

    /**
     * Collapsing is refused while a transaction is pending; expanding is always applied and can
     * also move focus to the menu.
     */
    fun setMainMenuCollapsed(collapsed: Boolean, focusMenu: Boolean = false) {
        if (navigationInProgress && collapsed) return // Never collapse during a fragment transaction.
        menuCollapsed = collapsed; applyMenuAppearance(animate = true)
        if (!collapsed && focusMenu) focusSelectedMenuItem()
    }

    fun isMainMenuCollapsed(): Boolean = menuCollapsed
    fun isMainMenuFocused(): Boolean = binding.mainMenuPanel.hasFocus()

    /**
     * Shows or hides the menu by moving it off its side plus fading it, and toggles whether its
     * items can take focus.
     */
    private fun applyMenuAppearance(animate: Boolean) {
        val panel = binding.mainMenuPanel
        val generation = ++menuAppearanceGeneration
        // The hide distance is the panel extent plus 32 dp to clear its margin; with a 260 dp LEFT
        // menu at density 1 the panel moves to x = -292.
        val size = if (appearance.usesExactXmlDesign()) dp(286).toFloat() else when (appearance.menuLayout) {
            HomeMenuLayout.VERTICAL, HomeMenuLayout.LIST, HomeMenuLayout.CATALOG -> dp(appearance.menuWidthDp).toFloat()
            HomeMenuLayout.HORIZONTAL -> dp(appearance.menuHeightDp).toFloat()
        } + dp(32).toFloat()
        val hiddenTranslationX = when (appearance.menuPosition) { MenuPosition.LEFT -> -size; MenuPosition.RIGHT -> size; MenuPosition.TOP, MenuPosition.BOTTOM -> 0f }
        val hiddenTranslationY = when (appearance.menuPosition) { MenuPosition.TOP -> -size; MenuPosition.BOTTOM -> size; MenuPosition.LEFT, MenuPosition.RIGHT -> 0f }
        val shouldAnimate = animate && appearance.animations
        // Any running panel animation is cancelled so the new target state wins.
        panel.animate().cancel()
        panel.isVisible = true
        if (menuCollapsed) {
            // Focus is moved into the content before descendants are blocked, so it does not stay
            // inside a hidden panel.
            if (panel.hasFocus()) focusCurrentSection()
            panel.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            binding.leftMenu.isFocusable = false
            if (shouldAnimate) {
                panel.animate().alpha(0f).translationX(hiddenTranslationX).translationY(hiddenTranslationY).setDuration(140).start()
                // 40 ms after the 140 ms fade should end, the hidden values are forced in case the
                // animation did not finish, unless a newer call happened or the menu reopened.
                panel.postDelayed({ if (generation != menuAppearanceGeneration || !menuCollapsed) return@postDelayed; panel.animate().cancel(); panel.alpha = 0f; panel.translationX = hiddenTranslationX; panel.translationY = hiddenTranslationY }, 180L)
            }
            else { panel.alpha = 0f; panel.translationX = hiddenTranslationX; panel.translationY = hiddenTranslationY }
        } else {
            panel.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            binding.leftMenu.isFocusable = true
            if (shouldAnimate) panel.animate().alpha(1f).translationX(0f).translationY(0f).setDuration(160).start()
            else { panel.alpha = 1f; panel.translationX = 0f; panel.translationY = 0f }
        }
        // The content margins follow every collapse or expand so content is not covered by an open
        // menu.
        updateContentInset()
    }

    /**
     * Space is reserved only while INFO shows an expanded menu: 310 dp for the factory default,
     * width plus 24 dp for side layouts, or height plus 20 dp above or below for a horizontal bar.
     */
    private fun updateContentInset() {
        val layout = binding.contentContainer.layoutParams as FrameLayout.LayoutParams
        val menuMayBeOpen = keepsMainMenuVisible(currentSection) && !menuCollapsed
        val menuSpace = when {
            !menuMayBeOpen -> 0
            appearance.isFactoryDefault() -> dp(310)
            else -> when (appearance.menuLayout) { HomeMenuLayout.VERTICAL, HomeMenuLayout.LIST, HomeMenuLayout.CATALOG -> dp(appearance.menuWidthDp) + dp(24); HomeMenuLayout.HORIZONTAL -> 0 }
        }
        val headerSpace = if (menuMayBeOpen && appearance.menuLayout == HomeMenuLayout.HORIZONTAL) dp(appearance.menuHeightDp) + dp(20) else 0
        // Only the margin on the menu's side gets the reserved space; for example, a 240 dp LEFT
        // menu at density 1 gives marginStart 264 and the other margins 0.
        val start = if (appearance.menuPosition == MenuPosition.LEFT) menuSpace else 0
        val end = if (appearance.menuPosition == MenuPosition.RIGHT) menuSpace else 0
        val top = if (appearance.menuPosition == MenuPosition.TOP) headerSpace else 0
        val bottom = if (appearance.menuPosition == MenuPosition.BOTTOM) headerSpace else 0
        // Returns early when nothing changed, to avoid reassigning layout params and forcing
        // another layout pass.
        if (layout.marginStart == start && layout.marginEnd == end && layout.topMargin == top && layout.bottomMargin == bottom) return
        layout.marginStart = start; layout.marginEnd = end; layout.topMargin = top; layout.bottomMargin = bottom
        binding.contentContainer.layoutParams = layout
    }

    /**
     * The result is truncated, not rounded; 15 dp at density 1.5 gives 22 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun focusSelectedMenuItem() {
        requestMenuFocus(menuAdapter.selectedPosition(), retries = 5)
    }

    /**
     * Scrolls to the item, then tries to focus it on the next frame, when its view holder should
     * exist. With 5 retries that is up to six attempts; after that the list itself takes focus.
     */
    private fun requestMenuFocus(position: Int, retries: Int) {
        binding.leftMenu.scrollToPosition(position)
        binding.leftMenu.postOnAnimation {
            val focused = binding.leftMenu.findViewHolderForAdapterPosition(position)
                ?.itemView
                ?.requestFocus()
                ?: false
            if (focused) Unit
            else if (retries > 0) requestMenuFocus(position, retries - 1)
            else binding.leftMenu.requestFocus()
        }
    }

    /**
     * Tries the main focus target of the current section's layout, then the fragment root, then
     * the next focusable view forward; returns whether any of these took focus.
     */
    private fun focusCurrentSection(): Boolean {
        val root = activeFragment()?.view ?: return false
        val target = when (currentSection) {
            HomeSection.INFO -> root.findViewById<View>(R.id.infoScroll)
            HomeSection.TV -> root.findViewById<View>(R.id.rvLeft)
            HomeSection.MOVIES, HomeSection.SERIES, HomeSection.FAVORITES -> root.findViewById<View>(R.id.rvRight)
            HomeSection.SEARCH -> root.findViewById<View>(R.id.btnSearchTv)
            HomeSection.SETTINGS -> root.findViewById<View>(R.id.settingsNav)
        }
        // If the fragment has no view yet, the method returns false and focus stays where it was.
        return target?.requestFocus() == true || root.requestFocus() || root.focusSearch(View.FOCUS_FORWARD)?.requestFocus() == true
    }

    /**
     * Registered with the activity as lifecycle owner; the action comes from
     * `HomeNavigationPolicy`, based on the collapse flag and whether the section keeps the menu.
     */
    private fun installGlobalBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (HomeNavigationPolicy.backAction(menuCollapsed, keepsMainMenuVisible(currentSection))) {
                    HomeNavigationPolicy.BackAction.REVEAL_MENU -> revealMainMenu()
                    // Collapses the menu and moves focus into the content.
                    HomeNavigationPolicy.BackAction.RETURN_TO_CONTENT -> {
                        menuCollapsed = true
                        applyMenuAppearance(animate = true)
                        focusCurrentSection()
                    }
                    HomeNavigationPolicy.BackAction.EXIT_APP -> showExitConfirmation()
                }
            }
        })
    }

    /**
     * Returns early when the activity is ending or a dialog is already showing, so repeated back
     * presses do not stack dialogs.
     */
    private fun showExitConfirmation() {
        if (isFinishing || isDestroyed || exitDialog?.isShowing == true) return
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.exit_dialog_title)
            .setMessage(R.string.exit_dialog_message)
            .setPositiveButton(R.string.action_exit) { _, _ -> finishAndRemoveTask() }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        dialog.setOnShowListener {
            // Default focus goes to the exit button, so pressing OK on the remote confirms at
            // once.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
        }
        // Clears the reference and gives focus back to the menu, unless the activity is ending.
        dialog.setOnDismissListener {
            exitDialog = null
            if (!isFinishing && !isDestroyed) focusSelectedMenuItem()
        }
        exitDialog = dialog
        dialog.show()
        // Styled after `show()`, because the dialog's buttons and window are created during show.
        AppearanceRuntime.styleDialog(dialog)
    }

    /**
     * Only ACTION_DOWN events are intercepted, in three cases below; everything else follows
     * normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // On the info screen, the reveal or back key returns from the scroll view to the main menu.
        if (event.action == KeyEvent.ACTION_DOWN && (isRevealMenuKey(event.keyCode) || RemoteKey.isBack(event.keyCode)) && currentSection == HomeSection.INFO && currentFocus?.id == R.id.infoScroll) {
            revealMainMenu(); return true
        }

        // Leave the menu at its edge toward the content and enter the selected section.
        if (event.action == KeyEvent.ACTION_DOWN && isTowardContentKey(event.keyCode) && !menuCollapsed && binding.leftMenu.findFocus() != null && isMenuEdgeTowardContent()) {
            sectionForTitle(menuAdapter.selectedTitle())?.let { selected ->
                if (selected != currentSection) navigateTo(selected, focusContent = true)
                else {
                    // Reselecting a section other than INFO collapses the menu before focus moves
                    // into the content.
                    if (!keepsMainMenuVisible(currentSection)) { menuCollapsed = true; applyMenuAppearance(animate = true) }
                    focusCurrentSection()
                }
            }
            return true
        }

        // Reopen the collapsed menu when focus cannot move further toward the menu side.
        if (event.action == KeyEvent.ACTION_DOWN && isRevealMenuKey(event.keyCode) && menuCollapsed && shouldRevealMenuFromContent(revealFocusDirection())) {
            revealMainMenu(); return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The key pointing away from the menu; for a LEFT menu this is DPAD_RIGHT.
     */
    private fun isTowardContentKey(keyCode: Int): Boolean = keyCode == when (appearance.menuPosition) {
        MenuPosition.LEFT -> KeyEvent.KEYCODE_DPAD_RIGHT
        MenuPosition.RIGHT -> KeyEvent.KEYCODE_DPAD_LEFT
        MenuPosition.TOP -> KeyEvent.KEYCODE_DPAD_DOWN
        MenuPosition.BOTTOM -> KeyEvent.KEYCODE_DPAD_UP
    }

    /**
     * The key pointing toward the menu side, the opposite of `isTowardContentKey`.
     */
    private fun isRevealMenuKey(keyCode: Int): Boolean = keyCode == when (appearance.menuPosition) {
        MenuPosition.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
        MenuPosition.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
        MenuPosition.TOP -> KeyEvent.KEYCODE_DPAD_UP
        MenuPosition.BOTTOM -> KeyEvent.KEYCODE_DPAD_DOWN
    }

    private fun revealFocusDirection(): Int = when (appearance.menuPosition) {
        MenuPosition.LEFT -> View.FOCUS_LEFT
        MenuPosition.RIGHT -> View.FOCUS_RIGHT
        MenuPosition.TOP -> View.FOCUS_UP
        MenuPosition.BOTTOM -> View.FOCUS_DOWN
    }

    /**
     * Every layout except the catalog grid is a single row or column, so its edge is always
     * reached. In the grid, column = position % 2: with a LEFT menu, position 3 (column 1) leaves
     * the menu, while position 2 (column 0) lets the key move within the grid.
     */
    private fun isMenuEdgeTowardContent(): Boolean {
        if (appearance.menuLayout != HomeMenuLayout.CATALOG) return true
        val column = menuAdapter.selectedPosition() % 2
        return when (appearance.menuPosition) {
            MenuPosition.LEFT -> column == 1
            MenuPosition.RIGHT -> column == 0
            MenuPosition.TOP, MenuPosition.BOTTOM -> true
        }
    }

    /**
     * Reveals when nothing is focused, no next view exists, or the next view does not lie further
     * that way. For FOCUS_LEFT with source x = 400 and candidate x = 120, focus can still move, so
     * no reveal.
     */
    private fun shouldRevealMenuFromContent(direction: Int): Boolean {
        val current = currentFocus ?: return true
        val next = current.focusSearch(direction) ?: return true
        if (next === current) return true
        val source = IntArray(2); val target = IntArray(2)
        current.getLocationOnScreen(source); next.getLocationOnScreen(target)
        return !when (direction) {
            View.FOCUS_LEFT -> target[0] < source[0]
            View.FOCUS_RIGHT -> target[0] > source[0]
            View.FOCUS_UP -> target[1] < source[1]
            View.FOCUS_DOWN -> target[1] > source[1]
            else -> false
        }
    }

    /**
     * INFO is the only section that shows the menu next to its content; every other section
     * collapses it.
     */
    private fun keepsMainMenuVisible(section: HomeSection): Boolean = section == HomeSection.INFO

    /**
     * Polls the stored progress every 700 ms while the lifecycle scope is active, hiding the panel
     * when no sync runs.
     */
    private fun observeSyncProgress() {
        lifecycleScope.launch {
            while (true) {
                val progress = SyncProgressStore.read(this@HomeActivity)
                binding.syncProgressPanel.isVisible = progress.active
                if (progress.active) {
                    binding.syncProgressTitle.text = progress.title
                    binding.syncProgressDetail.text = progress.detail
                    // With counts it shows done/total and a determinate bar on a 0–1000 scale; for
                    // example, progressPermille 250 fills a quarter of the bar.
                    binding.syncProgressCount.text = if (progress.hasCount) "${progress.done}/${progress.total}" else uiText(this@HomeActivity, R.string.runtime_working_ellipsis)
                    binding.syncProgressBar.isIndeterminate = !progress.hasCount
                    if (progress.hasCount) {
                        binding.syncProgressBar.max = 1000
                        binding.syncProgressBar.progress = progress.progressPermille
                    }
                }
                delay(700)
            }
        }
    }

    private fun observeCredentials() {
        // `collectLatest` drops work for outdated values; when credentials become null the
        // repository is reset before the view is updated.
        lifecycleScope.launch { AppPrefs.credsFlow(this@HomeActivity).collectLatest { credentials -> if (credentials == null) { ServiceLocator.resetRepository() }; updateCredentialsView(credentials) } }
    }

    /**
     * Reads the credentials once; without them it shows a toast and stops.
     */
    private fun refreshXtreamSection(type: CatalogType, sectionName: String) {
        lifecycleScope.launch {
            val credentials = AppPrefs.credsFlow(this@HomeActivity).first() ?: run { DeltaToast.show(this@HomeActivity, uiText(this@HomeActivity, R.string.runtime_xtream_credentials_are_missing_939c3932), false); return@launch }
            DeltaToast.show(this@HomeActivity, uiText(this@HomeActivity, R.string.runtime_refreshing_value_8aaf9035, sectionName), false)
            runCatching {
                val repository = ServiceLocator.getCatalogRepository(this@HomeActivity, credentials)
                repository.refreshCategories()
                when (type) {
                    // Only the last TV category is refreshed, and only if the stored value trims
                    // to a positive Long; " 42 " gives 42, while "0" or "abc" skips it.
                    CatalogType.LIVE -> AppPrefs.lastTvCategoryFlow(this@HomeActivity).first()?.trim()?.toLongOrNull()?.takeIf { it > 0L }?.let { repository.refreshLiveCategory(it) }
                    // Movies and series start the provider bootstrap, so the success message says
                    // the refresh continues in the background.
                    CatalogType.MOVIE, CatalogType.SERIES -> SyncScheduler.runProviderBootstrap(this@HomeActivity, true)
                }
            }.onSuccess {
                val message = if (type == CatalogType.LIVE) uiText(this@HomeActivity, R.string.runtime_value_refreshed, sectionName) else uiText(this@HomeActivity, R.string.runtime_value_refresh_running_background, sectionName)
                DeltaToast.show(this@HomeActivity, message, false)
            }.onFailure { error -> DeltaToast.show(this@HomeActivity, uiText(this@HomeActivity, R.string.runtime_refresh_failed_value_81f7f02a, error.message ?: uiText(this@HomeActivity, R.string.runtime_unknown_error_af6321ca)), true) }
        }
    }

    /**
     * Public entry points for screens that switch sections; each moves focus into the new content.
     */
    fun openInfo() = navigateTo(HomeSection.INFO, focusContent = true)
    fun openTv() = navigateTo(HomeSection.TV, focusContent = true)
    fun openMovies() = navigateTo(HomeSection.MOVIES, focusContent = true)
    fun openSeries() = navigateTo(HomeSection.SERIES, focusContent = true)
    fun openFavorites() = navigateTo(HomeSection.FAVORITES, focusContent = true)
    fun openSearch() = navigateTo(HomeSection.SEARCH, focusContent = true)
    fun openSettings() = navigateTo(HomeSection.SETTINGS, focusContent = true)

    /**
     * Saves the section name and collapse flag, which `onCreate` reads back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_SECTION, currentSection.name)
        outState.putBoolean(STATE_MENU_COLLAPSED, menuCollapsed)
        super.onSaveInstanceState(outState)
    }

    /**
     * The dialog is dismissed so its window does not outlive the activity, and running view
     * animations are stopped.
     */
    override fun onDestroy() {
        exitDialog?.dismiss()
        exitDialog = null
        binding.topBar.animate().cancel()
        binding.homeStage.animate().cancel()
        binding.mainMenuPanel.animate().cancel()
        super.onDestroy()
    }

    /**
     * Bundle keys written in `onSaveInstanceState` and read in `onCreate`.
     */
    companion object {
        private const val TAG = "HomeActivity"
        private const val STATE_SECTION = "home.section"
        private const val STATE_MENU_COLLAPSED = "home.menu.collapsed"
    }
}
