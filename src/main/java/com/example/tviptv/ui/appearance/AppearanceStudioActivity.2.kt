package com.example.tviptv.ui.appearance

import android.graphics.text.LineBreaker
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.ui.ResponsiveTvActivity
import kotlinx.coroutines.launch
import kotlin.math.max

class AppearanceStudioActivity : ResponsiveTvActivity() {
    private lateinit var draft: AppearanceProfile

    // Lets focusable text views grow vertically and wrap instead of clipping their text.
    private fun configureAdaptiveTextBoxes(view: View) {
        if (view is TextView && view.isFocusable) {
            // A fixed height becomes a minimum height before switching to WRAP_CONTENT, so text
            // boxes can grow but never shrink below their laid-out size.
            view.layoutParams?.let { params ->
                if (params.height > 0) view.minimumHeight = max(view.minimumHeight, params.height)
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                view.layoutParams = params
            }
            view.setHorizontallyScrolling(false)
            view.setSingleLine(false)
            view.setMaxLines(Int.MAX_VALUE)
            view.ellipsize = null
            view.setIncludeFontPadding(true)
            view.breakStrategy = LineBreaker.BREAK_STRATEGY_HIGH_QUALITY
            view.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
            // Padding is only ever raised, to 6dp on compound buttons and 10dp on other text
            // views.
            val extraVertical = dp(if (view is CompoundButton) 6 else 10)
            view.setPadding(view.paddingLeft, max(view.paddingTop, extraVertical), view.paddingRight, max(view.paddingBottom, extraVertical))
            // Plain buttons are centred, while checkboxes and switches keep their own gravity.
            if (view is Button && view !is CompoundButton) {
                view.gravity = Gravity.CENTER
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) configureAdaptiveTextBoxes(view.getChildAt(index))
        }
    }

    private fun chooseTheme() {
        lifecycleScope.launch {
            val themes = AppearanceStore.allProfiles(this@AppearanceStudioActivity)
            // A draft whose id is missing from the stored profiles preselects the first theme.
            val currentIndex = themes.indexOfFirst { it.id == draft.id }.coerceAtLeast(0)
            // Picking a theme replaces the whole draft instead of copying one field through
            // mutate.
            showChoice(getString(R.string.appearance_theme), themes.map { it.name }, currentIndex) { index ->
                draft = themes[index]
                render()
            }
        }
    }

    private fun choosePalette() {
        val values = AppearancePalette.entries
        showChoice(
            getString(R.string.appearance_palette),
            values.map { paletteLabel(it) },
            values.indexOf(draft.palette)
        ) { index -> mutate { it.copy(palette = values[index]) } }
    }

    private fun chooseFocusColor() {
        val values = AppearanceFocusColor.entries
        showChoice(
            getString(R.string.appearance_focus_color),
            values.map { focusColorLabel(it) },
            values.indexOf(draft.focusColor)
        ) { index -> mutate { it.copy(focusColor = values[index]) } }
    }

    private fun chooseFocusStyle() {
        val values = AppearanceFocusStyle.entries
        showChoice(
            getString(R.string.appearance_focus_style),
            values.map { focusStyleLabel(it) },
            values.indexOf(draft.focusStyle)
        ) { index -> mutate { it.copy(focusStyle = values[index]) } }
    }

    private fun chooseMenuLayout() {
        val values = HomeMenuLayout.entries
        showChoice(
            getString(R.string.appearance_menu_layout),
            values.map { menuLayoutLabel(it) },
            values.indexOf(draft.menuLayout)
        ) { index ->
            mutate {
                val layout = values[index]
                // Changing the layout resets the position to one valid for the new orientation:
                // BOTTOM for horizontal, LEFT otherwise. This matches the pairs that
                // chooseMenuPosition offers.
                it.copy(
                    menuLayout = layout,
                    menuPosition = if (layout == HomeMenuLayout.HORIZONTAL) MenuPosition.BOTTOM else MenuPosition.LEFT
                )
            }
        }
    }

    private fun chooseMenuPosition() {
        // Only positions that fit the current orientation are offered. A horizontal menu sits at
        // TOP or BOTTOM, any other layout at LEFT or RIGHT.
        val values = if (draft.menuLayout == HomeMenuLayout.HORIZONTAL) {
            listOf(MenuPosition.TOP, MenuPosition.BOTTOM)
        } else {
            listOf(MenuPosition.LEFT, MenuPosition.RIGHT)
        }
        // If the stored position is not in the offered pair, the first option is preselected
        // instead of index -1.
        showChoice(
            getString(R.string.appearance_menu_position),
            values.map { menuPositionLabel(it) },
            values.indexOf(draft.menuPosition).coerceAtLeast(0)
        ) { index -> mutate { it.copy(menuPosition = values[index]) } }
    }

    private fun chooseMenuDensity() {
        val values = MenuDensity.entries
        showChoice(
            getString(R.string.appearance_menu_density),
            values.map { menuDensityLabel(it) },
            values.indexOf(draft.menuDensity)
        ) { index -> mutate { it.copy(menuDensity = values[index]) } }
    }

    private fun chooseMenuWidth() = chooseInt(
        R.string.appearance_menu_width,
        listOf(240, 280, 320, 360, 420, 520, 620),
        draft.menuWidthDp,
        "dp"
    ) { value -> mutate { profile -> profile.copy(menuWidthDp = value) } }

    private fun chooseMenuHeight() = chooseInt(
        R.string.appearance_menu_height,
        listOf(82, 96, 108, 124, 144, 176, 220),
        draft.menuHeightDp,
        "dp"
    ) { value -> mutate { profile -> profile.copy(menuHeightDp = value) } }

    /**
     * Item width and height are picked together from fixed pairs, e.g. 178 to 72 sets width 178dp
     * and height 72dp.
     */
    private fun chooseMenuItemSize() = choosePair(
        R.string.appearance_menu_item_size,
        listOf(140 to 56, 178 to 72, 220 to 86, 260 to 104, 300 to 128),
        draft.menuItemWidthDp to draft.menuItemHeightDp
    ) { width, height -> mutate { it.copy(menuItemWidthDp = width, menuItemHeightDp = height) } }

}
