package com.example.tviptv.ui.appearance

import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityAppearanceStudioBinding
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.util.DeltaToast

class AppearanceStudioActivity : ResponsiveTvActivity() {
    /**
     * MAX_IMPORTED_IMAGE_BYTES works out to 25 × 1024 × 1024 = 26,214,400 bytes.
     */
    private companion object {
        const val CURRENT_CUSTOM_ID = "custom_current"
        // Minimum screen width at which the preview is shown beside the controls.
        const val TWO_PANE_MIN_WIDTH_DP = 800
        // Largest image accepted for import as a background or logo.
        const val MAX_IMPORTED_IMAGE_BYTES = 25L * 1024L * 1024L
    }

    private enum class ImageTarget(val filePrefix: String) {
        BACKGROUND("background"),
        LOGO("logo"),
    }

    private lateinit var binding: ActivityAppearanceStudioBinding
    private lateinit var draft: AppearanceProfile
    private var rendering = false
    /**
     * Pickers are registered as properties because registerForActivityResult must run before the
     * activity is started. Each target has an OpenDocument and a GetContent picker, and all of
     * them feed the same import. A null result means the picker was cancelled, and it is ignored.
     */
    private val backgroundPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { source -> source?.let { importAppearanceImage(it, ImageTarget.BACKGROUND) } }
    private val backgroundContentPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { source -> source?.let { importAppearanceImage(it, ImageTarget.BACKGROUND) } }
    private val logoPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { source -> source?.let { importAppearanceImage(it, ImageTarget.LOGO) } }
    private val logoContentPicker = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { source -> source?.let { importAppearanceImage(it, ImageTarget.LOGO) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAppearanceStudioBinding.inflate(layoutInflater)
        setContentView(binding.root)
        configureAdaptiveTextBoxes(binding.root)
        applyStudioLayout()
        // The draft must be loaded before render() at the end of onCreate, and before any listener
        // can read it.
        draft = AppearanceStore.currentNow(this)
        binding.btnClose.setOnClickListener { finish() }
        binding.btnTheme.setOnClickListener { chooseTheme() }
        binding.btnPalette.setOnClickListener { choosePalette() }
        binding.btnFocusColor.setOnClickListener { chooseFocusColor() }
        binding.btnFocusStyle.setOnClickListener { chooseFocusStyle() }
        binding.btnMenuLayout.setOnClickListener { chooseMenuLayout() }
        binding.btnMenuPosition.setOnClickListener { chooseMenuPosition() }
        binding.btnMenuDensity.setOnClickListener { chooseMenuDensity() }
        binding.btnMenuWidth.setOnClickListener { chooseMenuWidth() }
        binding.btnMenuHeight.setOnClickListener { chooseMenuHeight() }
        binding.btnMenuItemSize.setOnClickListener { chooseMenuItemSize() }
        binding.btnBackground.setOnClickListener { chooseBackground() }
        binding.btnCustomBackground.setOnClickListener {
            launchImagePicker(ImageTarget.BACKGROUND)
        }
        binding.btnBackgroundDim.setOnClickListener { chooseBackgroundDim() }
        binding.btnPanelOpacity.setOnClickListener { choosePanelOpacity() }
        binding.btnTextScale.setOnClickListener { chooseTextScale() }
        binding.btnMenuText.setOnClickListener { chooseMenuTextSize() }
        binding.btnComponentScale.setOnClickListener { chooseComponentScale() }
        binding.btnLogo.setOnClickListener { chooseLogo() }
        binding.btnLogoScale.setOnClickListener { chooseLogoScale() }
        // ----- Main page / live channels -----
        binding.btnTvLayout.setOnClickListener { chooseTvLayout() }
        binding.btnTvColumns.setOnClickListener { chooseTvColumns() }
        binding.btnTvCategoryWidth.setOnClickListener { chooseTvCategoryWidth() }
        binding.btnTvCategorySize.setOnClickListener { chooseTvCategorySize() }
        binding.btnTvChannelSize.setOnClickListener { chooseTvChannelSize() }
        binding.btnTvEpgWidth.setOnClickListener { chooseTvEpgWidth() }
        // ----- Movies / series -----
        binding.btnVodColumns.setOnClickListener { chooseVodColumns() }
        binding.btnVodListSize.setOnClickListener { chooseVodListSize() }
        binding.btnMoviesLayout.setOnClickListener { chooseMoviesLayout() }
        binding.btnMoviesCardSize.setOnClickListener { chooseMoviesCardSize() }
        binding.btnSeriesLayout.setOnClickListener { chooseSeriesLayout() }
        binding.btnSeriesCardSize.setOnClickListener { chooseSeriesCardSize() }
        binding.btnCorners.setOnClickListener { chooseCorners() }
        binding.btnFocus.setOnClickListener { chooseFocusIntensity() }
        // render() sets these checkboxes from the draft with rendering set, and the guard stops
        // those programmatic changes from being fed back into mutate as user edits.
        binding.cbShowTopBar.setOnCheckedChangeListener { _, checked ->
            if (!rendering) mutate { it.copy(topBarVisible = checked) }
        }
        binding.cbShowMenuIcons.setOnCheckedChangeListener { _, checked ->
            if (!rendering) mutate { it.copy(menuIconsVisible = checked) }
        }
        binding.cbAnimations.setOnCheckedChangeListener { _, checked ->
            if (!rendering) mutate { it.copy(animationsEnabled = checked) }
        }
        binding.btnApply.setOnClickListener { applyDraft() }
        binding.btnSaveAs.setOnClickListener { askThemeName() }
        binding.btnReset.setOnClickListener {
            // Only the in-memory draft is replaced here; render() then shows the factory values.
            draft = AppearanceStore.getDefaultProfile()
            render()
            DeltaToast.show(this, getString(R.string.appearance_factory_restored), false)
        }
        binding.btnDelete.setOnClickListener { confirmDelete() }
        // render() comes before focusFirstControl so the focused controls already show the draft.
        render()
        focusFirstControl()
    }

    /**
     * Shows the preview beside the controls only on screens at least [TWO_PANE_MIN_WIDTH_DP] wide;
     * on narrower screens it is hidden so the controls keep their room.
     */
    private fun applyStudioLayout() {
        val screenWidthDp = resources.configuration.screenWidthDp
        // View.GONE removes the preview from layout entirely — no measure/layout/draw cost.
        binding.previewSurface.visibility = when {
            screenWidthDp >= TWO_PANE_MIN_WIDTH_DP -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Puts remote focus on the theme button when nothing has focus yet, retrying after the
     * next layout pass if the immediate requests fail.
     */
    private fun focusFirstControl() {
        // Focus that already exists is left alone, so a window-focus change never pulls focus back
        // to the theme button.
        if (currentFocus != null) return
        if (binding.btnTheme.requestFocus()) return
        if (binding.btnTheme.requestFocusFromTouch()) return
        // Runs after the pending layout pass, when the button can actually take focus.
        binding.btnTheme.post { binding.btnTheme.requestFocusFromTouch() }
    }

    /**
     * Focus is retried whenever the window regains focus, because the attempt made in onCreate can
     * fail before the window is shown.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) focusFirstControl()
    }

}
