package com.example.tviptv.ui.appearance

import android.view.View
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityAppearanceStudioBinding
import com.example.tviptv.ui.ResponsiveTvActivity

class AppearanceStudioActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityAppearanceStudioBinding
    /**
     * Must be assigned before render() runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var draft: AppearanceProfile
    /**
     * True only while render() is writing widget state, including the checkbox values and
     * renderPreviewMenu().
     */
    private var rendering = false

    // Fills the studio screen from the current draft profile: theme name, preview panels,
    // every option button, checkbox and the summary line.
    fun render() {
        rendering = true
        // Computed once and reused for both the preview title colour and the accent swatch so they
        // always match.
        val colors = AppearanceRuntime.focusColors(draft)
        binding.tvCurrentTheme.text = draft.name
        binding.tvPreviewTheme.text = draft.name
        binding.tvPreviewTheme.setTextColor(colors.accent)
        binding.previewAccent.setBackgroundColor(colors.accent)
        binding.previewSurface.background = AppearanceRuntime.appBackground(this, draft)
        binding.previewMenu.background = AppearanceRuntime.panelBackground(this, draft, true)
        // Set after the background, because assigning a drawable background can replace the view's
        // padding with the drawable's own.
        binding.previewMenu.setPadding(dp(10), dp(10), dp(10), dp(10))
        binding.btnTheme.text = valueLabel(getString(R.string.appearance_theme), draft.name)
        binding.btnPalette.text = valueLabel(getString(R.string.appearance_palette), paletteLabel(draft.palette))
        binding.btnFocusColor.text = valueLabel(getString(R.string.appearance_focus_color), focusColorLabel(draft.focusColor))
        binding.btnFocusStyle.text = valueLabel(getString(R.string.appearance_focus_style), focusStyleLabel(draft.focusStyle))
        binding.btnMenuLayout.text = valueLabel(getString(R.string.appearance_menu_layout), menuLayoutLabel(draft.menuLayout))
        binding.btnMenuPosition.text = valueLabel(getString(R.string.appearance_menu_position), menuPositionLabel(draft.menuPosition))
        binding.btnMenuDensity.text = valueLabel(getString(R.string.appearance_menu_density), menuDensityLabel(draft.menuDensity))
        binding.btnMenuWidth.text = valueLabel(getString(R.string.appearance_menu_width), "${draft.menuWidthDp}dp")
        binding.btnMenuHeight.text = valueLabel(getString(R.string.appearance_menu_height), "${draft.menuHeightDp}dp")
        // Width and height share one label, e.g. 180 and 56 show as "180 × 56dp".
        binding.btnMenuItemSize.text = valueLabel(getString(R.string.appearance_menu_item_size), "${draft.menuItemWidthDp} × ${draft.menuItemHeightDp}dp")
        binding.btnBackground.text = valueLabel(getString(R.string.appearance_background), backgroundLabel(draft.background))
        // A null or blank URI counts as no custom background, so the button offers to add one
        // rather than replace it.
        binding.btnCustomBackground.text = getString(if (draft.customBackgroundUri.isNullOrBlank()) R.string.appearance_add_background else R.string.appearance_replace_background)
        binding.btnBackgroundDim.text = valueLabel(getString(R.string.appearance_background_dim), "${draft.backgroundDimPercent}%")
        binding.btnPanelOpacity.text = valueLabel(getString(R.string.appearance_panel_opacity), "${draft.panelOpacityPercent}%")
        binding.btnTextScale.text = valueLabel(getString(R.string.appearance_text_scale), "${draft.textScalePercent}%")
        binding.btnMenuText.text = valueLabel(getString(R.string.appearance_menu_text), "${draft.menuTextSp}sp")
        binding.btnComponentScale.text = valueLabel(getString(R.string.appearance_component_scale), "${draft.componentScalePercent}%")
        // A null or blank logo URI falls back to the built-in logo label.
        binding.btnLogo.text = valueLabel(getString(R.string.appearance_logo), getString(if (draft.customLogoUri.isNullOrBlank()) R.string.appearance_delta_logo else R.string.appearance_custom_logo))
        binding.btnLogoScale.text = valueLabel(getString(R.string.appearance_logo_scale), "${draft.logoScalePercent}%")
        binding.btnTvLayout.text = valueLabel(getString(R.string.appearance_tv_layout), tvDisplayStyleLabel(draft.tvDisplayStyle))
        // Shows list width then detail width, e.g. "320 × 480dp".
        binding.btnTvColumns.text = valueLabel(getString(R.string.appearance_tv_columns), "${draft.tvListWidthDp} × ${draft.tvDetailWidthDp}dp")
        binding.btnTvCategoryWidth.text = valueLabel(getString(R.string.appearance_tv_category_width), "${draft.tvCategoryWidthDp}dp")
        binding.btnTvCategorySize.text = valueLabel(getString(R.string.appearance_tv_category_size), "${draft.tvCategoryTextSp}sp × ${draft.tvCategoryRowHeightDp}dp")
        binding.btnTvChannelSize.text = valueLabel(getString(R.string.appearance_tv_channel_size), "${draft.tvChannelTextSp}sp × ${draft.tvChannelRowHeightDp}dp")
        binding.btnTvEpgWidth.text = valueLabel(getString(R.string.appearance_tv_epg_width), "${draft.tvEpgWidthPercent}%")
        binding.btnVodColumns.text = valueLabel(getString(R.string.appearance_vod_columns), "${draft.vodCategoryWidthDp} × ${draft.vodListWidthDp} × ${draft.vodDetailWidthDp}dp")
        binding.btnVodListSize.text = valueLabel(getString(R.string.appearance_vod_list_size), "${draft.vodListTextSp}sp × ${draft.vodListRowHeightDp}dp")
        binding.btnMoviesLayout.text = valueLabel(getString(R.string.appearance_movies_layout), catalogStyleLabel(draft.moviesDisplayStyle))
        binding.btnMoviesCardSize.text = valueLabel(getString(R.string.appearance_movies_card_size), "${draft.moviesCardWidthDp} × ${draft.moviesCardHeightDp}dp")
        binding.btnSeriesLayout.text = valueLabel(getString(R.string.appearance_series_layout), catalogStyleLabel(draft.seriesDisplayStyle))
        binding.btnSeriesCardSize.text = valueLabel(getString(R.string.appearance_series_card_size), "${draft.seriesCardWidthDp} × ${draft.seriesCardHeightDp}dp")
        binding.btnCorners.text = valueLabel(getString(R.string.appearance_corners), cornerLabel(draft.corners))
        binding.btnFocus.text = valueLabel(getString(R.string.appearance_focus), focusIntensityLabel(draft.focus))
        binding.cbShowTopBar.isChecked = draft.showTopBar
        binding.cbShowMenuIcons.isChecked = draft.showMenuIcons
        binding.cbAnimations.isChecked = draft.animations
        // INVISIBLE rather than GONE keeps Delete's space, so the neighbouring buttons do not
        // shift between built-in and user profiles.
        binding.btnDelete.visibility = if (draft.builtIn) View.INVISIBLE else View.VISIBLE
        // With Delete hidden, D-pad focus routes around it to Reset instead of landing on an
        // invisible view.
        binding.btnSaveAs.nextFocusDownId = if (draft.builtIn) R.id.btnReset else R.id.btnDelete
        // For built-in profiles Reset points right to itself, so pressing right stays put rather
        // than moving to the hidden Delete.
        binding.btnReset.nextFocusRightId = if (draft.builtIn) R.id.btnReset else R.id.btnDelete
        binding.tvPreviewDetails.text = buildString {
            append(getString(R.string.appearance_preview_summary_extended, menuLayoutLabel(draft.menuLayout), menuPositionLabel(draft.menuPosition), backgroundLabel(draft.background), draft.textScalePercent, draft.menuTextSp))
            append("\nTV: ")
            append(tvDisplayStyleLabel(draft.tvDisplayStyle))
            append("\nMovies: ")
            append(catalogStyleLabel(draft.moviesDisplayStyle))
            append("  •  Series: ")
            append(catalogStyleLabel(draft.seriesDisplayStyle))
        }
        // Runs last, after every draft field has been shown, and before rendering is lowered.
        renderPreviewMenu()
        rendering = false
    }

}
