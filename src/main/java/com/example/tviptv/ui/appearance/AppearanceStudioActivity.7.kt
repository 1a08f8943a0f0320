package com.example.tviptv.ui.appearance

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityAppearanceStudioBinding
import com.example.tviptv.ui.ResponsiveTvActivity
import kotlin.math.abs

class AppearanceStudioActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityAppearanceStudioBinding

    private lateinit var draft: AppearanceProfile

    private fun renderPreviewMenu() {
        val labels = listOf(
            getString(R.string.nav_info),
            getString(R.string.nav_tv),
            getString(R.string.nav_movies),
            getString(R.string.nav_series)
        )
        // Clears the previous preview so re-rendering does not append duplicate items.
        binding.previewMenu.removeAllViews()
        when (draft.menuLayout) {
            HomeMenuLayout.HORIZONTAL -> {
                binding.previewMenu.orientation = LinearLayout.HORIZONTAL
                labels.forEachIndexed { index, label ->
                    binding.previewMenu.addView(previewItem(label, index == 1), weightedParams(horizontal = true))
                }
            }

            HomeMenuLayout.CATALOG -> {
                binding.previewMenu.orientation = LinearLayout.VERTICAL
                // Lays the labels out two per row, so four labels give a 2×2 grid. The highlighted
                // cell is row 0, column 1, which is the same second label the other layouts
                // highlight.
                labels.chunked(2).forEachIndexed { rowIndex, row ->
                    val rowLayout = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                    }
                    row.forEachIndexed { columnIndex, label ->
                        rowLayout.addView(
                            previewItem(label, rowIndex == 0 && columnIndex == 1),
                            weightedParams(horizontal = true, height = 62)
                        )
                    }
                    binding.previewMenu.addView(rowLayout, LinearLayout.LayoutParams(-1, dp(68)))
                }
            }

            // VERTICAL and LIST share one stacked preview.
            HomeMenuLayout.VERTICAL, HomeMenuLayout.LIST -> {
                binding.previewMenu.orientation = LinearLayout.VERTICAL
                labels.forEachIndexed { index, label ->
                    binding.previewMenu.addView(previewItem(label, index == 1), weightedParams(horizontal = false))
                }
            }
        }
    }

    private fun previewItem(label: String, active: Boolean): TextView =
        TextView(this).apply {
            text = if (draft.showMenuIcons) "◆  $label" else label
            gravity = android.view.Gravity.CENTER
            setTextColor(AppearanceRuntime.focusColors(draft).core)
            // Scales the menu size down for the small preview, e.g. 22sp gives 14.96sp, and keeps
            // the result within 12..19sp.
            textSize = (draft.menuTextSp * 0.68f).coerceIn(12f, 19f)
            setPadding(dp(8), 0, dp(8), 0)
            background = AppearanceRuntime.menuItemBackground(this@AppearanceStudioActivity, draft)
            isSelected = active
        }

    private fun weightedParams(horizontal: Boolean, height: Int = 52): LinearLayout.LayoutParams {
        // Shifts the base item height by density, e.g. COMPACT turns the default 52 into 46dp.
        val densityDelta = when (draft.menuDensity) {
            MenuDensity.COMPACT -> -6
            MenuDensity.COMFORTABLE -> 0
            MenuDensity.SPACIOUS -> 7
        }
        return if (horizontal) {
            // Zero width with weight 1 makes the items in a row share its width equally.
            LinearLayout.LayoutParams(0, dp(height + densityDelta), 1f).apply {
                marginEnd = dp(6)
                bottomMargin = dp(6)
            }
        } else {
            LinearLayout.LayoutParams(-1, dp(height + densityDelta)).apply {
                bottomMargin = dp(7)
            }
        }
    }

    private fun showChoice(title: String, labels: List<String>, selected: Int, onSelected: (Int) -> Unit) {
        // Clamps the preselected index into range, e.g. 9 with 4 labels gives 3. coerceAtLeast(0)
        // keeps the upper bound from dropping below 0 on an empty list, which would make coerceIn
        // throw.
        val safeSelected = selected.coerceIn(0, (labels.size - 1).coerceAtLeast(0))
        // Declared before assignment so the item-click lambda can dismiss the very dialog it
        // belongs to. It is assigned before the dialog is shown, so no click can reach it
        // uninitialised.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), safeSelected) { _, index ->
                onSelected(index)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        // The list view only exists once the dialog is shown. On show, scroll to the preselected
        // row and focus it so D-pad navigation starts on the current value.
        dialog.setOnShowListener {
            dialog.listView?.apply {
                setSelection(safeSelected)
                requestFocus()
            }
        }
        dialog.show()
        // Runs after show() so the dialog's views already exist when styled.
        AppearanceRuntime.styleDialog(dialog)
    }

    private fun chooseInt(
        titleRes: Int,
        values: List<Int>,
        current: Int,
        suffix: String,
        onSelected: (Int) -> Unit
    ) = showChoice(getString(titleRes), values.map { "$it$suffix" }, closestIndex(values, current)) { index ->
        onSelected(values[index])
    }

    private fun choosePair(
        titleRes: Int,
        values: List<Pair<Int, Int>>,
        current: Pair<Int, Int>,
        firstSuffix: String = "",
        secondSuffix: String = "dp",
        onSelected: (Int, Int) -> Unit
    ) {
        // Preselects the option nearest the current pair by summed absolute difference. For
        // current (5, 30) and options (4, 28) and (6, 34), the distances are 3 and 5, so index 0
        // wins. Ties keep the first option, and an empty list falls back to 0.
        val selected = values.indices.minByOrNull { index ->
            abs(values[index].first - current.first) + abs(values[index].second - current.second)
        } ?: 0
        showChoice(
            getString(titleRes),
            values.map { "${it.first}$firstSuffix × ${it.second}$secondSuffix" },
            selected
        ) { index ->
            val value = values[index]
            onSelected(value.first, value.second)
        }
    }

    private fun chooseTriple(
        titleRes: Int,
        values: List<Triple<Int, Int, Int>>,
        current: Triple<Int, Int, Int>,
        onSelected: (Int, Int, Int) -> Unit
    ) {
        // Same nearest-match rule as choosePair, summed over all three components.
        val selected = values.indices.minByOrNull { index ->
            abs(values[index].first - current.first) +
                abs(values[index].second - current.second) +
                abs(values[index].third - current.third)
        } ?: 0
        showChoice(
            getString(titleRes),
            values.map { "${it.first} × ${it.second} × ${it.third}dp" },
            selected
        ) { index ->
            val value = values[index]
            onSelected(value.first, value.second, value.third)
        }
    }

    private fun valueLabel(name: String, value: String): String =
        getString(R.string.appearance_button_value, name, value)

    private fun paletteLabel(value: AppearancePalette): String = getString(
        when (value) {
            AppearancePalette.RETRO -> R.string.appearance_retro
            AppearancePalette.CYAN -> R.string.appearance_cyan
            AppearancePalette.OCEAN -> R.string.appearance_ocean
            AppearancePalette.BLUE -> R.string.appearance_blue
            AppearancePalette.PURPLE -> R.string.appearance_purple
            AppearancePalette.MAGENTA -> R.string.appearance_magenta
            AppearancePalette.EMERALD -> R.string.appearance_emerald
            AppearancePalette.FOREST -> R.string.appearance_forest
            AppearancePalette.LIME -> R.string.appearance_lime
            AppearancePalette.AMBER -> R.string.appearance_amber
            AppearancePalette.ORANGE -> R.string.appearance_orange
            AppearancePalette.RUBY -> R.string.appearance_ruby
            AppearancePalette.ROSE -> R.string.appearance_rose
            AppearancePalette.STEEL -> R.string.appearance_steel
            AppearancePalette.MONOCHROME -> R.string.appearance_monochrome
        }
    )

    private fun focusColorLabel(value: AppearanceFocusColor): String = getString(
        when (value) {
            AppearanceFocusColor.AUTO -> R.string.appearance_auto_contrast
            AppearanceFocusColor.ICE -> R.string.appearance_ice
            AppearanceFocusColor.CYAN -> R.string.appearance_cyan
            AppearanceFocusColor.ELECTRIC_BLUE -> R.string.appearance_electric_blue
            AppearanceFocusColor.VIOLET -> R.string.appearance_violet
            AppearanceFocusColor.MAGENTA -> R.string.appearance_magenta
            AppearanceFocusColor.RUBY -> R.string.appearance_ruby
            AppearanceFocusColor.ORANGE -> R.string.appearance_orange
            AppearanceFocusColor.GOLD -> R.string.appearance_gold
            AppearanceFocusColor.LIME -> R.string.appearance_lime
            AppearanceFocusColor.EMERALD -> R.string.appearance_emerald
            AppearanceFocusColor.WHITE -> R.string.appearance_white
        }
    )

}
