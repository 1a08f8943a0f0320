/*
 * Base fragment for two-pane TV screens. It inflates FragmentTwoPaneBinding, wires D-pad up/down
 * in the left list to CategoryAdapter.moveFocus, and forwards every search-field edit to the
 * onSearchChanged hook. Subclasses call helpers to lay out the category, list and detail columns,
 * fill the detail panel, swap the right list for a loading, empty or error panel, and show a hero
 * banner whose overview text scrolls on its own. Most helpers read the nullable _binding and
 * return early when it is null, so calls made after onDestroyView do nothing. overviewGeneration
 * and overviewAnimator are shared by the hero helpers so that only the latest overview text can
 * start a scroll animation.
 */
package com.example.tviptv.ui.screens

import android.animation.ObjectAnimator
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.example.tviptv.R
import com.example.tviptv.databinding.FragmentTwoPaneBinding
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.util.RenameStore
import java.util.Locale

abstract class BaseTwoPaneFragment : Fragment() {
    /**
     * Assigned in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    internal var _binding: FragmentTwoPaneBinding? = null
    /**
     * Throws if read outside the view lifecycle; code that may run later captures _binding
     * instead.
     */
    protected val binding get() = _binding!!

    private var overviewAnimator: ObjectAnimator? = null
    /**
     * Every setHeroOverviewText and stopOverviewAutoScroll call bumps this. A posted runnable
     * compares its captured value with it and quits on a mismatch, so an outdated post never
     * starts an animator.
     */
    private var overviewGeneration = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTwoPaneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvLeft.layoutManager = LinearLayoutManager(requireContext())
        binding.rvLeft.setHasFixedSize(true)
        // With no item animator, rebinding rows does not run change animations.
        binding.rvLeft.itemAnimator = null
        binding.rvLeft.setItemViewCacheSize(48)
        binding.rvLeft.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.rvRight.setHasFixedSize(true)
        binding.rvRight.itemAnimator = null
        binding.rvRight.setItemViewCacheSize(36)
        binding.rvRight.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // Only key-down events are handled. Up/down return whatever moveFocus returns, and other
        // keys return false so normal focus search still runs. If the adapter is not a
        // CategoryAdapter, nothing is consumed.
        binding.rvLeft.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val adapter = binding.rvLeft.adapter as? CategoryAdapter ?: return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> adapter.moveFocus(binding.rvLeft, +1)
                KeyEvent.KEYCODE_DPAD_UP -> adapter.moveFocus(binding.rvLeft, -1)
                else -> false
            }
        }

        // Giving focus to the search field hides the hero banner and stops its scroll.
        binding.etSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) showHero(null)
        }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Also fires for programmatic setText, so setExternalSearchQuery reaches
            // onSearchChanged through this path.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onSearchChanged(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    /**
     * If the text differs, setText triggers the watcher, which calls onSearchChanged once, and the
     * cursor moves to the end. If it is identical, setText would not notify anyone, so the hook is
     * called directly. For example, "abc" to "abc" gives one direct call.
     */
    fun setExternalSearchQuery(query: String) {
        val current = _binding ?: return
        val existing = current.etSearch.text?.toString().orEmpty()
        if (existing != query) {
            current.etSearch.setText(query)
            current.etSearch.setSelection(current.etSearch.text?.length ?: 0)
        } else {
            onSearchChanged(query)
        }
    }

    /**
     * Default does nothing.
     */
    protected open fun onSearchChanged(query: String) {
        // Overridden by screens that support search.
    }

    protected fun configureVerticalWorkspace(
        categoryHeading: String,
        contentHeading: String,
        categoryWidthDp: Int,
        listWidthDp: Int,
        detailWidthDp: Int
    ) {
        val current = _binding ?: return
        current.sectionTopBar.visibility = View.GONE
        showHero(null)
        current.tvCategoryShell.visibility = View.VISIBLE
        current.rvLeft.visibility = View.VISIBLE
        current.tvCategoryHeader.text = categoryHeading
        current.tvChannelListHeader.text = contentHeading
        current.tvChannelListHeader.visibility = View.VISIBLE
        // Pushes the list's first row down 44 dp while the list header is shown;
        // configureVerticalSearchWorkspace sets this back to zero.
        current.rvRight.setPadding(0, dp(44), 0, 0)
        current.detailPanel.visibility = View.VISIBLE
        current.contentListFrame.visibility = View.VISIBLE

        val screenHeightDp = (resources.displayMetrics.heightPixels / resources.displayMetrics.density)
            .toInt()
        // Artwork is about a third of the screen height, clamped to 122–232 dp. For example, 720
        // dp gives 244, clamped to 232, and 300 dp gives 102, raised to 122.
        val artworkHeightDp = (screenHeightDp * 0.34f).toInt().coerceIn(122, 232)
        current.detailArtworkFrame.updateLayoutParams {
            height = dp(artworkHeightDp)
        }
        val appearance = AppearanceStore.currentNow(requireContext())
        // Custom panel backgrounds are applied only when the appearance does not use the exact XML
        // design.
        if (!appearance.usesExactXmlDesign()) {
            current.detailPanel.background = AppearanceRuntime.panelBackground(
                requireContext(),
                appearance,
                true
            )
            current.detailNowPanel.background = AppearanceRuntime.panelBackground(
                requireContext(),
                appearance,
                false
            )
        }
        // Returns early on zero width, or if the view was recreated since this call began, so a
        // late post cannot resize a newer binding.
        fun applyResponsiveWidths(availableWidth: Int) {
            if (availableWidth <= 0 || _binding !== current) return
            val gap = dp(24)
            // The category column is capped at 35% of the width, and its 180 dp minimum shrinks to
            // that cap on narrow screens.
            val categoryMax = (availableWidth * 0.35f).toInt().coerceAtLeast(1)
            val categoryMinimum = dp(180).coerceAtMost(categoryMax)
            val categoryWidth = dp(categoryWidthDp).coerceIn(categoryMinimum, categoryMax)
            current.tvCategoryShell.updateLayoutParams {
                width = categoryWidth
            }

            // Example at density 1, width 1280, category 300, list 2, detail 3. The remaining
            // width is 1280 - 300 - 24 = 956 and the ratio is 0.4, giving 382. contentMax is 401
            // and the upper bound is 956 - 240 = 716, so the list gets 382 and the detail panel
            // takes the rest.
            val remainingWidth = (availableWidth - categoryWidth - gap).coerceAtLeast(2)
            val listUnits = listWidthDp.coerceAtLeast(1)
            val detailUnits = detailWidthDp.coerceAtLeast(1)
            val listRatio = listUnits.toFloat() / (listUnits + detailUnits).toFloat()
            // contentMax does not cap the list width itself. It only limits the 250 dp minimum and
            // the 240 dp reserved for the detail panel.
            val contentMax = (remainingWidth * 0.42f).toInt()
            val contentMinimum = dp(250).coerceAtMost(contentMax)
            val contentWidth = (remainingWidth * listRatio).toInt().coerceIn(
                contentMinimum,
                (remainingWidth - dp(240).coerceAtMost(contentMax)).coerceAtLeast(contentMinimum)
            )

            (current.contentListFrame.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.width = contentWidth
                // Weight 0 makes the list's pixel width fixed, and the detail panel's width 0 with
                // weight 1 makes it fill what remains.
                params.weight = 0f
                // Assigning the params again makes the view request a new layout.
                current.contentListFrame.layoutParams = params
            }
            (current.detailPanel.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                params.width = 0
                params.weight = 1f
                current.detailPanel.layoutParams = params
            }
        }

        // Before the first layout the root width is 0, so the display width is used. The post then
        // runs again with the measured width.
        val currentWidth = current.root.width
        applyResponsiveWidths(if (currentWidth > 0) currentWidth else resources.displayMetrics.widthPixels)
        current.root.post { applyResponsiveWidths(current.root.width) }
    }

    /**
     * Hides the category and detail columns so the list alone fills the row at weight 1, with the
     * header padding removed.
     */
    protected fun configureVerticalSearchWorkspace() {
        val current = _binding ?: return
        current.tvCategoryShell.visibility = View.GONE
        current.detailPanel.visibility = View.GONE
        current.tvChannelListHeader.visibility = View.GONE
        current.rvRight.setPadding(0, 0, 0, 0)
        (current.contentListFrame.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            params.width = 0
            params.weight = 1f
            current.contentListFrame.layoutParams = params
        }
    }

    protected fun showVerticalMediaDetails(
        item: LibraryItem,
        sectionTitle: String,
        primaryLabel: String,
        secondaryLabel: String,
        onPrimary: () -> Unit,
        onSecondary: () -> Unit
    ) {
        val current = _binding ?: return
        current.detailPanel.visibility = View.VISIBLE
        current.detailNowPanel.visibility = View.GONE
        current.detailTitle.text = RenameStore.displayTitle(requireContext(), item)
        // Example: "Movies", year 2010, rating 7.5 gives "Movies  •  2010  •  ★ 7.5". A null or
        // non-positive year or rating is left out. Locale.US keeps the decimal point a dot.
        current.detailMeta.text = buildList {
            add(sectionTitle)
            item.year?.takeIf { it > 0 }?.let { add(it.toString()) }
            item.rating?.takeIf { it > 0 }?.let { add("★ %.1f".format(Locale.US, it)) }
        }.joinToString("  •  ")
        // A blank or missing overview shows the localized "no description" text.
        current.detailDescription.text = item.overview.orEmpty().trim()
            .ifBlank { uiText(R.string.runtime_no_description) }
        // Resets the scroll position left over from the previous item.
        current.detailDescriptionScroll.scrollTo(0, 0)
        current.detailPrimaryAction.text = primaryLabel
        current.detailSecondaryAction.text = secondaryLabel
        current.detailPrimaryAction.setOnClickListener { onPrimary() }
        current.detailSecondaryAction.setOnClickListener { onSecondary() }

        // Without a poster URL, the brand icon is padded and centred and the backdrop shows the
        // themed panel drawable.
        val placeholder = heroPanelDrawableRes()
        val posterUrl = item.posterUrl
        if (posterUrl.isNullOrBlank()) {
            // Loading through Coil replaces any request still pending for the previous item.
            current.detailPoster.load(R.drawable.ic_delta_brand)
            current.detailBackdrop.load(placeholder)
            current.detailPoster.scaleType = ImageView.ScaleType.FIT_CENTER
            current.detailPoster.setPadding(dp(18), dp(18), dp(18), dp(18))
        } else {
            // Padding and scale type are reset because the same views are reused for items with
            // and without posters.
            current.detailPoster.setPadding(0, 0, 0, 0)
            current.detailPoster.scaleType = ImageView.ScaleType.CENTER_CROP
            current.detailPoster.load(posterUrl) {
                crossfade(160)
                placeholder(R.drawable.bg_poster_frame)
                error(R.drawable.ic_delta_brand)
            }
            current.detailBackdrop.load(posterUrl) {
                crossfade(180)
                placeholder(placeholder)
                error(placeholder)
            }
        }
    }

    protected fun configureDetailActionNavigation(onLeft: () -> Unit) {
        val current = _binding ?: return
        // Consumes left key-down on both buttons. From the secondary button it moves focus to the
        // primary one, and from the primary it calls onLeft. Other keys are passed on.
        val handler = View.OnKeyListener { view, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || !RemoteKey.isLeft(keyCode)) return@OnKeyListener false
            if (view === current.detailSecondaryAction) {
                current.detailPrimaryAction.requestFocus()
            } else {
                onLeft()
            }
            true
        }
        current.detailPrimaryAction.setOnKeyListener(handler)
        current.detailSecondaryAction.setOnKeyListener(handler)
    }

    protected fun focusVerticalPrimaryAction(): Boolean {
        val current = _binding ?: return false
        // Returns false when the view is gone or the button cannot take focus.
        return current.detailPrimaryAction.requestFocus()
    }

    protected fun showLoadingState(message: String = uiText(R.string.runtime_preparing_your_library)) {
        val current = _binding ?: return
        // INVISIBLE keeps the list's layout space, so the columns do not shift while the status
        // panel covers it.
        current.rvRight.visibility = View.INVISIBLE
        current.contentStatePanel.visibility = View.VISIBLE
        current.contentStateProgress.visibility = View.VISIBLE
        current.contentStateTitle.text = uiText(R.string.runtime_loading_8f26c652)
        current.contentStateMessage.text = message
        current.btnContentRetry.visibility = View.GONE
        // Clears any retry callback left from an earlier error so the hidden button cannot fire
        // it.
        current.btnContentRetry.setOnClickListener(null)
    }

    protected fun showEmptyState(
        title: String = uiText(R.string.runtime_nothing_here_yet),
        message: String = uiText(R.string.runtime_choose_another_category_or_refresh_your_library),
        retry: (() -> Unit)? = null
    ) {
        showBlockingState(title, message, retry)
    }

    protected fun showErrorState(
        message: String = uiText(R.string.runtime_content_could_not_be_loaded_check_connection),
        retry: () -> Unit
    ) {
        showBlockingState(uiText(R.string.runtime_unable_to_load), message, retry)
    }

    protected fun showContentState() {
        val current = _binding ?: return
        current.contentStatePanel.visibility = View.GONE
        // Title, message and retry listener are left as they were; the next state call overwrites
        // them.
        current.rvRight.visibility = View.VISIBLE
    }

    private fun showBlockingState(title: String, message: String, retry: (() -> Unit)?) {
        val current = _binding ?: return
        current.rvRight.visibility = View.INVISIBLE
        current.contentStatePanel.visibility = View.VISIBLE
        current.contentStateProgress.visibility = View.GONE
        current.contentStateTitle.text = title
        current.contentStateMessage.text = message
        current.btnContentRetry.visibility = if (retry == null) View.GONE else View.VISIBLE
        // The listener is set even when retry is null, and the safe call then makes a click do
        // nothing.
        current.btnContentRetry.setOnClickListener { retry?.invoke() }
        // Focus is requested in a post so the button, just made visible, can take focus after
        // layout.
        if (retry != null) current.btnContentRetry.post { current.btnContentRetry.requestFocus() }
    }

    protected fun showHero(item: LibraryItem?) {
        val current = _binding ?: return
        // A null item hides the banner, stops the scroll and drops the backdrop image.
        if (item == null) {
            stopOverviewAutoScroll()
            current.heroContainer.isVisible = false
            current.ivHeroBackdrop.setImageDrawable(null)
            return
        }
        current.heroContainer.isVisible = true

        val drawableRes = heroPanelDrawableRes()
        // The poster is loaded even when posterUrl is null or blank.
        current.ivHeroBackdrop.load(item.posterUrl) {
            crossfade(180)
            placeholder(drawableRes)
            error(drawableRes)
        }

        current.tvHeroTitle.text = RenameStore.displayTitle(requireContext(), item)
        current.heroActions.isVisible = false

        // Rating comes before year here, the reverse of the detail panel. For example, "★ 8.0 •
        // 2019".
        val metaParts = ArrayList<String>(2)
        item.rating?.takeIf { it > 0 }?.let { metaParts.add("★ %.1f".format(Locale.US, it)) }
        item.year?.takeIf { it > 0 }?.let { metaParts.add(it.toString()) }

        if (metaParts.isEmpty()) {
            current.tvHeroMeta.isVisible = false
        } else {
            current.tvHeroMeta.isVisible = true
            current.tvHeroMeta.text = metaParts.joinToString(" • ")
        }

        setHeroOverviewText(item.overview?.trim().orEmpty())
    }

    private fun heroPanelDrawableRes(): Int {
        return if (AppearanceStore.currentNow(requireContext()).usesRetroStyle()) {
            R.drawable.retro_crt_panel
        } else {
            R.drawable.delta_current_bg_hero_panel
        }
    }

    protected fun setHeroOverviewText(value: String) {
        val current = _binding ?: return
        // Bumping the generation here invalidates any runnable still waiting from an earlier call.
        val generation = ++overviewGeneration
        overviewAnimator?.cancel()
        overviewAnimator = null

        current.heroOverviewScroll.scrollTo(0, 0)
        val overviewText = value.trim()
        current.tvHeroOverview.text = overviewText
        // isInvisible keeps the scroll box's space, so the banner layout does not jump for blank
        // text.
        current.heroOverviewScroll.isInvisible = overviewText.isBlank()
        if (overviewText.isBlank()) return

        // Posted so the heights read below are measured after the new text is laid out.
        current.heroOverviewScroll.post {
            val activeBinding = _binding ?: return@post
            if (generation != overviewGeneration) return@post
            // The scroll range is the text height minus the viewport height, and never negative.
            val maxScroll = (
                activeBinding.tvHeroOverview.height - activeBinding.heroOverviewScroll.height
                ).coerceAtLeast(0)
            // Overflows of 2 px or less are not animated.
            if (maxScroll <= 2) return@post

            overviewAnimator = ObjectAnimator.ofInt(
                activeBinding.heroOverviewScroll,
                "scrollY",
                0,
                maxScroll
            ).apply {
                // 70 ms per pixel, clamped to 9–45 s. For example, 300 px gives 21 s, 100 px gives
                // 7 s raised to 9 s, and 1000 px gives 70 s cut to 45 s.
                duration = (maxScroll * 70L).coerceIn(9_000L, 45_000L)
                // The delay applies before the first run. Each repeat then jumps back to the top
                // and scrolls down again.
                startDelay = 2_500L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = LinearInterpolator()
                start()
            }
        }
    }

    private fun stopOverviewAutoScroll() {
        overviewGeneration += 1
        overviewAnimator?.cancel()
        overviewAnimator = null
        // Safe call because this also runs from onDestroyView and from showHero.
        _binding?.heroOverviewScroll?.scrollTo(0, 0)
    }

    override fun onDestroyView() {
        // Runs before _binding is cleared so the scroll reset still reaches the view.
        stopOverviewAutoScroll()
        super.onDestroyView()
        _binding = null
    }

    /**
     * Truncates toward zero. For example, 18 dp at density 1.5 gives 27 px.
     */
    protected fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
